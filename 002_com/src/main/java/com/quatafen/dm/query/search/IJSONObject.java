/*
 * Base for objects that write themselves as JSON text; toString returns that text, or prints the
 * stack trace and returns an empty string when writing fails. The protected readers fetch one key
 * and fall back to null, 0 or false when it is missing or can't be read as that type, so callers
 * never see JSONException. The writers skip null or empty collections, so such keys are left out
 * of the output.
 */
package com.quatafen.dm.query.search;

import com.quatafen.util.Variant;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IJSONObject
{
	//以下是json转化的帮助函数
	/**
	 * 生成对象的json串
	 * @return json串
	 * @throws JSONException
	 */
	public abstract String toJSONString() throws JSONException;
	
	/**
	 * 生成指定对象的json串，出错时返回空串
	 */
	public String toString()
	{
		try {
			return this.toJSONString();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public final static String KEY_NAME = "name";
	
	protected void setList(JSONObject jo,String strKey,List set)
	{
		if(set==null||set.isEmpty())return;
		try {
			jo.put(strKey, listToJSONArray(set));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 字符串数组转化为json
	 * @param jo json对象
	 * @param strKey 键
	 * @param set 字符串数组
	 */
	protected void setStringArray(JSONObject jo,String strKey,String[] set)
	{
		if(set==null||set.length==0)return;
		try {
			jo.put(strKey, stringsToJSONArray(set));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//判断后解析
	protected JSONObject getJSONObject(Object obj)
	{
		// A JSONObject is returned as it is; anything else is parsed from its toString text, and
		// text that isn't a JSON object gives null.
		if(obj==null)return null;
		if(obj instanceof JSONObject) {
			return (JSONObject)obj;
		}
		try {
			return new JSONObject(obj.toString());
		} catch (JSONException e) {
			return null;
		}
	}
	
	protected Object getObject(JSONObject jo,String strKey) {
		try {
			return jo.get(strKey);
		} catch (JSONException e) {
			return null;
		}
	}
	
	protected String getString(JSONObject jo,String strKey) {
		try {
			return jo.getString(strKey);
		} catch (JSONException e) {
			return null;
		}
	}
	
	protected int getInt(JSONObject jo,String strKey) {
		try {
			return jo.getInt(strKey);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	protected long getLong(JSONObject jo,String strKey) {
		try {
			return jo.getLong(strKey);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	protected double getDouble(JSONObject jo,String strKey) {
		try {
			return jo.getDouble(strKey);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	protected byte getByte(JSONObject jo,String strKey) {
		try {
			// The int is narrowed to a byte, so a stored 300 comes back as 44.
			return (byte)jo.getInt(strKey);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	protected boolean getBoolean(JSONObject jo,String strKey) {
		try {
			return jo.getBoolean(strKey);
		} catch (JSONException e) {
			return false;
		}
	}
	
	private JSONArray listToJSONArray(List<Object> set) {
		JSONArray arry = new JSONArray();
		for(Object o:set) {
			// Null entries are dropped, IJSONObject entries become nested objects, and anything
			// else becomes a string through Variant.toString.
			if(o==null)continue;
			if(o instanceof IJSONObject) {
				try {
					// Elements that fail to serialize are skipped and their stack trace is printed.
					arry.put(new JSONObject(((IJSONObject)o).toJSONString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				arry.put(Variant.toString(o));
			}
		}
		return arry;
	}
	
	private JSONArray stringsToJSONArray(String[] array) {
		JSONArray arry = new JSONArray();
		for(String o:array) {
			// Unlike the list writer, a null string keeps its slot as an empty string, so
			// positions line up with the source array.
			if(o==null)
			{
				arry.put("");
			}else {
				arry.put(o.toString());
			}
		}
		return arry;
	}
}
