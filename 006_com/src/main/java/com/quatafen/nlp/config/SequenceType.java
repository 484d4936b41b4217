/*
 * A non-normal IType of kind 18 whose elements have another type, named by valueTypeID. The JSON
 * constructor and toJSONString handle only the base type fields and valueTypeID; the resolved
 * valueType is set only through setValueType.
 */
package com.quatafen.nlp.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 序列类型。
 * 
 */
public class SequenceType extends IType {

	// 元素类型
	private String valueTypeID;
	private IType valueType;

	private static final String KEY_VALUE_TYPE_ID = "valueTypeID";

	public SequenceType() {
	}

	public int getKind() {
		return 18;
	}

	@Override
	public boolean isNormalType() {
		return false;
	}

	public String getValueTypeID() {
		return valueTypeID;
	}

	public void setValueTypeID(String valueTypeID) {
		this.valueTypeID = valueTypeID;
	}

	public IType getValueType() {
		return valueType;
	}

	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}

	/**
	 * IType的深度克隆
	 * 
	 * @return Object
	 */
	public Object deepClone() {
		// Copies the base type fields and valueTypeID only; the clone's valueType starts null.
		SequenceType type = new SequenceType();
		super.cloneType(type);
		type.setValueTypeID(valueTypeID);
		return type;
	}

	public SequenceType(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		this.valueTypeID = getString(jo, KEY_VALUE_TYPE_ID);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_VALUE_TYPE_ID, valueTypeID);
		return jo.toString();
	}

}
