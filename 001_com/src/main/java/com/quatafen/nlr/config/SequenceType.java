/*
 * Declares a sequence type of kind SEQUENCE, whose element type is named by valueTypeID. The
 * resolved element type is a runtime link set through setValueType and is neither written to JSON
 * nor cloned. isNormalType always returns false for this type.
 */
package com.quatafen.nlr.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 序列类型，在EA中表现为类
 * 
 */
public class SequenceType extends IType {

	// 值类型ID
	private String valueTypeID;

	// 以下属性不需要存储
	// 值类型
	private IType valueType;

	// json key
	private static final String VALUE_TYPE_ID_KEY = "valueTypeID";

	public SequenceType() {
	}

	@Override
	public int getKind() {
		return SEQUENCE;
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

	@Override
	public Object deepClone() {
		SequenceType type = new SequenceType();
		// cloneType copies IType's data, but valueType is not copied, so the clone needs
		// setValueType again.
		super.cloneType(type);
		type.setValueTypeID(valueTypeID);

		return type;
	}

	// JSON接口
	public SequenceType(JSONObject jo) {
		if (jo == null) return;

		// IType's fields and valueTypeID are read from the same JSON object.
		super.setJSONObject(jo);
		valueTypeID = getString(jo, VALUE_TYPE_ID_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(VALUE_TYPE_ID_KEY, valueTypeID);

		return jo.toString();
	}
}
