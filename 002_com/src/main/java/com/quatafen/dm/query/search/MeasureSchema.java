package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 度量对象，记录了该度量的类型和字段列表
 */

public class MeasureSchema extends IJSONObject implements Externalizable, ICloneable {

	private static final long serialVersionUID = 1L;
	private String type; // 度量的类型
	private List<FieldView> fieldList; // 度量包括的字段列表
	private static final String TYPE_KEY = "type";
	
	/**
	 * 构造函数，为序列化提供
	 */
	public MeasureSchema() {
	}

	/**
	 * 返回度量的类型
	 * @return String
	 */
	public String getType() {
		return type;
	}

	/**
	 * 设置度量的类型
	 * @param type 类型
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * 返回度量包括的字段列表
	 * @return List
	 */
	public List<FieldView> getFieldList() {
		return fieldList;
	}

	/**
	 * 设置度量包括的字段列表
	 * @param fieldList List
	 */
	public void setFieldList(List<FieldView> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * 返回复制对象
	 * @return Object
	 */
	public Object deepClone() {
		MeasureSchema ms = new MeasureSchema();
		ms.setType(type);
		// fieldList is not carried over, so the clone starts with a null field list.
		return ms;
	}

	/**
	 * 写出序列化对象
	 * @param out ObjectOutput
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version byte comes first and readExternal skips it. Both sides must keep the same
		// order: byte, then type.
		out.writeByte(1); // version
		out.writeObject(type);
	}

	/**
	 * 读入序列化对象
	 * @param in ObjectInput
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte(); //version
		type = (String)in.readObject();
	}

	public MeasureSchema(JSONObject jsonObj) {
		// A null JSON object leaves type as null.
		if (jsonObj == null) {
			return;
		}
		type = getString(jsonObj, TYPE_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put(TYPE_KEY, type);
		return jsonObj.toString();
	}	
}
