/*
 * One member of an enumeration: an ID, an optional English ID, the value used when rendering it in
 * expressions, and an optional comma-separated list of constant-word names. It copies itself,
 * writes itself through Java externalization and converts to and from JSON. Its back reference to
 * its EnumType is held only in memory.
 */
package com.quatafen.nlp.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class EnumItem extends IJSONObject implements ICloneable, Externalizable {
	/**
	 * Not written by writeExternal or toJSONString and not read back, so it must be set again
	 * after loading.
	 */
	private EnumType enumType;
	private String id;
	private String idEN; // English
	private String value;
	private String constWordName;
	
	private static final String KEY_ID = "id";
	private static final String KEY_ID_EN = "idEN";
	private static final String KEY_VALUE = "value";
	private static final String KEY_CONST_WORD_NAME = "constWordName";

	public EnumItem() {
	}

	public EnumType getEnumType() {
		return enumType;
	}

	public void setEnumType(EnumType enumType) {
		this.enumType = enumType;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getConstWordName() {
		return constWordName;
	}

	public void setConstWordName(String constWordName) {
		this.constWordName = constWordName;
	}
	
	public Object deepClone() {
		EnumItem item = new EnumItem();
		// The clone shares the same EnumType object; the copied fields are all immutable strings.
		item.setEnumType(enumType);
		item.setId(id);
		item.setIdEN(idEN);
		item.setValue(value);
		item.setConstWordName(constWordName);
		return item;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Skips the format byte that writeExternal writes as 1; the four strings follow in written
		// order.
		in.readByte();
		id = (String)in.readObject();
		idEN = (String)in.readObject();
		value = (String)in.readObject();
		constWordName = (String)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(id);
		out.writeObject(idEN);
		out.writeObject(value);
		out.writeObject(constWordName);
	}
	
	public EnumItem(JSONObject jo) {
		if (jo == null) {
			return;
		}
		id = getString(jo, KEY_ID);
		idEN = getString(jo, KEY_ID_EN);
		value = getString(jo, KEY_VALUE);
		constWordName = getString(jo, KEY_CONST_WORD_NAME);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(KEY_ID, id);
		jo.put(KEY_ID_EN, idEN);
		jo.put(KEY_VALUE, value);
		jo.put(KEY_CONST_WORD_NAME, constWordName);
		return jo.toString();
	}
}
