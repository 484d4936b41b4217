/*
 * Describes one field of a table view: its name, the expression that computes it, measure units,
 * data type and the words that refer to it. The configuration part is persisted through
 * Externalizable and JSON. prepare(Lexicon) turns the expression into a DQLExp and derives the
 * alias, final field, dimension, dimension table and aggregate flag. toDQL, isSourceField and the
 * primary key tests read that parse result, so prepare must run first. getForeignKeyCluster builds
 * and caches derived field views for a dimension field, one per field in the dimension table's
 * default cluster.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义表视图中的字段类。
 */
public class FieldView extends IJSONObject implements IFieldView, Externalizable, ICloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * 所属表视图名
	 */
	private String tableViewName;

	/**
	 * 字段名（可能是计算表达式名）
	 */
	private String name;
	/**
	 * 【扩展】表达式
	 */
	private String expString;
	/**
	 * 【扩展】所属度量模式
	 */
	private String measureSchemaType;
	/**
	 * 【扩展】所属度量单位
	 */
	private String unitName;
	/**
	 * 【扩展】字段的数据类型
	 */
	private int dataType = 0;

	/**
	 * 字段词名列表，字段词要绑定字段视图
	 */
	private String fieldWordNames;
	/**
	 * 是否是外键字段簇
	 */
	private boolean isForeignKeyCluster = false;

	/**
	 * 所属度量单位
	 */
	private Units units;

	/**
	 * 所属字段簇，运行时生成
	 */
	private FieldCluster fieldCluster;
	/**
	 * 所属表视图，运行时生成
	 */
	private TableView tableView;

	/**
	 * 别名
	 */
	private String aliasName;

	/**
	 * 是否为聚合字段
	 */
	private boolean isAggrField;

	/**
	 * 是否在词汇的字段集合中
	 */
	private boolean isInClusterWord = false;

	/**
	 * 是否在默认字段簇中
	 */
	private boolean isInDefaultCluster = false;

	/**
	 * 字段表达式的解析结果
	 */
	private DQLExp dql;

	/**
	 * 表达式解析出的最终字段
	 */
	private IField finalField;

	/**
	 * 表达式解析出的维度字段
	 */
	private Field dim;
	/**
	 * 维度字段所在表视图，即维表的视图。非维度字段为空。
	 */
	private TableView dimFieldRefTable;

	/**
	 * 维度字段关联维表视图的默认字段簇。
	 */
	private FieldCluster foreignKeyCluster;

	public FieldView() {
	}

	public String getTableViewName() {
		return tableViewName;
	}

	public void setTableViewName(String tableViewName) {
		this.tableViewName = tableViewName;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeString() {
		return Lexicon.getDataTypeString(dataType);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpString() {
		return expString;
	}

	public void setExpString(String expStr) {
		this.expString = expStr;
	}

	public String getMeasureSchemaType() {
		return measureSchemaType;
	}

	public void setMeasureSchemaType(String mst) {
		this.measureSchemaType = mst;
	}

	public String getUnitName() {
		return unitName;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * Creates a new FieldWord per name on each call, each bound to this view and to the given
	 * table name. A null table name or blank fieldWordNames gives an empty list, never null.
	 */
	public List<FieldWord> getFieldWordList(String tableName) {
		List<FieldWord> wordList = new ArrayList<FieldWord>();
		if (tableName == null) {
			return wordList;
		}

		String wordNames = getFieldWordNames();
		if (StringUtils.isValidString(wordNames)) {
			wordNames = wordNames.trim();
			String[] names = LexiconConfig.splitWordNames(wordNames);
			for (String name : names) {
				FieldWord word = new FieldWord();
				word.setName(name);
				word.setTableName(tableName);
				word.setFieldViewName(getName());
				word.setFieldView(this);
				wordList.add(word);
			}
		}
		return wordList;
	}

	public Units getUnits() {
		return units;
	}

	void setUnits(Units units) {
		this.units = units;
	}

	/**
	 * Returns null when no units have been attached through setUnits.
	 */
	public MeasureSchema getMeasureSchema() {
		if (units != null) {
			return this.units.getMeasureSchema();
		}
		return null;
	}

	public TableView getTableView() {
		return tableView;
	}

	/**
	 * Takes the table view's name as tableViewName only when none was set, so a name loaded from
	 * configuration is kept.
	 */
	void setTableView(TableView tableView) {
		this.tableView = tableView;
		if (tableViewName == null && tableView != null) {
			tableViewName = tableView.getTableName();
		}
	}

	public FieldCluster getFieldCluster() {
		return fieldCluster;
	}

	void setFieldCluster(FieldCluster fieldCluster) {
		this.fieldCluster = fieldCluster;
	}

	public String getFieldWordNames() {
		return fieldWordNames;
	}

	public void setFieldWordNames(String fieldWordNames) {
		this.fieldWordNames = fieldWordNames;
	}

	public boolean isForeignKeyCluster() {
		return isForeignKeyCluster;
	}

	public void setForeignKeyCluster(boolean isFKCluster) {
		this.isForeignKeyCluster = isFKCluster;
	}

	@Override
	public Object deepClone() {
		// Copies only the persisted configuration fields. Units, cluster, table view and every
		// result of prepare stay unset in the clone.
		FieldView fv = new FieldView();
		fv.setTableViewName(tableViewName);
		fv.setName(name);
		fv.setExpString(expString);
		fv.setMeasureSchemaType(measureSchemaType);
		fv.setUnitName(unitName);
		fv.setDataType(dataType);
		fv.setFieldWordNames(fieldWordNames);
		fv.setForeignKeyCluster(isForeignKeyCluster);
		return fv;
	}

	/**
	 * 实现Externalizable接口
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read in the same order as writeExternal; the version byte is consumed and not
		// checked.
		@SuppressWarnings("unused")
		byte v = in.readByte();
		tableViewName = (String) in.readObject();
		name = (String) in.readObject();
		expString = (String) in.readObject();
		measureSchemaType = (String) in.readObject();
		unitName = (String) in.readObject();
		dataType = in.readInt();
		fieldWordNames = (String) in.readObject();
		isForeignKeyCluster = in.readBoolean();
	}

	/**
	 * 实现Externalizable接口
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(tableViewName);
		out.writeObject(name);
		out.writeObject(expString);
		out.writeObject(measureSchemaType);
		out.writeObject(unitName);
		out.writeInt(dataType);
		out.writeObject(fieldWordNames);
		out.writeBoolean(isForeignKeyCluster);
	}

	/**
	 * Json序列化
	 */
	private static final String TABLE_VIEW_NAME_KEY = "tableViewName";
	private static final String NAME_KEY = "name";
	private static final String EXP_STR_KEY = "expStr";
	private static final String MEASURE_SCHEMA_TYPE_KEY = "measureSchemaType";
	private static final String UNIT_NAME_KEY = "unitName";
	private static final String DATA_TYPE_KEY = "dataType";
	private static final String FIELD_WORD_NAMES_KEY = "fieldWordNames";
	private static final String IS_FK_CLUSTER_KEY = "isFKCluster";

	/**
	 * A null object leaves every field at its default, with dataType 0 and isForeignKeyCluster
	 * false.
	 */
	public FieldView(JSONObject jo) {
		if (jo == null)
			return;
		tableViewName = getString(jo, TABLE_VIEW_NAME_KEY);
		name = getString(jo, NAME_KEY);
		expString = getString(jo, EXP_STR_KEY);
		measureSchemaType = getString(jo, MEASURE_SCHEMA_TYPE_KEY);
		unitName = getString(jo, UNIT_NAME_KEY);
		dataType = getInt(jo, DATA_TYPE_KEY);
		fieldWordNames = getString(jo, FIELD_WORD_NAMES_KEY);
		isForeignKeyCluster = getBoolean(jo, IS_FK_CLUSTER_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(TABLE_VIEW_NAME_KEY, tableViewName);
		jo.put(NAME_KEY, name);
		jo.put(EXP_STR_KEY, expString);
		jo.put(MEASURE_SCHEMA_TYPE_KEY, measureSchemaType);
		jo.put(UNIT_NAME_KEY, unitName);
		jo.put(DATA_TYPE_KEY, dataType);
		jo.put(FIELD_WORD_NAMES_KEY, fieldWordNames);
		jo.put(IS_FK_CLUSTER_KEY, isForeignKeyCluster);
		return jo.toString();
	}

	/**
	 * Needs setTableView to have been called; prepare passes this table to DQLExp.get as the
	 * starting table for the expression.
	 */
	public Table getStartTable() {
		return getTableView().getTable();
	}

	public IField getFinalField() {
		return finalField;
	}

	public Field getDim() {
		return dim;
	}

	protected void prepare(Lexicon lexicon) {
		// The alias is the text after the last dot, or the whole name when there is no dot, so a
		// name like order.amount gives amount.
		int index = this.name.lastIndexOf('.');
		if (index == -1) {
			this.aliasName = this.name;
		} else {
			this.aliasName = this.name.substring(index + 1);
		}

		// A parse failure and a null parse result both end in RQException carrying the
		// configuration error message with tableViewName.name. Only the parse failure also keeps
		// the cause.
		try {
			this.dql = DQLExp.get(this.expString, getStartTable());
		} catch (Exception e) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.wordConfigError", tableViewName + '.' + name), e);
		}
		if (this.dql == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.wordConfigError", tableViewName + '.' + name));
		}
		// A parse result without a final field is treated as an aggregate; otherwise the final
		// field decides.
		this.finalField = dql.getField();
		if (this.finalField == null) {
			this.isAggrField = true;
		} else {
			this.isAggrField = this.finalField.isAggrField();
		}

		this.dim = dql.getDim();
		// The dimension's table view is looked up in the lexicon by the dimension field's table.
		if (this.dim != null) {
			this.dimFieldRefTable = lexicon.getTableView(this.dim.getTable());
		} else if (this.dataType == 1) {
			// 无维度且数据类型为1时按聚合字段处理
			this.isAggrField = true;
		}

		// Clears both cluster flags so a view prepared again starts without stale membership. They
		// are only set through setInClusterWord and setInDefaultCluster.
		this.isInClusterWord = false;
		this.isInDefaultCluster = false;
	}

	public boolean isAggrField() {
		return this.isAggrField;
	}

	public String getAliasName() {
		return aliasName;
	}

	public boolean isEquals(String fieldName) {
		return this.name.equals(fieldName);
	}

	public TableView getDimFieldRefTable() {
		return dimFieldRefTable;
	}

	/**
	 * 生成字段定义的JSON字符串
	 */
	String toJSONExp(String aggregate, int pos, int len) {
		// Only the name and the dimension JSON vary. select is always true, and aggregate, where,
		// arg and by are always written as null.
		String json = "{field:\"" + this.name + "\", dim:";
		Field dim = getDim(); 
		json += Lexicon.getDimJSON(dim);
		json += ",select:true";
		json += ",aggregate:null,where:null,arg:null,by:null}";
		return json;
	}

	/**
	 * 生成DQL语句
	 */
	public String toDQL(String tableName) {
		// Delegates to the expression parsed by prepare, so prepare must have run.
		return this.dql.toDQL(tableName);
	}

	/**
	 * 判断该字段是不是源表的字段
	 */
	public boolean isSourceField() {
		return this.dql.isSourceField();
	}
	
	/**
	 * 判断是不是源表的主键部分
	 */
	public boolean isPrimaryKeyPart() {
		// True only for a source-table field whose final field is part of the primary key.
		return this.dql.isSourceField() && this.finalField.isPrimary();
	}

	/**
	 * 判断是否是单字段主键
	 */
	public boolean isPrimaryKey() {
		// A part of a composite key is excluded, because the table must have exactly one primary
		// key field.
		Table table = this.tableView.getTable();
		return this.isPrimaryKeyPart() && table.getPKCount() == 1;
	}
	
	public boolean isInClusterWord() {
		return isInClusterWord;
	}

	public void setInClusterWord(boolean isInClusterWord) {
		this.isInClusterWord = isInClusterWord;
	}

	public boolean isInDefaultCluster() {
		return isInDefaultCluster;
	}

	public void setInDefaultCluster(boolean isInDefaultCluster) {
		this.isInDefaultCluster = isInDefaultCluster;
	}
	
	/**
	 * 在词汇的字段集合中且不在默认字段簇中时需要字段簇词汇
	 */
	public boolean ifNeedClusterWord() {
		// A view in a cluster word but outside the default cluster needs a cluster word; a view in
		// both does not.
		return isInClusterWord && !isInDefaultCluster;
	}
	
	/**
	 * 获取维度字段对应的维表视图的默认字段簇
	 */
	public FieldCluster getForeignKeyCluster(Lexicon lexicon) {
		// The cluster is built once per view and cached, so the derived field views are added to
		// the table only on the first call.
		if (foreignKeyCluster != null) {
			return foreignKeyCluster;
		}

		TableView table = this.getTableView();
		// Needs a dimension set by prepare, since dimFieldRefTable is null for a non-dimension
		// field.
		TableView refTable = this.getDimFieldRefTable();

		FieldCluster refCluster = refTable.getDefaultFieldCluster();
		FieldView[] refFieldViews = refCluster.getFieldViews();

		String fkExp = this.getExpString();
		// 用实际的表视图名字，而不是源表名字
		String tableViewName = getTableViewName();
		String fieldName = this.getName();

		int fcount = refFieldViews.length;
		FieldView[] fieldViews = new FieldView[fcount];
		FieldCluster foreignKeyCluster = new FieldCluster();
		foreignKeyCluster.setId(fieldName);

		for (int i = 0; i < fcount; i++) {
			FieldView refFieldView = refFieldViews[i];
			FieldView fieldView = new FieldView();
			fieldView.setTableViewName(tableViewName);
			// Names join the field name and the referenced name with no separator; for example,
			// field customer and referenced field name give customername.
			fieldView.setName(fieldName + refFieldView.getName());

			// A single-field primary key of the dimension table is the foreign key value itself,
			// so it reuses fkExp. Every other field gets its DQL rebuilt on top of fkExp.
			if (refFieldView.isPrimaryKey()) {
				fieldView.setExpString(fkExp);
			} else {
				String dql = refFieldView.toDQL(fkExp);
				fieldView.setExpString(dql);
			}

			fieldView.setMeasureSchemaType(refFieldView.getMeasureSchemaType());
			fieldView.setUnitName(refFieldView.getUnitName());
			fieldView.setDataType(refFieldView.getDataType());
			fieldView.setUnits(refFieldView.getUnits());
			fieldView.setFieldCluster(foreignKeyCluster);
			fieldView.setTableView(table);
			// Each derived view is prepared right away against the lexicon and registered on this
			// field's table view.
			fieldView.prepare(lexicon);

			fieldViews[i] = fieldView;
			table.addFieldView(fieldView);
		}

		FieldView[] refMarkFieldViews = refCluster.getMarkFieldViews();
		int markCount = refMarkFieldViews.length;
		FieldView[] markFieldViews = new FieldView[markCount];

		// Mark fields are mapped by position, matching each one by identity against the referenced
		// fields. A mark field not found among them leaves a null slot.
		for (int m = 0; m < markCount; m++) {
			FieldView refField = refMarkFieldViews[m];
			for (int f = 0; f < fcount; f++) {
				if (refFieldViews[f] == refField) {
					markFieldViews[m] = fieldViews[f];
					break;
				}
			}
		}

		foreignKeyCluster.setTableView(table);
		foreignKeyCluster.setTableName(table.getTableName());
		foreignKeyCluster.setFieldViews(fieldViews);
		foreignKeyCluster.setMarkFieldViews(markFieldViews);
		this.foreignKeyCluster = foreignKeyCluster;
		return foreignKeyCluster;
	}
}
