/*
 * A constant word that may stand for an enum item. The enum type ID and item ID are what get
 * persisted and cloned. The resolved EnumItem object is held separately and set only through
 * setEnumIte, and getValueType and toExpression both read it.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

// 常量语汇
public class ConstWord extends Word {
	private static final long serialVersionUID = 1L;
	
	private String enumTypeID;
	private String enumItemID;
	/**
	 * Not written by writeExternal, toJSONString or deepClone. After any of these round trips it
	 * stays null until setEnumIte is called.
	 */
	private EnumItem enumItem; // 常数可能对应的枚举值对象
	
	private static final String ENUM_TYPE_ID_KEY = "enumTypeID";
	private static final String ENUM_ITEM_ID_KEY = "enumItemID";
	
	public ConstWord() {
	}
	
	// 取枚举类型ID
	public String getEnumTypeID() {
		return enumTypeID;
	}
	
	// 设置枚举类型ID
	public void setEnumTypeID(String enumTypeID) {
		this.enumTypeID = enumTypeID;
	}
	
	// 取枚举值ID
	public String getEnumItemID() {
		return enumItemID;
	}
	
	// 设置枚举值ID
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
	
	@Override
	public IType getValueType() {
		return enumItem.getEnumType();
	}
	
	/**
	 * Copies only the two IDs. The clone's enumItem is left null.
	 */
	public Object deepClone() {
		ConstWord word = new ConstWord();
		super.cloneWord(word);
		word.setEnumTypeID(enumTypeID);
		word.setEnumItemID(enumItemID);
		return word;
	}
	
	/**
	 * Field order is base data, ignored version byte, type ID, item ID, matching writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		in.readByte(); // version
		enumTypeID = (String)in.readObject();
		enumItemID = (String)in.readObject();		
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version 
		out.writeObject(enumTypeID);
		out.writeObject(enumItemID);		
	}
	
	public ConstWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		enumTypeID = getString(jo, ENUM_TYPE_ID_KEY);
		enumItemID = getString(jo, ENUM_ITEM_ID_KEY);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(ENUM_TYPE_ID_KEY, enumTypeID);
		jo.put(ENUM_ITEM_ID_KEY, enumItemID);
		return jo.toString();
	}
	
	/**
	 * isConst and isData both report true for every constant word.
	 */
	public boolean isConst() {
		return true;
	}
	
	// 是数据项
	public boolean isData() {
		return true;
	}
	
	/**
	 * The expression is the enum item's value string, not its ID, and it needs enumItem to be set.
	 */
	public String toExpression(boolean ifAddDsName) {
		return enumItem.getValue();
	}
}
