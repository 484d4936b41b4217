/*
 * Shared read access to a field view's name, table view, alias, dimension, data type and units.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.nlq.metadata.Field;

/**
 * 字段视图的共通属性
 */
public interface IFieldView {
	public String getName();
	
	public TableView getTableView();
	
	public String getAliasName();

	public Field getDim();

	public int getDataType();
	
	public Units getUnits();
}
