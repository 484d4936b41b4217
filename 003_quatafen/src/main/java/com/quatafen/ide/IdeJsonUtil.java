/*
 * Converts between comma-joined text and string lists, moves JSON text over UTF-8 streams, and
 * turns JSON whose "class" key names an IdeJsonObject subclass back into an instance of that
 * class. readObject reads the whole stream through readJson and hands the text to parseObject,
 * while writeObject writes the object's getJson() text through writeJson. getField finds a
 * declared field by walking up the class chain toward IdeJsonObject.
 */
package com.quatafen.ide;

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

public class IdeJsonUtil {
	 
	 //list被转变成String时，使用逗号分隔。
	 public static String list2String(List<String> list){
		// A null list gives null and an empty list gives "", so ["a","b"] becomes "a,b".
		if (list == null) return null;
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<list.size();i++){
			if (i!=0) buf.append(",");
			buf.append(list.get(i));
		}
		return buf.toString();
	 }
	 
	 //String转变成List时，使用逗号分隔。
	 public static List<String> string2List(String listStr){
		 // Null or blank text gives null rather than an empty list.
		 if (listStr == null || listStr.trim().length()==0){
			 return null;
		 }
		 List<String> list = new ArrayList<String>();
		 // StringTokenizer drops empty tokens and does not trim, so "a,,b" gives [a, b], "a, b"
		 // gives "a" and " b", and "," gives no tokens and so null.
		 StringTokenizer st = new StringTokenizer(listStr, ",");
		 while (st.hasMoreTokens()) list.add(st.nextToken());
		 if (list.isEmpty()) return null;
		 return list;
	 }
	 
	 public static IdeJsonObject readObject(InputStream is) throws Exception{
		String json = readJson(is);
		return parseObject(json);
	 }
	 
	 public static IdeJsonObject parseObject(String jsonStr) throws Exception{
		return parseObject(new JSONObject(jsonStr));
	 }
		
	 public static IdeJsonObject parseObject(JSONObject jsonObj) throws Exception{
		String className = null;
		try{
			// org.json throws when the key is missing, and that throw is turned into the "Unknown
			// json format" exception below.
			className = jsonObj.getString("class");
		} catch (Exception e){}
		if (className == null) throw new Exception("Unknown json format!");
		 
		// The named class must be loadable here, extend IdeJsonObject and have a no-arg constructor.
		// initialize=false defers static initialization until newInstance.
		Class<?>c = Class.forName(className, false, IdeJsonUtil.class.getClassLoader());
		if (!IdeJsonObject.class.isAssignableFrom(c)) throw new Exception(className + " is not a sub class of IdeJsonObject.");
		Object o = c.newInstance();
		IdeJsonObject jsonO = (IdeJsonObject)o;
		jsonO.setJson(jsonObj);
		 
		return jsonO;
	 }
	 
	 public static void writeObject(OutputStream os,IdeJsonObject obj) throws Exception{
		 String json = obj.getJson().toString();
		 writeJson(os,json);
	}
	
	static void writeJson(OutputStream os,String json) throws IOException{
		 OutputStreamWriter ow = null;
		 BufferedWriter bw = null;
		try {
			ow = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(json);
		 } finally {
			 // Closing the BufferedWriter flushes the text and closes ow and the caller's os as
			 // well, so the stream cannot be written again afterwards; failures on close are
			 // ignored.
			 if (bw != null)
				 try {
					bw.close();
				 } catch (IOException e) {
				 }
			 if (ow != null)
				 try {
					 ow.close();
				 } catch (IOException e) {}
		 }
	}
	
	public static String readJson(InputStream is) throws IOException {
		 InputStreamReader isr = null;
		 BufferedReader br = null;
		try{
			//去掉BOM
			byte[] BOM = new byte[3];
			int n = is.read(BOM);
			StringBuffer buf = new StringBuffer();
			// These are the signed values of the UTF-8 byte order mark EF BB BF. When they match,
			// they are dropped; otherwise the n bytes already read are put back in front of the
			// stream, so a short or BOM-less stream loses nothing.
			if(BOM[0]==-17 && BOM[1]==-69 && BOM[2]==-65){
				System.err.println("BOM encountered.");
			} else if (n > 0) {
				is = new SequenceInputStream(new ByteArrayInputStream(BOM, 0, n), is);
			}
			
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);
			// readLine strips line ends and the lines are joined with nothing between them, so
			// newlines inside the JSON text are lost.
			for( String s ; ( s = br.readLine() ) != null ; ){
				buf.append( s );
			}
			return buf.toString();
		 } finally {
			 // Closing br also closes the caller's input stream.
			 if (br != null)
				 try {
					 br.close();
				 } catch (IOException e) {
				 }
			 if (isr != null)
				 try {
					 isr.close();
				 } catch (IOException e) {}
		 }
	 }
	
	 public static String getString(JSONObject obj,String key){
		try{
			// A missing key or a failed read gives null instead of an exception.
			return obj.getString(key);
		} catch (Exception e){
			return null;
		}
	 }

	 public static Integer getInteger(JSONObject obj,String key){
		try{
			// A missing or non-numeric value gives 0, so a stored 0 looks the same as an absent
			// key.
			return new Integer(obj.getInt(key));
		} catch (Exception e){
			return new Integer(0);
		}
	 }	 
		
	public static Field getField(Object obj,String fieldName){
		Class<?> clazz = obj.getClass();
		Field f = getClassField(clazz,fieldName,obj);
		if (f==null){
			throw new RuntimeException("Field "+fieldName+" is not exist.");
		}
		return f;
	}
		
	/**
	 * Superclasses are searched first, so a superclass field hides a same-named subclass field;
	 * the search stops before IdeJsonObject.
	 */
	private static Field getClassField(Class<?> clazz,String field,Object obj){
		// The match is by name suffix only, so any class whose name ends this way stops the
		// search.
		if (clazz.getName().endsWith("IdeJsonObject")) return null;
			
		Field f = getClassField(clazz.getSuperclass(), field, obj);
		if (f!=null) return f;			
		try {
			f = clazz.getDeclaredField(field);
			// Makes private fields readable and writable by callers.
			f.setAccessible(true);
			return f;
		} catch (Exception x) {
			return null;
		}
	}
}
