/*
 * A macro word holds a name and a value text. The value is copied by deepClone and is stored after
 * Word's own data in both the binary and the JSON forms.
 */
package com.quatafen.dm.query.search;


import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 宏词
 * 
 */
public class MacroWord extends Word {
	private static final long serialVersionUID = 1L;

	private String value;

	private Unit[] units;

	public MacroWord() {
		super();
	}

	public MacroWord(String name, String value) {
		super(name);
		this.value = value;
	}

	public String getWordType() {
		return "宏词";
	}

	public String getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public Object deepClone() {
		MacroWord ret = new MacroWord();
		super.cloneWord(ret);
		ret.setValue(value);
		return ret;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Drops the version byte written by writeExternal; it must be read before the value so the
		// stream stays in step.
		in.readByte();
		value = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(value);
	}

	private final static String KEY_VALUE = "value";

	/**
	 * A null object leaves the word empty, and a missing value key gives a null value.
	 */
	public MacroWord(JSONObject jo) {
		if (jo == null)
			return;
		super.setJSONObject(jo);
		this.value = this.getString(jo, KEY_VALUE);
	}

	/**
	 * 生成对象的json串
	 * 
	 * @return json串
	 * @throws JSONException
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		// The value goes under the same key the JSON constructor reads, so writing and reading
		// round-trip.
		jo.put(KEY_VALUE, this.value);
		return jo.toString();
	}

	/**
	 * @return the units
	 */
	public Unit[] getUnits() {
		return units;
	}

	/**
	 * @param units
	 *            the units to set
	 */
	public void setUnits(Unit[] units) {
		this.units = units;
	}
}
