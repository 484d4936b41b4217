/*
 * A lexicon word that names a field view of a table, storing the table name and field view name as
 * its persisted identity. The linked FieldView is a runtime property. The aggregate test, table,
 * cluster, dimension table and cluster-word checks all delegate to it, so setFieldView must be
 * called before any of them.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.nlq.metadata.Table;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段词
 */
public class FieldWord extends Word {
	
	private static final long serialVersionUID = 1L;

	/**
	 * 所属表名
	 */
	private String tableName;
	/**
	 * 所属字段名
	 */
	private String fieldViewName;
	/**
	 * 所属数据表，运行时属性。
	 */
	private TableView tableView;
	/**
	 * 所属字段，运行时属性。
	 */
	private FieldView fieldView;
	
	public FieldWord() {
	}
	
	public FieldWord(String name) {
		super(name);
	}
	
	public String getWordType() {
		return "字段词";
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getFieldViewName() {
		return fieldViewName;
	}
	
	public void setFieldViewName(String fieldViewName) {
		this.fieldViewName = fieldViewName;
	}

	public TableView getTableView() {
		return tableView;
	}
	
	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	public Object deepClone() {
		// Copies the base word and the two names only; the runtime tableView and fieldView links
		// are left null in the clone.
		FieldWord word = new FieldWord();
		super.cloneWord(word);
		word.tableName = tableName;
		word.fieldViewName = fieldViewName;
		return word;
	}

	/*
	 * 实现Externalizable接口
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Base fields come first, then the version byte, then the two names, in the same order
		// writeExternal uses.
		super.readExternal(in);
		@SuppressWarnings("unused")
		byte v = in.readByte();
		
		tableName = (String) in.readObject();
		fieldViewName = (String) in.readObject();
	}

	/*
	 * 实现Externalizable接口
	 */
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);	// 版本号
		
		out.writeObject(tableName);
		out.writeObject(fieldViewName);
	}
	
	/*
	 * json 序列化
	 */
	private static final String TABLE_NAME_KEY = "tableName";
	private static final String FIELD_VIEW_NAME_KEY = "fieldViewName";
	
	/**
	 * A null object leaves both names and the base word fields unset.
	 */
	public FieldWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		tableName = getString(jo, TABLE_NAME_KEY);
		fieldViewName = getString(jo, FIELD_VIEW_NAME_KEY);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(TABLE_NAME_KEY, tableName);
		jo.put(FIELD_VIEW_NAME_KEY, fieldViewName);
		return jo.toString();
	}
	
	public boolean isAggrField() {
		return fieldView.isAggrField();
	}

	public Table getTable() {
		return fieldView.getStartTable();
	}
	
	public FieldCluster getFieldCluster() {
		return fieldView.getFieldCluster();
	}

	public FieldView getFieldView() {
		return fieldView;
	}

	public void setFieldView(FieldView fieldView) {
		this.fieldView = fieldView;
	}

	@Override
	public TableView getDimFieldRefTable() {
		return fieldView.getDimFieldRefTable();
	}
	
	@Override
	public boolean ifNeedClusterWord() {
		return fieldView.ifNeedClusterWord();
	}
	
	/**
	 * 词汇别名。
	 * 字段在词汇的字段集合中时为字段视图的别名，否则为该词汇的名字。
	 */
	public String getAliasName() {
		// Take a view named order.amount that sits in a cluster word: its alias is amount. Outside
		// a cluster word, the word's own name is used.
		if (this.fieldView.isInClusterWord()) {
			return this.fieldView.getAliasName();
		}

		return this.getName();
	}
}
