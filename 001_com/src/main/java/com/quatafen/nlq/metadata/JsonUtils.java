package com.quatafen.nlq.metadata;

import com.quatafen.common.IOUtils;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json公用函数
 */
public class JsonUtils {

	/**
	 * 从Json文件中读取逻辑元数据
	 * @param fileName String	配置文件路径
	 * @throws Exception
	 */
	public static LogicMetaData readLogicMetaData(String fileName) throws Exception {
		// 读Json文件
		FileObject fileObject = new FileObject(fileName, null, "s", null);
		// The stream is handed to readLogicMetaData, which closes it whether parsing succeeds or
		// fails.
		InputStream is = fileObject.getInputStream();
		return readLogicMetaData(is);
	}

	/**
	 * 从Json文件中读取逻辑元数据
	 * @param is InputStream 配置文件流
	 * @throws Exception
	 */
	public static LogicMetaData readLogicMetaData(InputStream is) throws Exception {
		// Reuses the caller's stream when it is already buffered, so no second buffer wraps it.
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			// 读Json文件
			String json = readJsonFromStream(bis);

			// 处理逻辑元数据
			return getLogicMetaDataFromJson(json);
		} finally {
			// Both the original stream and its buffered wrapper are closed; when they are the same
			// object it is closed twice.
			if (is != null) {
				is.close();
				is = null;
			}
			if (bis != null) {
				bis.close();
				bis = null;
			}
		}
	}
	
	/**
	 * 将逻辑元数据写入Json文件中
	 * @param filePath 配置文件
	 * @param lmd LogicMetaData 逻辑元数据
	 * @throws Exception
	 */
	public static void writeLogicMetaData(String filePath, LogicMetaData lmd) throws IOException, JSONException {
		String homePath = Env.getMainPath();//应用主目录
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);//文件的绝对路径
		}
		
		FileOutputStream fos = null;
		try{
			// A failure to open the file is rethrown as RQException with the original cause kept.
			fos = new FileOutputStream(new File(filePath));
		}catch (Exception e){
			throw new RQException(e.getMessage(), e);
		}
		// The stream opened here is closed inside the stream overload, not by this method.
		writeLogicMetaData(fos, lmd);
	}

	/**
	 * 将逻辑元数据写入Json文件中
	 * @param os OutputStream 配置文件流
	 * @param lmd LogicMetaData 逻辑元数据
	 * @throws Exception
	 */
	public static void writeLogicMetaData(OutputStream os, LogicMetaData lmd) throws IOException, JSONException {
		// Reuses the caller's stream when it is already buffered, so no second buffer wraps it.
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		try {
			// 处理逻辑元数据
			writeJsonToStream(bos, lmd.toJsonString());
		} finally {
			// Both the stream and its wrapper are closed, even when the write fails.
			if (os != null) {
				os.close();
				os = null;
			}
			if (bos != null) {
				bos.close();
				bos = null;
			}
		}
	}

	/**
	 * 从Json中得到逻辑元数据
	 * @param json String Json格式表达式
	 * @throws Exception
	 */
	public static LogicMetaData getLogicMetaDataFromJson(String json) throws JSONException {
		// 处理逻辑元数据
		if (!StringUtils.isValidString(json))
			return null;
		// An empty or invalid string returns null above, so a LogicMetaData is only built from
		// text that is present.
		LogicMetaData lmd = new LogicMetaData();
		lmd.setParamsFromJson(json);
		return lmd;
	}

	/**
	 * 将Json 写入到流
	 * @param os OutputStream 流
	 * @param json String Json格式表达式
	 * @throws Exception
	 */
	public static void writeJsonToStream(OutputStream os, String json) throws IOException {
		// 读Json文件
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {
			// JSON is always written as UTF-8 without a BOM, matching what readJsonFromStream
			// expects.
			ow = new OutputStreamWriter(os, "UTF-8");
			bw = new BufferedWriter(ow);

			bw.write(json);
			bw.flush();
		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown by write.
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
	 * 从流中读取 Json 串
	 * @param is InputStream 流
	 * @throws Exception
	 */
	public static String readJsonFromStream(InputStream is) throws IOException {
		// 读Json文件
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			//去掉“UTF-8 BOM”标识
			PushbackInputStream pis = new PushbackInputStream(is, 3);
			byte[] BOM = new byte[3];
			// Takes up to the first three bytes to test for a UTF-8 BOM; they are pushed back to be
			// read as text unless they match EF BB BF.
			int n = 0, r;
			while (n < 3 && (r = pis.read(BOM, n, 3 - n)) > 0) n += r;
			StringBuffer buf = new StringBuffer();
			// Pushed-back bytes are decoded together with the rest of the stream, so a multi-byte
			// character spanning them stays whole.
			if(n < 3 || BOM[0]!=(byte)0xef || BOM[1]!=(byte)0xbb || BOM[2]!=(byte)0xbf){
				if (n > 0) pis.unread(BOM, 0, n);
			}
			
			isr = new InputStreamReader(pis, "UTF-8");
			br = new BufferedReader(isr);
			String temp;
			// readLine drops line breaks, so lines are joined with nothing between them; a string
			// literal split across lines loses its newline.
			while ( (temp=br.readLine()) != null){
				buf.append(temp);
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

	/**
	 * 在一个JSON对象中，设置一个列表。
	 * @param jo
	 * @param key
	 * @param list
	 */
	public static void setList(JSONObject jo, String key, List list) {
		try {
			// A null list leaves the key unset rather than storing JSON null, and put errors are
			// ignored.
			if (list != null)
				jo.put(key, toJSONArray(list));
		} catch (JSONException je) {
		}
	}

	/**
	 * 在一个JSON对象中，设置一个字符串数组。
	 * @param jo
	 * @param key
	 * @param strs
	 */
	public static void setStringArray(JSONObject jo, String key, String[] strs) {
		try {
			// A null array leaves the key unset, and put errors are ignored.
			if (strs != null)
				jo.put(key, toJSONArray(strs));
		} catch (JSONException je) {
		}
	}

	/**
	 * 从一个对象中取得一个JSON对象。
	 * @param o
	 * @return
	 */
	public static JSONObject getJSONObject(Object o) {
		if (o == null) return null;
		// Anything that is not a JSONObject is parsed from its toString text; text that does not
		// parse gives null.
		if (o instanceof JSONObject) return (JSONObject)o;
		try {
			return new JSONObject(o.toString());
		} catch (JSONException je) {
			return null;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个对象。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static Object getObject(JSONObject jo, String key) {
		try {
			// A missing key gives null, so callers cannot tell it from a failed lookup.
			return jo.get(key);
		} catch (JSONException je) {
			return null;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个字符串。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static String getString(JSONObject jo, String key) {
		try {
			// A missing or non-string key gives null.
			return jo.getString(key);
		} catch (JSONException je) {
			return null;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个整数。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static int getInt(JSONObject jo, String key) {
		try {
			// A missing or non-numeric key gives 0, the same as a stored 0.
			return jo.getInt(key);
		} catch (JSONException je) {
			return 0;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个int64。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static long getLong(JSONObject jo, String key) {
		try {
			return jo.getLong(key);
		} catch (JSONException je) {
			return 0;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个byte。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static byte getByte(JSONObject jo, String key) {
		try {
			// The int is narrowed to byte, so 300 comes back as 44.
			return (byte)jo.getInt(key);
		} catch (JSONException je) {
			return 0;
		}
	}

	/**
	 * 从一个JSON对象中，根据关键字取得一个布尔量。
	 * @param jo
	 * @param key
	 * @return
	 */
	public static boolean getBoolean(JSONObject jo, String key) {
		try {
			// A missing or non-boolean key gives false.
			return jo.getBoolean(key);
		} catch (JSONException je) {
			return false;
		}
	}

	/**
	 * 将一个列表对象转化为JSON数组
	 * @param list
	 * @return
	 */
	public static JSONArray toJSONArray(List list) {
		if (list != null) {
			JSONArray array = new JSONArray();
			for (Object o : list) {
				if (o == null) {
					// A null entry becomes JSON null, so the array keeps the list's positions.
					array.put(JSONObject.NULL);
				} else if (o instanceof com.quatafen.nlq.lexicon.IJSONObject) {
					try {
						// Elements of this type are stored through their own JSON text; an element
						// whose text fails to parse is dropped, and later entries shift down.
						array.put(new JSONObject(((com.quatafen.nlq.lexicon.IJSONObject)o).toJSONString())); 
					} catch (Exception e) {
					}
				} else {
					array.put(o);
				}
			}
			return array;
		} else {
			return null;
		}
	}

	/**
	 * 将一个字符串数组转化为JSON数组
	 * @param strs
	 * @return
	 */
	public static JSONArray toJSONArray(String[] strs) {
		if (strs != null) {
			JSONArray array = new JSONArray();
			for (String o : strs) {
				if (o == null) {
					// A null string is written as an empty string, not JSON null.
					array.put("");
				} else {
					array.put(o);
				}
			}
			return array;
		} else {
			return null;
		}
	}

	/**
	 * 将一个序列对象转化为JSON数组
	 * @param seq
	 * @return
	 */
	public static JSONArray toJSONArray(Sequence seq) {
		if (seq != null) {
			JSONArray array = new JSONArray();
			int len = seq.length();
			// Sequence positions run from 1 to length, inclusive.
			for (int i = 1; i <= len; i++) {
				Object o = seq.get(i);
				if (o == null) {
					array.put(JSONObject.NULL);
				} else if (o instanceof com.quatafen.nlq.lexicon.IJSONObject) {
					try {
						array.put(new JSONObject(((com.quatafen.nlq.lexicon.IJSONObject)o).toJSONString())); 
					} catch (Exception e) {
					}
				} else {
					array.put(o);
				}
			}
			return array;
		} else {
			return null;
		}
	}

}
