/*
 * Reads and writes five kinds of search metadata as JSON: logic metadata, dictionaries, visibility
 * settings, lexicon configuration and data maintenance tables. Each kind has a read pair and a
 * write pair that follow one path. The file variant opens a stream and hands it to the stream
 * variant, which adds a buffer if needed and converts between text and objects. Write-to-file
 * variants first resolve relative paths against the main path from Env. Every stream variant
 * closes the stream it was given, on success or failure, so callers must not use it afterwards.
 */
package com.quatafen.dm.query.utils;

import com.quatafen.common.IOUtils;
import com.quatafen.common.RQException;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.query.metadata.DataMaintenanceTable;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.LexiconConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;

/**
 * 搜索使用到的文件的输入输出类
 */
public class IOUtil {
	
	/**
	 * Opens the named file through FileObject and delegates to the stream overload, which also
	 * closes the stream.
	 */
	public static LogicMetaData readLogicMetaData(String fileName) throws Exception {
		FileObject fo = new FileObject(fileName, null, "s", null);
		InputStream is = fo.getInputStream();
		return readLogicMetaData(is);
	}
	
	/**
	 * 从一个输入流读取逻辑元数据
	 * @param is InputStream 输入流
	 * @return LogicMetaData 逻辑元数据
	 * @throws Exception
	 */
	public static LogicMetaData readLogicMetaData(InputStream is)  throws Exception{
		BufferedInputStream bis = null;
		// Reuses the stream when it is already buffered, so a second buffer is not stacked on top
		// of it.
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			// Parsing starts only after the stream has been turned into a single JSON string.
			String json = JsonUtils.readJsonFromStream(bis);
			return JsonUtils.getLogicMetaDataFromJson(json);
		} finally {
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
	 * 把逻辑元数据输出到一个文件
	 * @param filePath 文件路径
	 * @param lmd LogicMetaData 元数据
	 * @throws IOException ,IO异常
	 * @throws JSONException ，Json格式转换异常
	 */	
	public static void writeLogicMetaData(String filePath, LogicMetaData lmd) 
			throws IOException, JSONException{
		// A relative path is joined to the main path. An absolute path is used unchanged.
		String homePath = Env.getMainPath();
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}

		FileOutputStream fos = null;
		// Any failure to open the file, such as a missing directory, is rethrown as RQException
		// with the original exception as its cause.
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		// Ownership of the new stream passes to the stream overload, which closes it.
		writeLogicMetaData(fos, lmd);		
	}
	
	/**
	 * 把逻辑元数据写入到另一个输出流
	 * @param os OutputStream，输出流
	 * @param lmd LogicMetaData,逻辑元数据
	 * @throws IOException,IO异常
	 * @throws JSONException,Json格式转换异常
	 */
	public static void writeLogicMetaData(OutputStream os, LogicMetaData lmd) 
			throws IOException, JSONException{
		BufferedOutputStream bos = null;
		// An already buffered stream is written to directly, the same reuse rule as on reading.
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		
		try {
			// The metadata is rendered to one JSON string in full before anything is written.
			JsonUtils.writeJsonToStream(bos, lmd.toJsonString());
		} finally {
			// Closes the caller's stream even if serialising or writing fails.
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
	 * 从一个文本文件读取字典数据
	 * @param fileName String,文本文件名
	 * @return Dictionary,字典元数据
	 * @throws Exception
	 */
	public static Dictionary readDictionary(String fileName) throws Exception {
		// FileObject opens the file, and the stream overload parses and closes it, as for logic
		// metadata.
		FileObject fo = new FileObject(fileName, null, "s", null);
		InputStream is = fo.getInputStream();
		return readDictionary(is);
	}	
	
//-------------------------------- Dictionary ----------------------------------	
	
	/**
	 * 从一个输入流读取字典元数据
	 * @param is InputStream 输入流
	 * @return Dictionary 字典元数据
	 * @throws Exception
	 */
	public static Dictionary readDictionary(InputStream is)  throws Exception{
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			String json = JsonUtils.readJsonFromStream(bis);
			// Only this conversion step differs from the logic metadata reader: the JSON text
			// becomes a Dictionary.
			return JsonUtils.getDictionaryFromJson(json);
		} finally {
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
	 * 把字典数据输出到一个文件
	 * @param filePath 文件路径
	 * @param dct Dictionary 字典数据
	 * @throws IOException ,IO异常
	 * @throws JSONException ，Json格式转换异常
	 */	
	public static void writeDictionary(String filePath, Dictionary dct) 
			throws IOException, JSONException{
		String homePath = Env.getMainPath();
		// Relative paths are resolved against the main path, exactly as for logic metadata.
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			// Open failures are wrapped in RQException. Write failures come out of the stream
			// overload as IOException or JSONException.
			throw new RQException(e.getMessage(), e);
		}
		
		writeDictionary(fos, dct);		
	}
	
	/**
	 * 把字典元数据写入到另一个输出流
	 * @param os OutputStream 输出流
	 * @param dct Dictionary 字典数据
	 * @throws IOException,IO异常
	 * @throws JSONException,Json格式转换异常
	 */
	public static void writeDictionary(OutputStream os, Dictionary dct) 
			throws IOException, JSONException{
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		
		try {
			// The dictionary renders itself with toJsonString. The stream is closed afterwards
			// either way.
			JsonUtils.writeJsonToStream(bos, dct.toJsonString());
		} finally {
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
	 * 从一个文本文件读取表格可见性数据
	 * @param fileName String,文本文件名
	 * @return Visibility，可见性数据
	 * @throws Exception
	 */
	public static Visibility readVisibility(String fileName) throws Exception {
		// Visibility files take the same open-then-delegate path as the other readers.
		FileObject fo = new FileObject(fileName, null, "s", null);
		InputStream is = fo.getInputStream();
		return readVisibility(is);
	}	
	
	/**
	 * 从一个输入流读取可见性元数据
	 * @param is InputStream 输入流
	 * @return Visibility,可见性数据
	 * @throws Exception
	 */
	public static Visibility readVisibility(InputStream is)  throws Exception{
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			String json = JsonUtils.readJsonFromStream(bis);
			// JsonUtils turns the text into a Visibility object. Any exception it throws still
			// passes through the finally block.
			return JsonUtils.getVisibilityFromJson(json);
		} finally {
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
	 * 把可见性数据输出到一个文件
	 * @param filePath 文件路径
	 * @param vsb Visibility，可见性数据
	 * @throws IOException ,IO异常
	 * @throws JSONException ，Json格式转换异常
	 */	
	public static void writeVisibility(String filePath, Visibility vsb) 
			throws IOException, JSONException{
		String homePath = Env.getMainPath();
		// Same path resolution as the other writers, so an absolute path bypasses the main path.
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		// The opened stream is handed over and closed by the stream overload.
		writeVisibility(fos, vsb);		
	}
	
	/**
	 *  把可见性写入到另一个输出流
	 * @param os OutputStream 输出流
	 * @param vsb Visibility 可见性数据
	 * @throws IOException,IO异常
	 * @throws JSONException,Json格式转换异常
	 */
	public static void writeVisibility(OutputStream os, Visibility vsb) 
			throws IOException, JSONException{
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		
		try {
			// The visibility data renders itself to JSON, and the result is written through the
			// buffer.
			JsonUtils.writeJsonToStream(bos, vsb.toJsonString());
		} finally {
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
	 * 从一个文本文件读取词条配置信息
	 * @param fileName String,文本文件名
	 * @return LexiconConfig，词条配置信息
	 * @throws Exception
	 */
	public static LexiconConfig readLexiconConfig(String fileName) throws Exception {
		// Lexicon configuration files are opened the same way and closed by the stream overload.
		FileObject fo = new FileObject(fileName, null, "s", null);
		InputStream is = fo.getInputStream();
		return readLexiconConfig(is);
	}	

	/**
	 * 从一个输入流读取词条配置信息
	 * @param is InputStream 输入流
	 * @return LexiconConfig,词条配置信息
	 * @throws Exception
	 */
	public static LexiconConfig readLexiconConfig(InputStream is)  throws Exception{
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			String json = JsonUtils.readJsonFromStream(bis);
			// Unlike the other readers, parsing is done by the LexiconConfig constructor instead
			// of a JsonUtils converter.
			return new LexiconConfig(json);
		} finally {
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
	 * 把词条配置信息输出到一个文件
	 * @param filePath 文件路径
	 * @param lc LexiconConfig, 词条配置信息
	 * @throws Exception
	 */	
	public static void writeLexiconConfig(String filePath, LexiconConfig lc) throws Exception{
		// This writer and its stream overload declare plain Exception, so callers must handle
		// broader failures than for the other writers.
		String homePath = Env.getMainPath();
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		writeLexiconConfig(fos, lc);		
	}
	
	/**
	 * 把词条配置信息写入到另一个输出流
	 * @param os OutputStream 输出流
	 * @param lc LexiconConfig 词条配置信息
	 * @throws Exception
	 */
	public static void writeLexiconConfig(OutputStream os, LexiconConfig lc) throws Exception{
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		
		try {
			// Serialises with toJSONString, whose spelling differs from the toJsonString used by
			// the other metadata types.
			JsonUtils.writeJsonToStream(bos, lc.toJSONString());
		} finally {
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
	 * 从一个文本文件中读取搜索维护数据
	 * @param fileName String,文本文件名
	 * @return DataMaintenanceTable,搜索维护数据
	 * @throws Exception
	 */
	public static DataMaintenanceTable readDataMaintenanceTable(String fileName) throws Exception {
		// Opens the named file and delegates, so the returned table comes from the stream
		// overload.
		FileObject fo = new FileObject(fileName, null, "s", null);
		InputStream is = fo.getInputStream();
		return readDataMaintenanceTable(is);
	}	

	/**
	 * 从一个输入流读取搜索维护信息
	 * @param is InputStream 输入流
	 * @return DataMaintenanceTable,搜索维护信息
	 * @throws Exception
	 */
	public static DataMaintenanceTable readDataMaintenanceTable(InputStream is)  
			throws Exception{
		BufferedInputStream bis = null;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			String json = JsonUtils.readJsonFromStream(bis);
			// JsonUtils builds the DataMaintenanceTable from the whole JSON text read above.
			return JsonUtils.getDataMaintenanceTableFromJson(json);
		} finally {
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
	 * 把搜索维护信息输出到一个文件
	 * @param filePath 文件路径
	 * @param lmd DataMaintenanceTable 搜索维护信息
	 * @throws IOException ,IO异常
	 * @throws JSONException ，Json格式转换异常
	 */	
	public static void writeDataMaintenanceTable(String filePath, DataMaintenanceTable lmd) 
			throws IOException, JSONException{
		String homePath = Env.getMainPath();
		if (!IOUtils.isAbsolutePath(filePath)) {
			// A relative path is placed under the main path before the file is created or
			// overwritten.
			filePath = IOUtils.getPath(homePath, filePath);
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		// The stream opened above is closed by the overload, not here.
		writeDataMaintenanceTable(fos, lmd);		
	}
	
	/**
	 * 把搜索维护信息输出到另外的地方
	 * @param os OutputStream，输出流
	 * @param lmd DataMaintenanceTable,搜索维护信息
	 * @throws IOException,IO异常
	 * @throws JSONException,Json格式转换异常
	 */
	public static void writeDataMaintenanceTable(OutputStream os, DataMaintenanceTable lmd) 
			throws IOException, JSONException{
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		
		try {
			// A null table fails with NullPointerException before anything is written, and the
			// finally block still closes the stream.
			JsonUtils.writeJsonToStream(bos, lmd.toJsonString());
		} finally {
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
}
