/*
 * Holds one column of the logical metadata: the persisted name, source, data type and level
 * functions, plus transient links to the owning table, the foreign keys leaving and entering the
 * field, and the resolved dimension field. findDim resolves that dimension by following the first
 * matching foreign key to the referenced field and recursing, using a shared marker object in dim
 * to catch reference cycles; one variant records an ErrorData, the other throws. Only the
 * persisted members are serialized, cloned and written to JSON, and clearRefs resets the transient
 * links so resolution can run again.
 */
package com.quatafen.nlq.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Field implements IJSONObject, ICloneable, Externalizable, IField {
	private static final long serialVersionUID = 1L;
	// 解析维字段时的占位标记，用于检测循环引用
	private static final Field CIRCULAR_MARK = new Field();

	private String name = "";// 字段名

	private String source = "";// 字段源

	/**
	 * isAggrField counts types 1 to 7 as measures; JSON input sets this from "type" as is, or maps
	 * "dataType" through getTypeBySQLType.
	 */
	private int dataType = 0;// 字段类型

	private LevelFunctionList levelFunctionList = new LevelFunctionList();// 字段自带的层次函数

	private transient Table table = null;// 所属主表

	private transient ForeignKeyList foreignKeyList = new ForeignKeyList();// 从字段出发指向维表的外键列表
	
	private transient ForeignKeyList foreignKeyRefList = new ForeignKeyList();// 被维表主键的外键指向的外键列表

	/**
	 * Null until resolved, the field itself for a primary key field with no outgoing key, or
	 * CIRCULAR_MARK while findDim is running on this field.
	 */
	private transient Field dim = null;// 维字段

	private transient boolean primary = false;// 是否主表的主键

	private transient LevelFunctionList levelFunctionRefList = new LevelFunctionList();// 指向该字段的维层次

	private transient LogicMetaData logicMetaData = null; // 传入的逻辑元数据

	private transient boolean joined = false;

	public Field() {
	}

	public Field(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String n) {
		this.name = n;
	}

	public boolean isEquals(String fieldName) {
		return LogicMetaData.equalSymbol(name, fieldName);
	}

	public String getSource() {
		return source;
	}

	public void setSource(String ds) {
		this.source = ds;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dt) {
		this.dataType = dt;
	}

	public LevelFunctionList getLevelFunctionList() {
		return levelFunctionList;
	}

	public void setLevelFunctionList(LevelFunctionList list) {
		this.levelFunctionList = list;
	}

	public LevelFunctionList getLevelFunctionRefList() {
		return levelFunctionRefList;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table t) {
		this.table = t;
	}

	public Field getDim() {
		return dim;
	}

	public void setDim(Field dim) {
		this.dim = dim;
	}

	/**
	 * Gives the dim field's table only when that table has a single-field primary key; a dim in a
	 * table keyed by two fields gives null.
	 */
	public Table getRefTable() {
		if (dim == null) {
			return null;
		}
		Table table = dim.getTable();
		if (table.getPKCount() == 1) {
			return table;
		}
		return null;
	}

	public ForeignKeyList getForeignKeyList() {
		return foreignKeyList;
	}
	
	public ForeignKeyList getForeignKeyRefList() {
		return foreignKeyRefList;
	}

	/**
	 * Resets every resolved link so the next findDim starts from scratch, since findDim only
	 * recomputes when dim is null; table, logicMetaData and joined are left as they are.
	 */
	void clearRefs() {
		foreignKeyList.clear();
		foreignKeyRefList.clear();
		dim = null;
		primary = false;
		levelFunctionRefList.clear();
	}

	public boolean isPrimary() {
		return primary;
	}

	public void setPrimary(boolean isPrimary) {
		this.primary = isPrimary;
	}

	/**
	 * True only for a resolved field, not the first primary key field of its table, that is the
	 * sole field of a table foreign key bearing the same name as this field.
	 */
	public boolean isRefField() {
		if (dim == null) {
			return false;
		}
		// 主表的首个主键字段不是参照字段
		if (primary && table.getPKFieldList().get(0) == this) {
			return false;
		}
		ForeignKey fk = table.getForeignKeyByName(name);
		if (fk == null) {
			return false;
		}
		FieldList list = fk.getFieldList();
		return list.size() == 1 && list.get(0) == this;
	}

	/**
	 * 检查并解析获取维表Field，dim字段，循环引用时记录错误
	 */
	Field findDim(List<ErrorData> result) {
		// The marker means this field is already on the current path. dim is cleared so a later
		// call starts fresh, and the null return is stored as dim by every caller up the chain.
		if (dim == CIRCULAR_MARK) {
			MessageManager mm = ParseMessage.get();
			String msg = mm.getMessage("config.fieldCircularRef", table.getName(), name);
			ErrorData error = new ErrorData((byte) 1, table, msg);
			result.add(error);
			dim = null;
			return null;
		}
		if (dim != null) {
			return dim;
		}
		// Set before following any key, so a chain A to B to A finds the marker on A.
		dim = CIRCULAR_MARK;
		if (foreignKeyList != null) {
			for (ForeignKey fk : foreignKeyList) {
				FieldList fieldList = fk.getFieldList();
				FieldList refFieldList = fk.getRefFieldList();
				if (fieldList == null || refFieldList == null) {
					continue;
				}
				// The two lists are paired by position, so a key whose lists differ in length
				// cannot say which referenced field belongs to this one.
				if (fieldList.size() != refFieldList.size()) {
					continue;
				}
				int index = fieldList.indexOf(this);
				if (index != -1) {
					// 暂时按外键关联处理
					dim = refFieldList.get(index).findDim(result);
					return dim;
				}
			}
		}
		if (isPrimary()) {
			// A primary key field that points nowhere is its own dimension; any other unlinked
			// field ends without one.
			dim = this;
		} else {
			dim = null;// 为引用字段找不到维字段（外键）
		}
		return dim;
	}
	

	/**
	 * 检查并解析获取维表Field，dim字段，循环引用时抛出异常
	 */
	Field findDim() {
		// Same walk as findDim(List), but a cycle raises RQException instead of adding an
		// ErrorData, and dim is not cleared on that path.
		if (dim == CIRCULAR_MARK) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.fieldCircularRef", table.getName(), name));
		}
		if (dim != null) {
			return dim;
		}
		dim = CIRCULAR_MARK;
		if (foreignKeyList != null) {
			for (ForeignKey fk : foreignKeyList) {
				FieldList fieldList = fk.getFieldList();
				FieldList refFieldList = fk.getRefFieldList();
				if (fieldList == null || refFieldList == null) {
					continue;
				}
				if (fieldList.size() != refFieldList.size()) {
					continue;
				}
				int index = fieldList.indexOf(this);
				if (index != -1) {
					// 暂时按外键关联处理
					dim = refFieldList.get(index).findDim();
					return dim;
				}
			}
		}
		if (isPrimary()) {
			dim = this;
		} else {
			dim = null;// 为引用字段找不到维字段（外键）
		}
		return dim;
	}

	/**
	 * Searches the resolved dim field's level functions, not this field's own list, ignoring case;
	 * before dim is resolved it returns null.
	 */
	public LevelFunction getLevelFunctionByName(String lfName) {
		if (dim != null) {
			for (LevelFunction lf : dim.getLevelFunctionList()) {
				if (lf.getName().equalsIgnoreCase(lfName)) {
					return lf;
				}
			}
		}
		return null;
	}

	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	/**
	 * Passes the metadata down to each level function this field owns, skipping null entries.
	 */
	void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
		for (LevelFunction lf : levelFunctionList) {
			if (lf != null) {
				lf.setLogicMetaData(lmd);
			}
		}
	}

	/**
	 * The clone gets only the persisted members, with its own deep copy of the level functions;
	 * table, keys, dim and primary flag start empty.
	 */
	public Object deepClone() {
		Field f = new Field(logicMetaData);
		f.setName(name);
		f.setSource(source);
		f.setDataType(dataType);
		if (levelFunctionList != null) {
			f.levelFunctionList = (LevelFunctionList) levelFunctionList.deepClone();
		}
		return f;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading byte, written as 1, is read and ignored; the order of reads must match
		// writeExternal exactly.
		in.readByte();
		name = (String) in.readObject();
		source = (String) in.readObject();
		dataType = in.readInt();
		levelFunctionList = (LevelFunctionList) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Transient links are not written, so a read-back field has no table, keys or dim until
		// they are set again.
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(source);
		out.writeInt(dataType);
		out.writeObject(levelFunctionList);
	}

	/**
	 * Blank or unparsable text is rejected with RQException before the object overload runs.
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			throw new RQException("无效的json串:" + json);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}

		setParamsFromJson(jo);
	}

	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// "type" wins when both keys are present; only "dataType" goes through the SQL type
		// mapping.
		if (jo.has("type")) {
			dataType = JsonUtils.getInt(jo, "type");
		}
		// 报表上的字段信息中的数据类型对其进行处理
		else if (jo.has("dataType")) {
			int dataType = JsonUtils.getInt(jo, "dataType");
			this.dataType = LogicMetaData.getTypeBySQLType(dataType);
		}
		try {
			// A missing or non-array "levelList" makes getJSONArray throw JSONException, which is
			// swallowed, so the existing level functions stay; the list is cleared only when an
			// array is found.
			JSONArray ja = jo.getJSONArray("levelList");
			if (ja != null) {
				levelFunctionList.clear();
				for (int i = 0; i < ja.length(); i++) {
					LevelFunction lv = new LevelFunction(logicMetaData);
					lv.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					levelFunctionList.add(lv);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		// name is assigned before the table section on purpose, since the isPK branch appends this
		// new name.
		name = JsonUtils.getString(jo, "name");
		source = JsonUtils.getString(jo, "source");
		// 有所属表时，从字段配置中获取表的格式化、主键和维类型配置
		if (table != null) {
			if (jo.has("formatExp")) {
				String dimFormatExp = JsonUtils.getString(jo, "formatExp");
				table.setDimFormatExp(dimFormatExp);
			}
			if (jo.has("pattern")) {
				String dimPattern = JsonUtils.getString(jo, "pattern");
				table.setDimPattern(dimPattern);
			}
			if (jo.has("isPK")) {
				boolean isPK = JsonUtils.getBoolean(jo, "isPK");
				if (isPK) {
					List<String> pkNames = table.getPK();
					if (pkNames == null) {
						pkNames = new ArrayList<String>();
						table.setPK(pkNames);
					}
					// No duplicate check: parsing the same field twice with isPK true adds its
					// name twice.
					pkNames.add(name);
				}
			}
			if (jo.has("dimType")) {
				int reportDimType = JsonUtils.getInt(jo, "dimType");
				int dimType = 0;
				// Codes 1 to 6 pass through unchanged; any other code sets the table's dim type to
				// 0.
				switch (reportDimType) {
				case 1:
					dimType = 1;
					break;
				case 2:
					dimType = 2;
					break;
				case 3:
					dimType = 3;
					break;
				case 4:
					dimType = 4;
					break;
				case 5:
					dimType = 5;
					break;
				case 6:
					dimType = 6;
					break;
				}
				table.setDimType(dimType);
			}
		}
	}

	/**
	 * Writes "type", never "dataType", so reading this output back keeps the type without SQL
	 * mapping.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", dataType);
		JsonUtils.setList(jo, "levelList", levelFunctionList);
		jo.put("name", name);
		jo.put("source", source);
		return jo.toString();
	}

	public boolean isJoined() {
		return joined;
	}

	void setJoined(boolean isJoined) {
		this.joined = isJoined;
	}

	/**
	 * Depends on dim, so the answer is only meaningful after findDim; a primary key field with no
	 * outgoing key has itself as dim and so is not a measure.
	 */
	public boolean isAggrField() {
		// 没有维字段且数据类型在1到7之间时为度量字段
		return dim == null && dataType >= 1 && dataType <= 7;
	}
}
