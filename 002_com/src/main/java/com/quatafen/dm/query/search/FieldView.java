/*
 * Describes one queryable field of a table view. It holds persistent settings (id, table name, DQL
 * expression, search data type, measure word name) plus runtime links that are filled in later.
 * prepare parses the expression against the logical metadata to find the start table, the field
 * and its dimension, and falls back to looking up the table by tableName. The table word, cluster,
 * measure word and sequence number are set from outside through setters. JSON, streaming and
 * deepClone carry only the persistent settings, so a copied or reloaded view needs prepare and the
 * setters again before its runtime accessors return anything.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段视图：表视图中可被查询的字段，由表名和DQL字段表达式（如T.amount、T.customer.name）定义。
 * 配置属性保存在词库文件中；字段、维、所属表词、字段簇和度量词在prepare后才有。
 */
public class FieldView extends IJSONObject implements Comparable<FieldView>, Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	private String id; // 字段视图名，在表视图中唯一
	private String tableName; // 所属表视图的表名
	private String expString; // DQL字段表达式
	/**
	 * Starts at the default type, but the JSON constructor overwrites it with whatever getInt
	 * returns for the dataType key.
	 */
	private int dataType = Lexicon.DATATYPE_DEFAULT; // 搜索数据类型
	private String measureWordName; // 度量词名

	// 运行时生成
	private transient int seq; // 在词库中的序号，用于排序和求交
	private transient TableWord tableWord; // 所属表词
	private transient FieldCluster fieldCluster; // 所属字段簇
	private transient MeasureWord measureWord; // 度量词
	private transient Table startTable; // 表达式的起始表
	private transient IField field; // 表达式对应的字段
	private transient Field dim; // 字段的维

	private static final String KEY_ID = "id";
	private static final String KEY_TABLE_NAME = "tableName";
	private static final String KEY_EXP = "exp";
	private static final String KEY_DATA_TYPE = "dataType";
	private static final String KEY_MEASURE_WORD_NAME = "measureWordName";

	public FieldView() {
	}

	public FieldView(JSONObject jo) {
		if (jo == null) {
			return;
		}
		id = getString(jo, KEY_ID);
		tableName = getString(jo, KEY_TABLE_NAME);
		expString = getString(jo, KEY_EXP);
		dataType = getInt(jo, KEY_DATA_TYPE);
		measureWordName = getString(jo, KEY_MEASURE_WORD_NAME);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(KEY_ID, id);
		jo.put(KEY_TABLE_NAME, tableName);
		jo.put(KEY_EXP, expString);
		jo.put(KEY_DATA_TYPE, dataType);
		// A null measure word name is left out rather than written as JSON null.
		if (measureWordName != null) {
			jo.put(KEY_MEASURE_WORD_NAME, measureWordName);
		}
		return jo.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getExpString() {
		return expString;
	}

	public void setExpString(String expString) {
		this.expString = expString;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getMeasureWordName() {
		return measureWordName;
	}

	public void setMeasureWordName(String measureWordName) {
		this.measureWordName = measureWordName;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getSeq() {
		return seq;
	}

	public TableWord getTableWord() {
		return tableWord;
	}

	public void setTableWord(TableWord tableWord) {
		this.tableWord = tableWord;
	}

	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}

	public void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}

	public MeasureWord getMeasureWord() {
		return measureWord;
	}

	public void setMeasureWord(MeasureWord measureWord) {
		this.measureWord = measureWord;
	}

	/**
	 * 别名，用字段视图名
	 */
	public String getAliasName() {
		return id;
	}

	/**
	 * 表达式对应的字段名，表达式不是单个字段时用字段视图名
	 */
	public String getFieldName() {
		if (field != null) {
			return field.getName();
		} else {
			// Falls back to the view id until prepare has run and found a field.
			return id;
		}
	}

	/**
	 * 表达式对应的字段，prepare之后有效，表达式不是单个字段时为null
	 */
	public IField getField() {
		return field;
	}

	/**
	 * 字段的维
	 */
	public Field getDim() {
		return dim;
	}

	/**
	 * 字段引用的维字段
	 */
	public IField getRefField() {
		return dim;
	}

	/**
	 * 所属的表：表词的表，没有表词时为表达式的起始表
	 */
	public Table getTable() {
		// A table word that has no table is treated as if there were no table word at all.
		if (tableWord != null && tableWord.getTable() != null) {
			return tableWord.getTable();
		} else {
			return startTable;
		}
	}

	/**
	 * 字段表达式的起始表，即查询时的from表
	 */
	public Table getStartTable() {
		// With no start table this delegates to getTable, which can then return only the table
		// word's table or null.
		if (startTable != null) {
			return startTable;
		} else {
			return getTable();
		}
	}

	/**
	 * 是否是可聚合的字段
	 */
	public boolean isAggrField() {
		// Always false before prepare, because field is still null then.
		return field != null && field.isAggrField();
	}

	/**
	 * 解析字段表达式，得到起始表、字段和维
	 * @param lmd 逻辑元数据
	 */
	public void prepare(LogicMetaData lmd) {
		// The three results are cleared first, so a second prepare, or one with null metadata,
		// never keeps values from an earlier run.
		startTable = null;
		field = null;
		dim = null;
		if (lmd == null) {
			return;
		}
		// If DQLExp.get returns null, the three results stay null and only the tableName fallback
		// below can set a table.
		DQLExp exp = DQLExp.get(expString, lmd);
		if (exp != null) {
			startTable = exp.getTable();
			field = exp.getField();
			dim = exp.getDim();
		}
		// The lookup by name runs only when the expression gave no table, so a table taken from
		// the expression takes precedence over tableName.
		if (startTable == null && tableName != null) {
			startTable = lmd.getTableByName(tableName);
		}
	}

	/**
	 * 按在词库中的序号比较
	 */
	public int compareTo(FieldView other) {
		// seq is transient and not copied by deepClone or the stream methods, so copies all hold 0
		// and compare as equal until setSeq is called.
		if (seq < other.seq) {
			return -1;
		} else if (seq > other.seq) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Copies only the five persistent settings. The copy's runtime links and seq start unset.
	 */
	public Object deepClone() {
		FieldView fv = new FieldView();
		fv.setId(id);
		fv.setTableName(tableName);
		fv.setExpString(expString);
		fv.setDataType(dataType);
		fv.setMeasureWordName(measureWordName);
		return fv;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The marker byte is read and thrown away. The fields must be read in the order
		// writeExternal writes them, with dataType as a raw int between expString and
		// measureWordName.
		in.readByte(); // version
		id = (String) in.readObject();
		tableName = (String) in.readObject();
		expString = (String) in.readObject();
		dataType = in.readInt();
		measureWordName = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(id);
		out.writeObject(tableName);
		out.writeObject(expString);
		out.writeInt(dataType);
		out.writeObject(measureWordName);
	}
}
