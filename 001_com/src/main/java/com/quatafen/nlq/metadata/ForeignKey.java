/*
 * Describes a foreign key from main table fields to dimension table fields. The persisted part is
 * names only: key name, field names, referenced table name and referenced field names, which is
 * all that is serialized, cloned and written to JSON. The transient part holds resolved Table and
 * Field objects paired by position, so fieldList.get(i) points at refFieldList.get(i). The
 * predicates compare these resolved lists by object identity with the primary key field lists of
 * both tables to classify the key.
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

public class ForeignKey implements IJSONObject, IField, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;

	private String name = "";// 外键名称

	/**
	 * Paired by position with refFieldNameList: the i-th name here refers to the i-th referenced
	 * name.
	 */
	private List<String> fieldNameList = new ArrayList<String>();// 所属字段名列表

	private String refTableName = "";// 所指向的维表名称

	private List<String> refFieldNameList = new ArrayList<String>();// 维字段名列表

	private transient LogicMetaData logicMetaData = null; // 传入的逻辑元数据

	private transient Table table = null;// 所属主表

	private transient Table refTable = null;// 所指向的维度表

	/**
	 * Field.findDim uses a field's position here to choose the entry in refFieldList, so the two
	 * resolved lists must keep the same length and order.
	 */
	private transient FieldList fieldList = new FieldList();// 所属字段列表

	private transient FieldList refFieldList = new FieldList();// 维字段列表

	private transient boolean joined = false;

	public ForeignKey() {
	}

	public ForeignKey(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A foreign key is never itself a primary key field.
	 */
	public boolean isPrimary() {
		return false;
	}

	/*
	 * 判断是否是引用主表字段，判断时使用外键对应的关联字段顺序与主表的主键字段顺序比较
	 */
	public boolean isRefField() {
		if (refTable == null || refTable.getType() == Table.T_PSEUDO) {
			return false;
		}
		List<Field> pkList = table.getPKFieldList();
		if (pkList == null) {
			return true;
		}
		int pkCount = pkList.size();
		int fcount = fieldList.size();
		if (fcount > pkCount) {
			return true;
		}
		// 外键可能是主表主键的一部分，与所指向的维度对应的主键比较顺序
		List<Field> refPKList = refTable.getPKFieldList();
		// Position i of the main key is located in the key's fields, and the referenced field at
		// that index must be position i of the referenced key.
		for (int i = 0; i < fcount; i++) {
			Field key = pkList.get(i);
			int index = fieldList.indexOf(key);
			if (index < 0 || refPKList.get(i) != refFieldList.get(index)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断当前外键是否指向主表而不是从表，是：外键字段按顺序是由主表的主键构成的字段
	 */
	public boolean isPointToMaster() {
		FieldList pkList = table.getPKFieldList();
		int fkSize = fieldList.size();
		if (fkSize<pkList.size()) {
			for(int i=0; i<fkSize; i++) {
				if(fieldList.get(i) != pkList.get(i)) {
					return false;
				}
			}
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * 外键字段是否是主表的所有主键字段
	 */
	public boolean containAllPK() {
		int fcount = fieldList.size();
		if (fcount != table.getPKCount()) {
			return false;
		}
		// 所有的主键都是外键并且顺序一致
		FieldList pkList = table.getPKFieldList();
		for (int i = 0; i < fcount; i++) {
			if (fieldList.get(i) != pkList.get(i)) {
				return false;
			}
		}
		return true;
	}

	public boolean isEquals(String fieldName) {
		return LogicMetaData.equalSymbol(name, fieldName);
	}

	/**
	 * Only a single-field key has a dim: that of its referenced field, null if not resolved yet.
	 */
	public Field getDim() {
		if (refFieldList.size() == 1) {
			return refFieldList.get(0).getDim();
		}
		return null;
	}

	public List<String> getFieldNameList() {
		return fieldNameList;
	}

	public void setFieldNameList(List<String> fnl) {
		this.fieldNameList = fnl;
	}

	public String getRefTableName() {
		return refTableName;
	}

	public void setRefTableName(String rtn) {
		this.refTableName = rtn;
	}

	public List<String> getRefFieldNameList() {
		return refFieldNameList;
	}

	public void setRefFieldNameList(List<String> rfnl) {
		this.refFieldNameList = rfnl;
	}

	// 前提是已解析fieldList和refFieldList
	boolean isPKMatch() {
		if (refTable == null) {
			return false;
		}
		List<Field> pkList = table.getPKFieldList();
		int size = fieldList.size();
		if (pkList == null || pkList.size() != size) {
			return false;
		}
		List<Field> refPKList = refTable.getPKFieldList();
		for (int i = 0; i < size; i++) {
			Field field = fieldList.get(i);
			if (!field.isPrimary()) {
				return false;
			}
			int index = pkList.indexOf(field);
			// The bounds checks return false instead of throwing when the lists differ in length.
			if (index < 0 || index >= refPKList.size() || i >= refFieldList.size()
					|| refPKList.get(index) != refFieldList.get(i)) {
				return false;
			}
		}
		return true;
	}

	// 外键的各字段顺序与主表主键字段顺序一致，维字段顺序与维表主键字段顺序一致
	public boolean isMergeJoin() {
		// Unlike isPKMatch, the key may cover just a leading part of the main key, but its
		// referenced fields must then be the same leading part of the referenced key.
		if (refTable == null) {
			return false;
		}
		List<Field> pkList = table.getPKFieldList();
		int size = fieldList.size();
		if (pkList == null || pkList.size() < size) {
			return false;
		}
		List<Field> refPKList = refTable.getPKFieldList();
		for (int i = 0; i < size; i++) {
			if (fieldList.get(i) != pkList.get(i) || refFieldList.get(i) != refPKList.get(i)) {
				return false;
			}
		}
		return true;
	}

	public Table getTable() {
		return table;
	}

	public void setTable(Table t) {
		this.table = t;
	}

	public FieldList getFieldList() {
		return fieldList;
	}

	public void setFieldList(FieldList fl) {
		this.fieldList = fl;
	}

	public Table getRefTable() {
		return refTable;
	}

	public void setRefTable(Table rt) {
		this.refTable = rt;
	}

	public FieldList getRefFieldList() {
		return refFieldList;
	}

	public void setRefFieldList(FieldList rfl) {
		this.refFieldList = rfl;
	}

	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	/**
	 * Copies the name lists into the clone's own lists; resolved tables and fields are not carried
	 * over, and a null source list leaves the clone's list empty.
	 */
	public Object deepClone() {
		ForeignKey fk = new ForeignKey(logicMetaData);
		fk.setName(name);
		if (fieldNameList != null) {
			fk.fieldNameList.addAll(fieldNameList);
		}
		fk.setRefTableName(refTableName);
		if (refFieldNameList != null) {
			fk.refFieldNameList.addAll(refFieldNameList);
		}
		return fk;
	}

	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The leading byte, written as 1, is read and ignored; reads must follow writeExternal's
		// order.
		in.readByte();
		name = (String) in.readObject();
		fieldNameList = (List<String>) in.readObject();
		refTableName = (String) in.readObject();
		refFieldNameList = (List<String>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(fieldNameList);
		out.writeObject(refTableName);
		out.writeObject(refFieldNameList);
	}

	/**
	 * Invalid text gets the localized invalidJSON message with the raw text appended.
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
		}

		setParamsFromJson(jo);
	}

	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}

		try {
			JSONArray ja = null;
			// Accepts the long or short key name, the long one winning when both exist.
			if (jo.has("fieldNameList")) {
				ja = jo.getJSONArray("fieldNameList");
			} else if (jo.has("fieldNames")) {
				ja = jo.getJSONArray("fieldNames");
			}
			// Cleared only when an array is found, so JSON without field names keeps the earlier
			// list; an entry getString rejects is dropped, shifting later names up one position.
			if (ja != null) {
				fieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						fieldNameList.add(ja.getString(i));
					} catch (Exception ex) {
					}
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		// name and refTableName are replaced on every call, whatever keys the JSON holds.
		name = JsonUtils.getString(jo, "name");
		refTableName = JsonUtils.getString(jo, "refTableName");
		try {
			JSONArray ja = null;
			if (jo.has("refFieldNameList")) {
				ja = jo.getJSONArray("refFieldNameList");
			} else if (jo.has("refFieldNames")) {
				ja = jo.getJSONArray("refFieldNames");
			}
			if (ja != null) {
				refFieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						refFieldNameList.add(ja.getString(i));
					} catch (Exception ex) {
					}
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Writes only the long key names, which the parser checks first.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		JsonUtils.setList(jo, "fieldNameList", fieldNameList);
		jo.put("name", name);
		jo.put("refTableName", refTableName);
		JsonUtils.setList(jo, "refFieldNameList", refFieldNameList);
		return jo.toString();
	}

	public boolean isJoined() {
		return joined;
	}

	void setJoined(boolean isJoined) {
		this.joined = isJoined;
	}

	public boolean isAggrField() {
		// 外键不是度量字段
		return false;
	}
}
