/*
 * Configures one field of a structured table: its ID and English ID, the natural-language names
 * that refer to it, the ID of its value type, and two flags saying whether the parameter name or
 * value may be left out. A field is built from JSON or readExternal and matched against input
 * words through containWord. It becomes usable for type checks only after prepare looks up typeID
 * in the Lexicon to set valueType.
 */
package com.quatafen.nlp.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置结构化表的属性。
 * 
 */
public class TableField extends IJSONObject implements Externalizable,
		ICloneable {
	private static final long serialVersionUID = 1L;

	private String id;// ID
	private String idEN;// ID EN
	private List<String> nameList; // 自然语言描述
	private String typeID;// 值类型
	private boolean canOmitParamName = false; // 参数名称是否可以省略
	private boolean canOmitParamValue = false; // 参数值是否可以省略，用于boolean类型
	/**
	 * Resolved from typeID by prepare; never written to JSON or to the serialized form.
	 */
	private IType valueType;// 值类型

	private static final String KEY_ID = "id";
	private static final String KEY_ID_EN = "idEN";
	private static final String KEY_NAME_LIST = "nameList";
	private static final String KEY_TYPE_ID = "typeID";
	private static final String KEY_CAN_OMIT_PARAM_NAME = "canOmitParamName";
	private static final String KEY_CAN_OMIT_PARAM_Value = "canOmitParamValue";

	public TableField() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdEN() {
		return idEN;
	}

	public void setIdEN(String idEN) {
		this.idEN = idEN;
	}

	public List<String> getNameList() {
		return nameList;
	}

	public void setNameList(List<String> nameList) {
		this.nameList = nameList;
	}

	/**
	 * Exact match against the configured names through List.contains; a field with no name list
	 * matches nothing.
	 */
	public boolean containWord(String name) {
		if (nameList == null) {
			return false;
		}
		if (nameList.contains(name)) {
			return true;
		}
		return false;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	public boolean canOmitParamName() {
		return canOmitParamName;
	}

	public void setCanOmitParamName(boolean canOmitParamName) {
		this.canOmitParamName = canOmitParamName;
	}

	public boolean canOmitParamValue() {
		return canOmitParamValue;
	}

	public void setCanOmitParamValue(boolean canOmitParamValue) {
		this.canOmitParamValue = canOmitParamValue;
	}

	public IType getValueType() {
		return valueType;
	}

	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}

	/**
	 * False until prepare or setValueType has set a BoolType value type.
	 */
	public boolean isBoolParam() {
		return valueType instanceof BoolType;
	}

	/**
	 * The name list is copied into a new ArrayList, so the clone can change it without touching
	 * this field. valueType is not copied, so the clone needs prepare.
	 */
	public Object deepClone() {
		TableField param = new TableField();
		param.setId(id);
		param.setIdEN(idEN);
		if (nameList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(nameList);
			param.setNameList(cloneList);
		}
		param.setTypeID(typeID);
		param.setCanOmitParamName(canOmitParamName);
		param.setCanOmitParamValue(canOmitParamValue);
		return param;
	}

	/**
	 * 恢复时需要调用此
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Field order must mirror writeExternal; the leading version byte is read and ignored.
		in.readByte();
		this.id = (String) in.readObject();
		this.idEN = (String) in.readObject();
		this.nameList = (List<String>) in.readObject();
		this.typeID = (String) in.readObject();
		this.canOmitParamName = in.readBoolean();
		this.canOmitParamValue = in.readBoolean();
	}

	/**
	 * 序列化时需要调用此
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version

		out.writeObject(id);
		out.writeObject(idEN);
		out.writeObject(nameList);
		out.writeObject(typeID);
		out.writeBoolean(canOmitParamName);
		out.writeBoolean(canOmitParamValue);
	}

	public TableField(JSONObject jo) {
		if (jo == null) {
			return;
		}
		this.id = getString(jo, KEY_ID);
		this.idEN = getString(jo, KEY_ID_EN);
		// If the nameList key is missing or an entry fails to read, the exception is swallowed.
		// nameList then stays null, or keeps only the names read before the failing entry.
		try {
			JSONArray ja = jo.getJSONArray(KEY_NAME_LIST);
			if (ja != null) {
				this.nameList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					nameList.add(ja.getString(i));
				}
			}
		} catch (Exception e) {
		}

		this.typeID = getString(jo, KEY_TYPE_ID);
		this.canOmitParamName = getBoolean(jo, KEY_CAN_OMIT_PARAM_NAME);
		this.canOmitParamValue = getBoolean(jo, KEY_CAN_OMIT_PARAM_Value);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(KEY_ID, id);
		jo.put(KEY_ID_EN, idEN);
		setList(jo, KEY_NAME_LIST, nameList);
		jo.put(KEY_TYPE_ID, typeID);
		jo.put(KEY_CAN_OMIT_PARAM_NAME, canOmitParamName);
		jo.put(KEY_CAN_OMIT_PARAM_Value, canOmitParamValue);
		return jo.toString();
	}

	/**
	 * Must run before isBoolParam or getValueType give a meaningful result.
	 */
	public void prepare(Lexicon lexicon) {
		this.valueType = lexicon.getType(typeID);
	}

}
