/*
 * Turns subclass instances into org.json objects and back by reflection. getJson writes the class
 * name, then getClassJson walks the class chain upward and writes the inherited fields before each
 * class's own. setJson runs setProperties over the same chain and then calls afterInit. Both
 * directions skip static, transient and final fields, and they pick the conversion from the
 * field's declared type name. Nested objects are rebuilt through IdeJsonUtil.parseObject. The
 * static helpers compare strings and string lists, and treat two strings that
 * StringUtils.isValidString rejects as equal.
 */
package com.quatafen.ide;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.common.Types;
import com.quatafen.util.Variant;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are serialized by reflection, walking from the topmost subclass of IdeJsonObject down to
 * the concrete class; the concrete class name is stored under "class" so IdeJsonUtil.parseObject can
 * recreate it.
 */
public abstract class IdeJsonObject {
	/**
	 * Hook that setJson calls once every field has been filled. It does nothing by default and is
	 * package-private, so only subclasses in this package can override it.
	 */
	void afterInit(){}
	public String getJsonString() {
		return getJson().toString();
	}
	
	/**
	 * Any failure, such as a JSONException or an IllegalAccessException from a field read, reaches
	 * the caller wrapped in a RuntimeException.
	 */
	public JSONObject getJson(){
		JSONObject jo = new JSONObject();
		Class<?> cls = this.getClass();
		try {
			jo.put("class", cls.getName());		
			getClassJson(cls,jo);			
			return jo;
		} catch (Exception x) {
			throw new RuntimeException(x.getMessage(), x);
		}
	}
	
	/**
	 * Copies the list into an array so that lists and arrays go through the same item conversion.
	 */
	private JSONArray getJSONArray(List<?> list){
		Object[] oo=new Object[list.size()];
		for (int i = 0; i < list.size(); i++) {
			oo[i] = list.get(i);
		}
		return getJSONArray(oo);
	}
	
	/**
	 * A null array gives an empty JSONArray, and a null item adds a null entry. Nested arrays and
	 * lists recurse, and an IdeJsonObject item brings its own "class" key.
	 */
	private JSONArray getJSONArray(Object[] list){
		JSONArray array = new JSONArray();
		if (list == null) {
			return array;
		}
		for(Object item:list){
			if (item == null){
				array.put((Object)null);
				continue;
			}
			if (item instanceof IdeJsonObject) {
				IdeJsonObject args = (IdeJsonObject) item;
				array.put(args.getJson());
			} else if (item instanceof Object[]){
				JSONArray subArr = getJSONArray((Object[])item); 
				array.put(subArr);
			} else if (item instanceof List){
				JSONArray subArr = getJSONArray((List)item); 
				array.put(subArr);
			} else {
				array.put(item);
			}
		}
		return array;
	}
	
	/**
	 * Recursion stops at the first class whose name ends with "IdeJsonObject". The superclass call
	 * comes before this class's fields, so inherited fields are written first.
	 */
	public void getClassJson(Class<?> clazz,JSONObject jo){
		if (clazz.getName().endsWith("IdeJsonObject")) return;
		getClassJson(clazz.getSuperclass(),jo);
		try {					
			Field[] fields = clazz.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field f = fields[i];
				if (Modifier.isStatic(f.getModifiers()))	continue;
				if (Modifier.isTransient(f.getModifiers())) continue;
				if (Modifier.isFinal(f.getModifiers()))  continue;				
				
				f.setAccessible(true);
				String name = f.getName();
				Class<?> classType = f.getType();				
				// Of the primitive arrays only byte[] is written; any other primitive array leaves
				// no key, and so does a null array.
				if (classType.isArray()){
					//数组
					Object arrData = f.get(this);
					if (arrData!=null){
						if (arrData instanceof Object[]){
							Object[] al = (Object[] ) arrData;
							JSONArray array = getJSONArray(al);
							jo.put(name, array);
						} else {
							if (arrData instanceof byte[]) {
								byte[] al = (byte[]) arrData;
								JSONArray array = new JSONArray();
								for (int n = 0; n < al.length; n++) {
									// Each byte goes out as its signed value, in the range -128 to
									// 127.
									array.put(al[n]);
								}
								jo.put(name, array);
							}
						}
					}
				} else {
					// Types are matched by the end of the lower-cased class name, so both "int"
					// and "java.lang.Integer" hit the int branch; the order of the checks decides
					// which branch wins. Values are read with f.get, which boxes a primitive and
					// takes a wrapper as it is (a null wrapper leaves the key out); a primitive
					// float is written as its double value.
					String className = classType.getName().toLowerCase();
					if (className.endsWith("boolean")) {
						//布尔
						jo.put(name, f.get(this));
					} else if (className.endsWith("byte")) {
						//byte
						jo.put(name, f.get(this));
					} else if (className.endsWith("int") || className.endsWith("integer")) {
						//int
						jo.put(name, f.get(this));		
					} else if (className.endsWith("short")) {
						//short
						jo.put(name, f.get(this));
					} else if (className.endsWith("long")) {
						//long
						jo.put(name, f.get(this));
					} else if (className.endsWith("float")) {
						//float
						jo.put(name, classType.isPrimitive() ? f.getDouble(this) : f.get(this));
					} else if (className.endsWith("double")) {
						//double
						jo.put(name, f.get(this));
					} else if (className.endsWith("string")) {
						//String
						jo.put(name, f.get(this));
					} else if (className.endsWith("char")) {
						//char
						jo.put(name, f.getChar(this));
					} else if (className.endsWith("list")) {
						//List
						List<?> al = (List<?>)f.get(this);
						// A null list leaves the key out instead of writing an empty array.
						if (al!=null){
							JSONArray array = getJSONArray(al);
							jo.put(name, array);
						}
					} else if ( isIJSONObjectSubClass(f.getType()) ||
								className.endsWith("ibytemap")||
									className.endsWith("object")) {
						// An IdeJsonObject value is nested as its own JSON with a "class" key, and
						// any other value is handed to JSONObject.put as it is.
						Object obj = f.get(this);
						if (obj != null ) {
							if (obj instanceof IdeJsonObject){
								IdeJsonObject ijo = (IdeJsonObject)obj;
								jo.put(name, ijo.getJson());
							} else {
								jo.put(name, obj);
							}
						}							
					} else if(className.endsWith("hashmap")){
						// String values pass through Escape.removeEscAndQuote and List values
						// become JSONArrays. Other values are stored unchanged.
						HashMap<String,Object> m = null;
						if(className.endsWith("hashmap")){
							//map
							m = (HashMap<String,Object>)f.get(this);
						}
						if(m!=null){
							JSONObject subObj = new JSONObject();
							Iterator<String> it = m.keySet().iterator();
							while(it.hasNext()){
								String key = it.next();
								Object value = m.get(key);
								if(value instanceof String){
									String txt =(String) value;
									value = Escape.removeEscAndQuote(txt);
								} else if (value instanceof List){
									value = getJSONArray((List)value);
								}
								subObj.put(key, value);
							}
							jo.put(name, subObj);
						}
					} else {					
						// A non-null field of any other type only prints its class name to
						// standard output and is not written.
						Object obj = f.get(this);
						if (obj == null) {
							continue;
						}
						System.out.println("Unknown class："+obj.getClass().getName());
					}
				}				
			}
		} catch (Exception x) {
			throw new RuntimeException(x.getMessage(), x);
		}
	}
	
	/**
	 * Each field is looked up under its own name. A missing key makes get throw a JSONException,
	 * which is caught below, so the field keeps the value it already had.
	 */
	private void setProperties(Class<?> clazz,IdeJsonObject jsonObject,JSONObject jsonProperties) {
		if (clazz.getName().endsWith("IdeJsonObject")) return;
		setProperties(clazz.getSuperclass(), jsonObject, jsonProperties);
		Field[] fields = clazz.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (Modifier.isStatic(f.getModifiers()))	continue;
			if (Modifier.isTransient(f.getModifiers())) continue;
			if (Modifier.isFinal(f.getModifiers()))   continue;

			f.setAccessible(true);
			String name = f.getName();
			Class<?> classType = f.getType();
			try {
				
				Object pValue = jsonProperties.get(name);
				//属性为空时，pValue是JSONObject.Null这个类的对象，
				//如果不加以甄别，向对象中set值时，会发生强制类型转换错误。
				if(pValue.getClass().getName().equals("org.json.JSONObject$Null")) continue;
				
				String className = classType.getName().toLowerCase();
				if (classType.isArray()){
					JSONArray jsonArr = jsonProperties.getJSONArray(name);
					Object[] value = new Object[jsonArr.length()];
					// The item type names the data type, e.g. "byte" for byte[]; numbers and
					// booleans are read as their text, a JSON null as null.
					byte dataType = getDataType(classType.getComponentType().getName().toLowerCase());
					for (int n = 0; n < jsonArr.length(); n++) {
						String str = dataType == Types.DT_STRING ? jsonArr.getString(n) : jsonArr.optString(n, null);
						value[n] = Types.getProperData(dataType, str);
					}
					// The array is built fresh from the JSON and replaces the field's old array.
					f.set(jsonObject, getProperArray(dataType, value, classType.getComponentType()));
				} else {
					if (className.endsWith("boolean")) {
						//布尔
						f.set(jsonObject, new Boolean(jsonProperties.getBoolean(name)));
					} else if (className.endsWith("byte")) {
						//byte
						f.set(jsonObject, new Byte((byte)jsonProperties.getInt(name)));
					} else if (className.endsWith("int") || className.endsWith("integer")) {
						//int
						f.set(jsonObject, new Integer(jsonProperties.getInt(name)));		
					} else if (className.endsWith("short")) {
						//short
						f.set(jsonObject, new Short((short)jsonProperties.getInt(name)));		
					} else if (className.endsWith("long")) {
						//long
						f.set(jsonObject, new Long(jsonProperties.getLong(name)));		
					} else if (className.endsWith("float")) {
						//float
						f.set(jsonObject, new Float(jsonProperties.getDouble(name)));		
					} else if (className.endsWith("double")) {
						//double
						f.set(jsonObject, new Double(jsonProperties.getDouble(name)));		
					} else if (className.endsWith("string")) {
						//String
						f.set(jsonObject, pValue);		
					} else if (className.endsWith("char")) {
						//char
						f.set(jsonObject, (char)jsonProperties.getInt(name));		
					} else if (className.endsWith("list")){
						//List
						JSONArray array = jsonProperties.getJSONArray(name);
						// Each item is rebuilt by its JSON kind. Objects go through parseObject,
						// nested arrays become lists of strings via Variant.toString, and numbers
						// are narrowed to the declared element type.
						ArrayList<Object> al = new ArrayList<Object>();
						for(int n=0;n<array.length();n++){
							Object itemObj = array.get(n);
							if (itemObj instanceof JSONObject){
								JSONObject jsonObj = (JSONObject)itemObj;
								IdeJsonObject ijo = IdeJsonUtil.parseObject(jsonObj);
								al.add(ijo);	
							} else if (itemObj instanceof JSONArray) {
								JSONArray subArray = (JSONArray)itemObj;
								ArrayList<String> subList = new ArrayList<String>();
								for (int k=0;k<subArray.length();k++){
									Object subItem = subArray.get(k);
									subList.add(Variant.toString(subItem));
								}
								al.add(subList);
							} else if (itemObj instanceof String){
								String str = (String)itemObj;
								// A string that parses as an IdeJsonObject is restored as that
								// object; any other string is kept as text.
								try{
									JSONObject jsonObj = new JSONObject(str);
									IdeJsonObject ijo = IdeJsonUtil.parseObject(jsonObj);
									al.add(ijo);	
								} catch (Exception x){
									al.add(str);
								}
							} else if (itemObj instanceof Number){
								// The generic type prints like "java.util.List<java.lang.Short>",
								// so the element name sits after position 0. A 7 in a List<Short>
								// is added as Short 7. Integer lists fall to the last branch and
								// keep the number that org.json returned.
								Type genericType = f.getGenericType();
								String genericDesc = genericType.toString();
								if (genericDesc.indexOf("java.lang.Byte")>0){
									al.add(new Byte(((Number)itemObj).byteValue()));
								} else if (genericDesc.indexOf("java.lang.Short")>0){
									al.add(new Short(((Number)itemObj).shortValue()));
								} else if (genericDesc.indexOf("java.lang.Long")>0){
									al.add(new Long(((Number)itemObj).longValue()));
								} else if (genericDesc.indexOf("java.lang.Float")>0){
									al.add(new Float(((Number)itemObj).floatValue()));
								} else if (genericDesc.indexOf("java.lang.Double")>0){
									al.add(new Double(((Number)itemObj).doubleValue()));
								} else {
									al.add(itemObj);
								}
							}
							else {
								//List中的JSONObject.Null对象以null加入
								String tmpClazz=itemObj.getClass().getName();
								if(tmpClazz.equals("org.json.JSONObject$Null")) itemObj=null;
								al.add(itemObj);
							}
						}
						f.set(jsonObject, al);
					} else if ( isIJSONObjectSubClass(f.getType())  ||
								className.endsWith("ibytemap")||
								className.endsWith("object")){
						// The value must be a JSON object or a string holding one. Any other kind
						// fails the String cast with a ClassCastException, which is rethrown.
						JSONObject jsonObj;
						if (pValue instanceof JSONObject){
							jsonObj = (JSONObject)pValue;
						} else {
							String json = (String)pValue;
							jsonObj = new JSONObject(json);
						}
						IdeJsonObject ijo = IdeJsonUtil.parseObject(jsonObj);
						f.set(jsonObject, ijo);	
					} else if (className.endsWith("hashmap")) {
						// Every key must map to an array of JSON objects, each rebuilt by
						// parseObject. Any other value makes getJSONArray throw a JSONException,
						// and the field stays unset.
						JSONObject jsonObj = jsonProperties.getJSONObject(name);
						HashMap<String,List<IdeJsonObject>> map = new HashMap<String,List<IdeJsonObject>>();
						Iterator<String> keys = jsonObj.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							JSONArray val = jsonObj.getJSONArray(key);
							ArrayList<IdeJsonObject> ijsons = new ArrayList<IdeJsonObject>();
							for (int n = 0; n < val.length(); n++) {
								JSONObject tmp = val.getJSONObject(n);
								IdeJsonObject ijson = IdeJsonUtil.parseObject(tmp);
								ijsons.add(ijson);
							}
							map.put(key, ijsons);
						}
						f.set(jsonObject, map);
					}
				}
			} catch (NoSuchFieldException e) {
				//Field Not Found!
			} catch (JSONException e){
			} catch (RuntimeException rqe){ 
				throw rqe;
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * String data gets a plain String[] copy. Other types get an array of the field's own item
	 * type, and Array.set unboxes into primitive arrays. A null item in a primitive array makes
	 * Array.set throw IllegalArgumentException.
	 */
	private Object getProperArray(byte type,Object[] value,Class<?> itemType){
		switch(type){
			case Types.DT_STRING:
				String[] strArr = new String[value.length];
				for(int i=0;i<value.length;i++){
					strArr[i]=(String)value[i];
				}
				return strArr;
		}
		// An array of the field's item type; bytes are read as int and narrowed here.
		Object arr = Array.newInstance(itemType, value.length);
		for(int i=0;i<value.length;i++){
			boolean isByte = value[i] != null && (itemType == byte.class || itemType == Byte.class);
			Array.set(arr, i, isByte ? Byte.valueOf(((Number)value[i]).byteValue()) : value[i]);
		}
		return arr;
	}
	
	/**
	 * Byte shares DT_INT with int. Any name matching none of the endings, char and class names
	 * included, falls back to DT_STRING.
	 */
	private byte getDataType(String className){
		if (className.endsWith("boolean")) {
			return Types.DT_BOOLEAN;
		} else if (className.endsWith("byte")) {
			//byte
			return Types.DT_INT;
		} else if (className.endsWith("int") || className.endsWith("integer")) {
			//int
			return Types.DT_INT;		
		} else if (className.endsWith("short")) {
			//short
			return Types.DT_SHORT;		
		} else if (className.endsWith("long")) {
			//long
			return Types.DT_LONG;		
		} else if (className.endsWith("float")) {
			//float
			return Types.DT_FLOAT;		
		} else if (className.endsWith("double")) {
			//double
			return Types.DT_DOUBLE;		
		} 
		//String
		return Types.DT_STRING;	
	}	

	@Override
	public String toString(){
		try {
			return getJson().toString();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Fields are set first and afterInit runs last, so the hook sees the filled object.
	 */
	public void setJson(JSONObject jsonProperties) {
		setProperties(this.getClass(), this, jsonProperties);
		afterInit();
	}
	
	/**
	 * Text that is not a JSON object makes the JSONObject constructor throw a JSONException before
	 * any field changes.
	 */
	public void loadProperties(String json) throws JSONException {
		setJson(new JSONObject(json));
	}
	 
	 /**
	  * Matches by simple name, so a class counts if any class in its superclass chain is named
	  * IdeJsonObject.
	  */
	 private boolean isIJSONObjectSubClass(Class <?> c) {
		 if (c == null) return false;
		 String cName = c.getSimpleName();
		 if (cName.equals("IdeJsonObject")) return true;
		 return isIJSONObjectSubClass(c.getSuperclass());
	 }
	 
	// 判断第pos位的value是否为1
	protected boolean getBitByPos(long value, byte pos) {
		// The shift uses a long, so positions 0 to 63 work. Java masks the shift count to six
		// bits, so 64 acts as 0 and -1 as 63. For example, value 5 with pos 2 gives true.
		if ((value & (1L << pos)) != 0)
			return true;
		else
			return false;
	}

	 
	public static boolean isStringEqual(String str1,String str2){
		// Two strings that StringUtils.isValidString both reject count as equal. If only one is
		// rejected, the null test or equals below decides.
		boolean is1Invalid = !StringUtils.isValidString(str1);
		boolean is2Invalid = !StringUtils.isValidString(str2); 
		if(is1Invalid&&is2Invalid) return true;
		if (str1 == null){
			if (str2 == null){
				return true;
			} else {
				return false;
			}
		} else {
			return str1.equals(str2);
		}
	}
	
	/**
	 * Two null lists are equal and a null list never equals a non-null one. Otherwise the sizes
	 * must match and each pair at the same index must pass isStringEqual.
	 */
	public static boolean isStrListEqual(List<String> lst1,List<String> lst2){
		if (lst1 == null){
			if (lst2 == null){
				return true;
			} else {
				return false;
			}
		} else {
			if (lst2 == null){
				return false;
			}
		}
		
		if (lst1.size() != lst2.size()){
			return false;
		}
		
		int size = lst1.size();
		for (int i = 0;i<size;i++){
			String str1 = lst1.get(i);
			String str2 = lst2.get(i);
			if (!isStringEqual(str1,str2)){
				return false;
			}
		}
		return true;
	}
}
