/*
 * Names a table by tableName, which is the only field of its own kept in JSON and written to
 * streams after the base Word data. The Table and its display fields are transient and set from
 * outside. prepare turns a set table into a one-element tableSet.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表词：表的称呼，选出表的显示字段
 */
public class TableWord extends Word {
	private static final long serialVersionUID = 1L;

	private String tableName; // 表名
	/**
	 * Transient and not cloned, so it is null after readExternal or deepClone until setTable is
	 * called.
	 */
	private transient Table table; // 表，prepare时设置
	/**
	 * Like table, this is not serialized, cloned or written to JSON.
	 */
	private transient FieldView[] displayFields; // 显示字段

	private static final String KEY_TABLE_NAME = "tableName";

	public TableWord() {
	}

	public TableWord(String name) {
		super(name);
	}

	public TableWord(JSONObject jo) {
		if (jo == null) return;
		super.setJSONObject(jo);
		tableName = getString(jo, KEY_TABLE_NAME);
	}

	public String getWordType() {
		return "表词";
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table table) {
		this.table = table;
	}

	public FieldView[] getDisplayFields() {
		return displayFields;
	}

	public void setDisplayFields(FieldView[] displayFields) {
		this.displayFields = displayFields;
	}

	protected void prepare(LogicMetaData lmd) {
		// 表的字段集合由词库设置，表集合就是表本身
		if (table != null) {
			tableSet = new Table[] { table };
		}
	}

	/**
	 * Only the base fields and tableName are copied; table and displayFields stay null in the
	 * copy.
	 */
	public Object deepClone() {
		TableWord ret = new TableWord();
		super.cloneWord(ret);
		ret.setTableName(tableName);
		return ret;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version byte is read and ignored, but it must be consumed to keep the stream aligned
		// with writeExternal.
		in.readByte(); // version
		tableName = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version
		out.writeObject(tableName);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_TABLE_NAME, tableName);
		return jo.toString();
	}
}
