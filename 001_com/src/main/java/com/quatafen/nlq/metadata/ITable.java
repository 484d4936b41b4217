/*
 * Read-only table view used for name matching, field lookup and key fields.
 */
package com.quatafen.nlq.metadata;

public interface ITable {
	public String getName();

	public boolean isEquals(String tableName);

	public Object getSourceObject();

	public IField getField(String fieldName);

	public TableList getAnnexTableList();

	public FieldList getPKFieldList();

}
