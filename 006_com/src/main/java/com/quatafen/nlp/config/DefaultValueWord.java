/*
 * Data word holding a literal default value as text, plus a flag telling whether that value is
 * boolean. It counts as constant data and renders as the raw text. It is cloned, externalized and
 * converted to and from JSON on top of the base word's fields.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultValueWord extends Word {
	private String value;
	private boolean isBoolType; // 值类型是否是布尔类型
	
	private static final String KEY_VALUE = "value";
	private static final String KEY_IS_BOOL_TYPE = "isBoolType";
	
	public DefaultValueWord() {
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public boolean isBoolType() {
		return isBoolType;
	}

	public void setBoolType(boolean isBoolType) {
		this.isBoolType = isBoolType;
	}
	
	public boolean isConst() {
		return true;
	}
	
	public boolean isData() {
		return true;
	}	
	
	public Object deepClone() {
		DefaultValueWord word = new DefaultValueWord();
		super.cloneWord(word);
		word.setValue(value);
		word.setBoolType(isBoolType);
		return word;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Skips the format byte written as 1 by writeExternal; value and flag must be read in the
		// written order.
		in.readByte();
		value = (String)in.readObject();
		isBoolType = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(value);
		out.writeBoolean(isBoolType);
	}
	
	public DefaultValueWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		value = getString(jo, KEY_VALUE);
		isBoolType = getBoolean(jo, KEY_IS_BOOL_TYPE);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_VALUE, value);
		jo.put(KEY_IS_BOOL_TYPE, isBoolType);
		return jo.toString();
	}

	public String toExpression() {
		// Returns the stored text as is, which is null when no value was set.
		return value;
	}
}
