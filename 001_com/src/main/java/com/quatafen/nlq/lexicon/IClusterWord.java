/*
 * Declares left and right field clusters and field sets over one table view for subclasses to
 * supply. It defaults to no mark field words and not a noun word, and holds a settable temporary
 * table name.
 */
package com.quatafen.nlq.lexicon;

public abstract class IClusterWord extends Word{

	public IClusterWord() {
	}
	
	public IClusterWord(String name) {
		super(name);
	}
	
	public abstract TableView getTableView();

	public String getTableName() {
		return this.getTableView().getTableName();
	}

	public FieldWord[] getMarkFieldWords() {
		return null;
	}

	public abstract FieldCluster getLeftFieldCluster();
	
	public abstract FieldView[] getLeftFieldSet();

	public abstract FieldCluster getRightFieldCluster();
	
	public abstract FieldView[] getRightFieldSet();
	
	protected String editTableName = null; //临时表名
	
	/**
	 * 获取临时表名
	 */
	public String  getEditTableName(){
		return editTableName;
	}
	
	/**
	 * 设置临时表名
	 */
	public void setEditTableName(String editTableName){
		this.editTableName=editTableName;
	}
	
	public boolean isNounWord(){
		return false;
	}
	
}
