/*
 * Describes an enumeration type: a list of EnumItem entries, a display pattern, and the ID of the
 * type its values take plus that type once resolved. It is built from JSON or by deepClone and
 * written by toJSONString; none of these reads or writes valueType, so it stays null until
 * setValueType is called.
 */
package com.quatafen.nlr.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 枚举类型
 *
 */
public class EnumType extends IType {
	//枚举项列表
	private List<EnumItem> itemList;
	//显示模式
	private String pattern;
	//代表的枚举值类型ID
	private String valueTypeID;
	
	private IType valueType;//代表的枚举值类型
	
	private static final String ITEM_LIST_KEY="itemList";
	private static final String PATTERN_KEY="pattern";
	private static final String VALUE_TYPE_ID_KEY="valueTypeID";
	
	public EnumType(){
	}
	
	public int getKind(){
		return 2;
	}
	
	public boolean isNormalType(){
		return false;
	}

	public List<EnumItem> getItemList() {
		return itemList;
	}

	public void setItemList(List<EnumItem> itemList) {
		this.itemList = itemList;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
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
	 * The same object is compatible; null matches only once valueType is set; any other type
	 * matches only if it is that exact valueType instance, not merely an equal one.
	 */
	public boolean isCompatible(IType type){
		if(this == type) return true;
		if(type == null) return valueType != null;
		return valueType == type;
	}
	
	public Object deepClone(){
		EnumType other = new EnumType();
		super.cloneType(other);
		if(itemList != null){
			List<EnumItem> itemList2 = new ArrayList<EnumItem>();
			for(EnumItem item:itemList){
				itemList2.add((EnumItem)item.deepClone());
			}
			other.setItemList(itemList2);
		}
		other.setPattern(pattern);
		other.setValueTypeID(valueTypeID);
		return other;
	}
	
	public EnumType(JSONObject json){
		if(json == null) return;
		super.setJSONObject(json);
		
		try{
			// A missing itemList key throws and the exception is swallowed, leaving itemList null;
			// a failing element ends the loop but keeps the items added before it.
			JSONArray array = json.getJSONArray(ITEM_LIST_KEY);
			if(array != null){
				itemList = new ArrayList<EnumItem>();
				for(int i = 0; i < array.length(); i++){
					itemList.add(new EnumItem(getJSONObject(array.get(i))));
				}
			}
		}catch(Exception e){}
		
		pattern = getString(json, PATTERN_KEY);
		valueTypeID = getString(json, VALUE_TYPE_ID_KEY);
	}
	
	public String toJSONString() throws JSONException{
		JSONObject json = new JSONObject();
		super.putJSONString(json);
		
		// An empty itemList is left out of the JSON, so it reads back as null.
		setList(json, ITEM_LIST_KEY, itemList);
		json.put(PATTERN_KEY, pattern);
		json.put(VALUE_TYPE_ID_KEY, valueTypeID);
		return json.toString();
	}
}
