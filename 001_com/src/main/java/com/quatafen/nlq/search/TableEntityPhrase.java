/*
 * Phrase for a table-entity word. It takes its table view from the word's entity at construction,
 * and its name, field cluster, display fields and entity filter all come from that word.
 * getTableEntityPhrase returns the phrase itself, so lookups that walk down phrase trees stop
 * here.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.TableEntityWord;

/**
 * 表实体词组
 *
 */
public class TableEntityPhrase extends AbstractEntityPhrase{
	private TableEntityWord tableEntityWord;
	
	public TableEntityPhrase(Unit []units, int start, int end, TableEntityWord tableEntityWord) {
		super(units, start, end);
		this.tableEntityWord = tableEntityWord;
		this.tableView = tableEntityWord.getTableEntity().getTableView();
	}
	
	public FieldCluster getFieldCluster() {
		return tableEntityWord.getFieldCluster();
	}
	
	public TableEntityWord getTableEntityWord() {
		return tableEntityWord;
	}
	
	public TableEntityPhrase getTableEntityPhrase() {
		return this;
	}
	
	public FieldView []getDisplayFields() {
		return tableEntityWord.getDisplayFields();
	}

	/**
	 * Does not refresh tableView, which stays the one taken from the constructor's word.
	 */
	public void setTableEntityWord(TableEntityWord tableEntityWord) {
		this.tableEntityWord = tableEntityWord;
	}
	
	public String getName() {
		return tableEntityWord.getName();
	}
	
	public String toString() {
		return getName();
	}

	/**
	 * 获取实体过滤条件
	 */
	public String getFilter() {
		return tableEntityWord.getTableEntity().getFilter();
	}
}
