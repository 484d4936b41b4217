/*
 * One value of an enum type. It holds an ID, a value string and the name of its constant word,
 * plus a link back to its EnumType. Externalizable and JSON persist only the three strings, so
 * after loading, enumType stays null until setEnumType is called. deepClone copies all four fields
 * and shares the same EnumType object.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 枚举值
 *
 */
public class EnumItem extends IJSONObject implements ICloneable,
		Externalizable {
	// 所属枚举类型
	private EnumType enumType;
	// 枚举值ID
	private String id;
	// 枚举值的值
	private String value;
	// 常数语汇名称
	private String constWordName;

	private static final String ID_KEY = "id";
	private static final String VALUE_KEY = "value";
	private static final String CONST_WORD_NAME_KEY = "constWordName";

	/**
	 * Externalizable requires a public no-argument constructor for reading objects back.
	 */
	public EnumItem() {
	}

	// 获取所属枚举类型
	public EnumType getEnumType() {
		return enumType;
	}

	// 设置所属枚举类型
	public void setEnumType(EnumType enumType) {
		this.enumType = enumType;
	}

	// 获取枚举ID
	public String getId() {
		return id;
	}

	// 设置枚举ID
	public void setId(String id) {
		this.id = id;
	}

	// 获取枚举值
	public String getValue() {
		return value;
	}

	// 设置枚举值
	public void setValue(String value) {
		this.value = value;
	}

	// 获取常数语汇名
	public String getConstWordName() {
		return constWordName;
	}

	// 设置常数语汇名
	public void setConstWordName(String constWordName) {
		this.constWordName = constWordName;
	}

	/**
	 * The EnumType reference is shared rather than cloned, so both items point to the same type.
	 */
	public Object deepClone() {
		EnumItem item = new EnumItem();
		item.setEnumType(enumType);
		item.setId(id);
		item.setValue(value);
		item.setConstWordName(constWordName);
		return item;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is read but not checked. The strings are read as id, value,
		// constWordName, matching writeExternal.
		in.readByte(); // version
		id = (String) in.readObject();
		value = (String) in.readObject();
		constWordName = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(id);
		out.writeObject(value);
		out.writeObject(constWordName);
	}

	/**
	 * A null object leaves all fields null. enumType is never set by this constructor.
	 */
	public EnumItem(JSONObject jo) {
		if (jo == null) {
			return;
		}
		id = getString(jo, ID_KEY);
		value = getString(jo, VALUE_KEY);
		constWordName = getString(jo, CONST_WORD_NAME_KEY);
	}

	/**
	 * The JSON holds no reference to the owning enum type.
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(ID_KEY, id);
		jo.put(VALUE_KEY, value);
		jo.put(CONST_WORD_NAME_KEY, constWordName);
		return jo.toString();
	}
}
