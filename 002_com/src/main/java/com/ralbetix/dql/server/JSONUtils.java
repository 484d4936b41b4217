/*
 * Converts between JSON text and objects that implement IJSONObject, and adds helpers for
 * comma-joined lists, lenient value reads and reflective field lookup. Reading drops an optional
 * UTF-8 byte order mark and parses the text. It then builds an instance of the class named in the
 * "class" key and hands it the parsed JSONObject. Writing serializes getJson as UTF-8 and closes
 * the stream.
 */
package com.ralbetix.dql.server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * JSON读写工具类
 * 
 *
 */
public class JSONUtils {

	/**
	 * 将字符串List转换为字符串，各元素之间用,号分隔，转换后的字符串仍然可以转换成一个List
	 * 
	 * @param list
	 * @return
	 */
	public static String list2String(List<String> list) {
		// Joins without escaping, so ["a","b"] gives "a,b", an empty list gives "", and an element
		// that contains a comma splits in two when read back.
		if (list == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				buf.append(",");
			}
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	/**
	 * 把listStr转换成List
	 * 
	 * @param listStr
	 * @return
	 */
	public static List<String> string2List(String listStr) {
		if (listStr == null || listStr.trim().length() == 0) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		// StringTokenizer skips empty tokens, so "a,,b" gives [a, b] and ",," gives no tokens and
		// therefore null. Spaces are kept, so " a" stays " a".
		StringTokenizer st = new StringTokenizer(listStr, ",");
		while (st.hasMoreTokens()) {
			list.add(st.nextToken());
		}
		if (list.isEmpty()) {
			return null;
		} else {
			return list;
		}
	}

	/**
	 * 转换IJSONObject字符流对象
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static IJSONObject readObject(InputStream is) throws Exception {
		String json = readJson(is);
		return parseObject(json);
	}

	/**
	 * 转换IJSONObject字符串对象
	 * 
	 * @param jsonStr
	 * @return
	 * @throws Exception
	 */
	public static IJSONObject parseObject(String jsonStr) throws Exception {
		return parseObject(new JSONObject(jsonStr));
	}

	/**
	 * 转换IJSONObject Object
	 * 
	 * @param jsonObj
	 * @return
	 * @throws Exception
	 */
	public static IJSONObject parseObject(JSONObject jsonObj) throws Exception {
		String className = null;
		try {
			// A missing or non-string "class" key is swallowed here and reported as an unknown
			// format just below.
			className = jsonObj.getString("class");
		} catch (Exception x) {
		}
		if (className == null) {
			throw new Exception("Unknown json format!");
		}
		// The named class needs a public no-argument constructor and must implement IJSONObject,
		// otherwise an exception is thrown.
		Class c = Class.forName(className);
		Object o = c.newInstance();
		if (o instanceof IJSONObject) {
			IJSONObject jsonO = (IJSONObject) o;
			jsonO.setJson(jsonObj);
			return jsonO;
		} else {
			throw new Exception(className
					+ " is not a sub class of IJSONObject.");
		}
	}

	/**
	 * 输出IJSONObject对象
	 * 
	 * @param os
	 * @param obj
	 * @throws Exception
	 */
	public static void writeObject(OutputStream os, IJSONObject obj)
			throws Exception {
		String json = obj.getJson().toString();
		writeJson(os, json);
	}

	/**
	 * 以UTF-8写出json串，写完后关闭输出流
	 */
	static void writeJson(OutputStream os, String json) throws IOException {
		// Closing the writers also closes os, so the caller cannot write to it after this returns.
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {
			ow = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(json);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
			if (ow != null) {
				try {
					ow.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 转换为json格式String
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String readJson(InputStream is) throws IOException {
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			byte[] BOM = new byte[3];
			// Up to three bytes are read to look for a UTF-8 BOM (EF BB BF). When there is none,
			// the bytes read are put back in front of the stream so no content is lost. An empty
			// stream gives "".
			int len = is.read(BOM);
			StringBuffer buf = new StringBuffer();
			if ((BOM[0] == (byte) 0xEF) && (BOM[1] == (byte) 0xBB)
					&& (BOM[2] == (byte) 0xBF)) {
				System.err.println("BOM encountered.");
			} else if (len > 0) {
				is = new SequenceInputStream(new ByteArrayInputStream(BOM, 0, len), is);
			}
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			String s;
			// readLine drops the line breaks, so lines are joined directly; a break that sat
			// inside a JSON string value is lost.
			while ((s = br.readLine()) != null) {
				buf.append(s);
			}
			return buf.toString();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
			if (isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String getString(JSONObject obj, String key) {
		try {
			return obj.getString(key);
		} catch (Exception x) {
			return null;
		}
	}

	/**
	 * Any failure, whether a missing key or a non-numeric value, returns 0 rather than null, so a
	 * missing key looks the same as zero.
	 */
	public static Integer getInteger(JSONObject obj,String key) {
		try {
			return new Integer(obj.getInt(key));
		} catch (Exception x) {
			return new Integer(0);
		}
	}

	/**
	 * Returns an accessible Field, or throws RuntimeException if none is found. The search runs
	 * from the topmost superclass below the IJSONObject-named class down to obj's own class, so a
	 * parent's field wins over a subclass field with the same name.
	 */
	public static  java.lang.reflect.Field getField(Object obj, String fieldName) {
		Class clazz = obj.getClass();
		java.lang.reflect.Field f = null;
		f = findField(clazz, fieldName, obj);
		if (f == null) {
			throw new RuntimeException("Field " + fieldName
					+ " is not exist.");
		}
		return f;
	}

	/**
	 * 先在父类中查找字段，找到IJSONObject为止，找不到返回null
	 */
	private static java.lang.reflect.Field findField(Class clazz, String field, Object obj) {
		// The climb stops at a class whose name ends with IJSONObject; that class's own fields are
		// never searched.
		if (clazz.getName().endsWith("IJSONObject")) {
			return null;
		}
		java.lang.reflect.Field f; 
		f = findField(clazz.getSuperclass(), field, obj);
		if (f != null) {
			return f;
		}
		try {
			f = clazz.getDeclaredField(field);
			f.setAccessible(true);
			return f;
		} catch (Exception x) {
			return null;
		}
	}

}
