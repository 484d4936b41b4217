package com.quatafen.nlr.config;

import com.quatafen.util.Variant;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json方式对象
 *
 */
public abstract class IJSONObject {
	public abstract String toJSONString() throws JSONException;

	public static final String KEY_NAME="name";//名称
	
	/**
	 * Never throws: a failure prints the stack trace and yields an empty string.
	 */
	public String toString(){
		try{
			return toJSONString();
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * 添加List
	 * @param json JSONOBject
	 * @param key String
	 * @param list List
	 */
	protected void setList(JSONObject json, String key, List list){
		// Null and empty lists are both omitted, so readers see a missing key in either case.
		if(list == null || list.isEmpty()) return;
		try {
			json.put(key, listToJSONArray(list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 添加字符串数组
	 * @param json JSONOBject
	 * @param key String
	 * @param strs String[]
	 */
	protected void setStringArray(JSONObject json, String key, String[] strs){
		if(strs == null || strs.length == 0) return;
		try {
			json.put(key, stringsToJSONArray(strs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取JSON对象
	 * @param obj Object
	 * @return JSONObject
	 */
	protected JSONObject getJSONObject(Object obj){
		// A JSONObject is returned as is; any other object is parsed from its toString, with null
		// if that text is not a JSON object.
		if(obj == null) return null;
		if(obj instanceof JSONObject) return ((JSONObject)obj);
		try {
			return new JSONObject(obj.toString());
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * 获取对象
	 * @param json JSONOBject
	 * @param key String
	 * @return Object
	 */
	protected Object getObject(JSONObject json, String key){
		try {
			return json.get(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * 获取字符串
	 * @param json JSONOBject
	 * @param key String
	 * @return String
	 */
	protected String getString(JSONObject json, String key){
		// Missing or mistyped keys give null here, and 0 or false in the getters below, so an
		// absent value cannot be told apart from a stored zero or false.
		try {
			return json.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * 获取整型
	 * @param json JSONOBject
	 * @param key String
	 * @return int
	 */	
	protected int getInt(JSONObject json, String key){
		try {
			return json.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * 获取长整型
	 * @param json JSONOBject
	 * @param key String
	 * @return long
	 */
	protected long getLong(JSONObject json, String key){
		try {
			return json.getLong(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * 获取浮点型
	 * @param json JSONOBject
	 * @param key String
	 * @return double
	 */	
	protected double getDouble(JSONObject json, String key){
		try {
			return json.getDouble(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * 获取字节型
	 * @param json JSONOBject
	 * @param key String
	 * @return byte
	 */	
	protected byte getByte(JSONObject json, String key){
		try {
			// The int is narrowed to a byte, so 300 reads back as 44.
			return (byte)json.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * 获取布尔型
	 * @param json JSONOBject
	 * @param key String
	 * @return boolean
	 */	
	protected boolean getBoolean(JSONObject json, String key){
		try {
			return json.getBoolean(key);
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * 转化为JSON数组，跳过空元素
	 * @param list List<Object>
	 * @return JSONArray
	 */
	private JSONArray listToJSONArray(List<Object> list){
		// Null elements and elements whose toJSONString fails are dropped, so the array can be
		// shorter than the list; other objects are written as strings through Variant.toString.
		JSONArray array = new JSONArray();
		for(Object obj:list){
			if(obj == null){
				continue;
			}else if(obj instanceof IJSONObject){
				try {
					array.put(new JSONObject(((IJSONObject)obj).toJSONString()));
				} catch (Exception e) {
				}
			}else{
				array.put(Variant.toString(obj));
			}
		}
		return array;
	}
	
	/**
	 * 转化为JSON数组，空元素写为空串
	 * @param strs String[]
	 * @return JSONArray
	 */
	private JSONArray stringsToJSONArray(String[] strs){
		// Null entries become empty strings, so the array keeps the same length and positions as
		// the input.
		JSONArray array = new JSONArray();
		for(String obj:strs){
			if(obj == null){
				array.put("");
			}else{
				array.put(obj.toString());
			}
		}
		return array;
	}
	
}
