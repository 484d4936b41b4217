/*
 * Static JSON helpers. Metadata objects are built by creating an empty instance and calling its
 * setParamsFromJson. Text is written to and read from streams as UTF-8, with a leading UTF-8 BOM
 * dropped on read. The JSONObject getters swallow JSONException and return null, 0 or false
 * instead. Lists, string arrays and Sequences convert to JSONArray, and IJSONObject elements are
 * serialized through toJsonString and parsed again so they nest as objects rather than strings.
 */
package com.quatafen.dm.query.utils;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.metadata.DataMaintenanceTable;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.IJSONObject;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json工具类
 *整合js、java的格式，通过这些类对json进行处理
 */
public class JsonUtils {
	//获取逻辑表参数对象
	public static LogicMetaData getLogicMetaDataFromJson(String json) throws JSONException {
		// A string failing StringUtils.isValidString yields null rather than an empty object, so
		// callers must null-check; parse errors from setParamsFromJson still propagate as
		// JSONException.
		if(!StringUtils.isValidString(json)){
			return null;
		}
		LogicMetaData lmd = new LogicMetaData();
		lmd.setParamsFromJson(json);
		return lmd;
	}
	
	//获取数据字典对象
	public static Dictionary getDictionaryFromJson(String json) throws JSONException {
		if(!StringUtils.isValidString(json)){
			return null;
		}
		Dictionary dct = new Dictionary();
		dct.setParamsFromJson(json);
		return dct;
	}
	
	//获取可见性对象
	public static Visibility getVisibilityFromJson(String json) throws JSONException {
		if(!StringUtils.isValidString(json)){
			return null;
		}
		Visibility vsb = new Visibility();
		vsb.setParamsFromJson(json);
		return vsb;
	}

	//获取数据维护表对象
	public static DataMaintenanceTable getDataMaintenanceTableFromJson(String json) throws JSONException {
		if(!StringUtils.isValidString(json)){
			return null;
		}
		DataMaintenanceTable table = new DataMaintenanceTable();
		table.setParamsFromJson(json);
		return table;
	}
	
	//将json写入流
	public static void writeJsonToStream(OutputStream os,String json) throws IOException {
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {
			// Closing the BufferedWriter in finally also closes the wrapped writer and the
			// caller's OutputStream, so the stream cannot be reused after this call; close errors
			// are ignored.
			ow = new OutputStreamWriter(os,"UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(json);
			bw.flush();
		}finally {
			try {
				if(bw != null)bw.close();
			}catch (IOException e) {}
			try {
				if(ow != null)ow.close();
			}catch (IOException e) {}
		}
	}
	
	//从流中读取json
	public static String readJsonFromStream(InputStream is) throws IOException {
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			byte[]BOM = new byte[3];
			// Up to three bytes are read; n can be less than 3 or -1, and unfilled slots stay zero
			// so a short stream never matches the BOM test.
			int n = is.read(BOM);
			String s;
			StringBuffer buf = new StringBuffer();
			// A matched BOM is simply discarded; otherwise the bytes already consumed are put back
			// in front of the stream so no data is lost.
			if (BOM[0] == (byte)0xEF &&BOM[1] == (byte)0xBB &&BOM[2] == (byte)0xBF) {
				//do nothing
			}else if (n > 0) {
				is = new SequenceInputStream(new ByteArrayInputStream(BOM,0,n), is);
			}
			isr = new InputStreamReader(is,"UTF-8");
			br = new BufferedReader(isr);
			// readLine strips terminators and lines are joined with no separator, so "{\"a\":\n1}"
			// becomes "{\"a\":1}"; newlines inside string values are lost too.
			while((s = br.readLine()) != null){
				buf.append(s);
			}
			return buf.toString();
		}finally {
			try {
				// As in writeJsonToStream, closing the reader closes the caller's InputStream.
				if(br != null)br.close();
			}catch (IOException e) {}
			try {
				if(isr != null)isr.close();
			}catch (IOException e) {}
		}
	}
	
	/**
	 * 设置集合对象到json中</br>
	 * 集合中对象可为基本类型、IJSONObject、object
	 * @param jo json
	 * @param key 集合对应json中key
	 * @param list 集合
	 */
	public static void setList(JSONObject jo,String key,List list) {
		if(list != null) {
			try {
				// A JSONException from put is ignored, leaving the key unset.
				jo.put(key, JsonUtils.toJSONArray(list));
			}catch (JSONException e) {
			}
		}
	}
	
	//设置字符串集合到json中
	public static void setStringArray(JSONObject jo,String key, String []strs) {
		if(strs != null) {
			try {
				jo.put(key, JsonUtils.toJSONArray(strs));
			}catch (JSONException e) {
			}
		}
	}
	
	//获取json对象(JSONObject)
	public static JSONObject getJSONObject(Object o) {
		if(o == null){
			return null;
		}
		if(o  instanceof JSONObject){
			return (JSONObject)o;
		}
		try {
			// Anything else is parsed from its toString, so the String "{\"a\":1}" gives an
			// object; text that does not parse gives null.
			return new JSONObject(o.toString());
		}catch (JSONException e) {}
		return null;
	}
	
	//获取对象
	public static Object getObject(JSONObject jo,String key) {
		try {
			// Missing keys and type mismatches both give the default value, so a stored 0, false
			// or null cannot be told apart from an absent key.
			return jo.get(key);
		}catch (JSONException e) {}
		return null;
	}
	
	//获取字符串
	public static String getString(JSONObject jo,String key) {
		try {
			return jo.getString(key);
		}catch (JSONException e) {}
		return null;
	}
	
	//获取整数
	public static int getInt(JSONObject jo,String key) {
		try {
			return jo.getInt(key);
		}catch (JSONException e) {}
		return 0;
	}
	
	//获取长整数
	public static long getLong(JSONObject jo,String key) {
		try {
			return jo.getLong(key);
		}catch (JSONException e) {}
		return 0;
	}
	
	//获取byte
	public static byte getByte(JSONObject jo,String key) {
		try {
			// The int is narrowed, so 300 comes back as 44 (300 - 256).
			return (byte)jo.getInt(key);
		}catch (JSONException e) {}
		return 0;
	}
	
	//获取boolean
	public static boolean getBoolean(JSONObject jo,String key) {
		try {
			return jo.getBoolean(key);
		}catch (JSONException e) {}
		return false;
	}
	
	//集合转JSONArray
	//集合中对象可为基本类型、IJSONObject、object
	public static JSONArray toJSONArray(List list) {
		if(list != null){
			JSONArray array = new JSONArray();
			for(Object o : list){
				if(o == null){
					// Null members become JSONObject.NULL so later elements keep their positions.
					array.put(JSONObject.NULL);
				}else if(o instanceof IJSONObject){
					try {
						// If the serialized text fails to parse, the element is skipped entirely
						// and later elements shift down by one index.
						array.put(new JSONObject(((IJSONObject)o).toJsonString()));
					}catch (Exception e) {}
				}else {
					array.put(o);
				}
			}
			return array;
		}
		return null;
	}
	
	public static JSONArray toJSONArray(String []strs) {
		if(strs != null){
			JSONArray array = new JSONArray();
			for(String o : strs){
				if(o == null){
					// Unlike the List version, null strings become "" rather than JSON null.
					array.put("");
				}else {
					array.put(o);
				}
			}
			return array;
		}
		return null;
	}
	
	public static JSONArray toJSONArray(Sequence seq) {
		if(seq != null){
			JSONArray array = new JSONArray();
			int len = seq.length();
			// Sequence positions are 1-based, hence 1..len.
			for(int i=1;i<=len;i++){
				Object o = seq.get(i);
				if(o == null){
					array.put(JSONObject.NULL);
				}else if(o instanceof IJSONObject){
					try {
						array.put(new JSONObject(((IJSONObject)o).toJsonString()));
					}catch (Exception e) {}
				}else {
					array.put(o);
				}
			}
			return array;
		}
		return null;
	}

}
