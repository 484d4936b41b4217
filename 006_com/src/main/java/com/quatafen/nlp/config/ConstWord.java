/*
 * Constant word standing for one item of an enumeration type. It stores the enum type and item
 * IDs, which are serialized, plus a linked EnumItem used to render its value and name. The link is
 * set through setEnumIte, as EnumType.prepare does, and is not restored by readExternal or the
 * JSON constructor. It must therefore be set again before getValueType, toExpression or toString
 * are called.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstWord extends Word {
	private static final long serialVersionUID = 1L;

	private String enumTypeID;
	private String enumItemID;
	private EnumItem enumItem; // transient

	private static final String KEY_ENUM_TYPE_ID = "enumTypeID";
	private static final String KEY_ENUM_ITEM_ID = "enumItemID";

	public ConstWord() {
	}

	public String getEnumTypeID() {
		return enumTypeID;
	}

	public void setEnumTypeID(String enumTypeID) {
		this.enumTypeID = enumTypeID;
	}

	public String getEnumItemID() {
		return enumItemID;
	}

	public void setEnumItemID(String enumItemID) {
		this.enumItemID = enumItemID;
	}

	public EnumItem getEnumItem() {
		return enumItem;
	}

	public void setEnumIte(EnumItem enumItem) {
		this.enumItem = enumItem;
	}

	public String getWordType() {
		return "常数词";
	}

	/**
	 * Returns the enumeration type of the linked item; needs enumItem set beforehand.
	 */
	public IType getValueType() {
		return enumItem.getEnumType();
	}

	public Object deepClone() {
		ConstWord word = new ConstWord();
		super.cloneWord(word);
		word.setEnumTypeID(enumTypeID);
		word.setEnumItemID(enumItemID);
		return word;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Discards the format byte that writeExternal writes as 1; the reads follow the write
		// order.
		in.readByte();
		enumTypeID = (String) in.readObject();
		enumItemID = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(enumTypeID);
		out.writeObject(enumItemID);
	}

	public ConstWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		enumTypeID = getString(jo, KEY_ENUM_TYPE_ID);
		enumItemID = getString(jo, KEY_ENUM_ITEM_ID);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_ENUM_TYPE_ID, enumTypeID);
		jo.put(KEY_ENUM_ITEM_ID, enumItemID);
		return jo.toString();
	}

	public boolean isConst() {
		return true;
	}

	public boolean isData() {
		return true;
	}

	public String toExpression() {
		String val = enumItem.getValue();
		// A missing item value is rendered as the literal text null.
		if(val == null){
			return "null";
		}
		return val;
	}

	public String toString(boolean isEnglish) {
		// English mode prefers the English ID and falls back to the plain ID when that is null or
		// empty.
		if(isEnglish){
			String en = enumItem.getIdEN();
			if(en != null && en.length() > 0){
				return en;
			}
		}
		return enumItem.getId();
	}
}
