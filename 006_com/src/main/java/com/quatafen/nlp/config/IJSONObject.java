/*
 * Base class for objects that dump themselves as JSON text. Subclasses implement toJSONString,
 * toString wraps it, and protected helpers read typed fields from a JSONObject with defaults
 * instead of exceptions. Other helpers write lists or string arrays as JSON arrays, serialising
 * nested IJSONObject values by calling their toJSONString and re-parsing the text.
 */
package com.quatafen.nlp.config;

import com.quatafen.util.Variant;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IJSONObject {
	public static final String KEY_NAME = "name";
	
	/**
	 *  以JSONObject格式输出本对象的内容
	 * @return JSONObject格式的字符串
	 * @throws JSONException
	 */
	public abstract String toJSONString() throws JSONException;
	
	/**
	 *  调用toJSONString()返回转储内容，出错时返回空串
	 */
	public String toString() {
		try {
			return toJSONString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Leaves the key absent when the list is null or empty, so readers see no key rather than an
	 * empty array.
	 */
	protected void setList(JSONObject  jo, String key, List list) {
		if (list == null || list.isEmpty()) return;
		try {
			jo.put(key, toJSONArray(list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void setStringArray(JSONObject jo, String key, String[] strs) {
		if (strs == null || strs.length == 0) return;
		try {
			jo.put(key, toJSONArray(strs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Accepts either a JSONObject or anything whose toString is JSON text; returns null on null
	 * input or on text that does not parse.
	 */
	protected JSONObject getJSONObject(Object value) {
		if (value == null) return null;
		if (value instanceof JSONObject) {
			return (JSONObject) value;
		} else {
			try {
				return new JSONObject(value.toString());
			} catch (JSONException e) {
				return null;
			}
		}
	}
	
	protected Object getObject(JSONObject jo, String key) {
		try {
			return jo.get(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	protected String getString(JSONObject jo, String key) {
		try {
			return jo.getString(key);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * A missing or non-numeric key yields 0, as the other getters yield 0, false or null, so a
	 * stored zero cannot be told apart from an absent key.
	 */
	protected int getInt(JSONObject jo, String key) {
		try {
			return jo.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	protected long getLong(JSONObject jo, String key) {
		try {
			return jo.getLong(key);
		} catch (JSONException e) {
			return 0L;
		}
	}
	
	protected double getDouble(JSONObject jo, String key) {
		try {
			return jo.getDouble(key);
		} catch (JSONException e) {
			return 0;
		}
	}
	
	/**
	 * Reads an int and narrows it, so values outside -128..127 wrap; for example, 300 becomes 44.
	 */
	protected byte getByte(JSONObject jo, String key) {
		try {
			return (byte)jo.getInt(key);
		} catch (JSONException e) {
			return 0;
		}
	}

	protected boolean getBoolean(JSONObject jo, String key) {
		try {
			return jo.getBoolean(key);
		} catch (JSONException e) {
			return false;
		}
	}
	
	/**
	 * Null elements are dropped, elements whose dump throws are skipped without notice, and other
	 * values are stored as text via Variant.toString.
	 */
	private JSONArray toJSONArray(List<Object> list) {
		JSONArray array = new JSONArray();
		for (Object value : list) {
			if (value == null) continue;
			if (value instanceof IJSONObject) {
				try {
					array.put(new JSONObject(((IJSONObject)value).toJSONString()));
				} catch (Exception e) {
					// ignore
				}
			} else {
				array.put(Variant.toString(value));
			}
		}
		return array;
	}
	
	/**
	 * Unlike the list version, null entries keep their slot as empty strings, so indexes stay
	 * aligned.
	 */
	private JSONArray toJSONArray(String[] strs) {
		JSONArray array = new JSONArray();
		for (Object value : strs) {
			if (value == null) {
				array.put("");
			} else {
				array.put(value.toString());
			}
		}
		return array;
	}
	
	public static String toJSONString(List list) {
		JSONArray array = new JSONArray();
		for (Object value : list) {
			if (value == null) continue;
			if (value instanceof IJSONObject) {
				try {
					array.put(new JSONObject(((IJSONObject)value).toJSONString()));
				} catch (Exception e) {
					// ignore
				}
			} else {
				array.put(Variant.toString(value));
			}
		}
		return array.toString();	
	}
}
