/*
 * Loads and saves the lexicon configuration as UTF-8 JSON text, and builds dataset and field words
 * from a map of names. A read opens a FileObject stream, strips any UTF-8 BOM and joins the lines,
 * then hands the text to the LexiconConfig constructor. A write resolves the path against
 * Env.getMainPath, renders the config with toJSONString and writes it out as UTF-8. The stream
 * overloads close the stream they are given, even when an exception is thrown.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.IOUtils;
import com.quatafen.common.RQException;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigUtils {
	/**
	 * 读取词库文件
	 */
	public static LexiconConfig readLexiconConfig(String fileName) throws Exception{
		FileObject fileObject = new FileObject(fileName, null, "s", null);
		InputStream is = fileObject.getInputStream();
		return readLexiconConfig(is);
	}
	
	public static LexiconConfig readLexiconConfig(InputStream is) throws Exception {
		BufferedInputStream bis = null;
		// Wraps the stream only when it is not already buffered, so an existing buffer is reused
		// rather than layered.
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		
		try {
			String json = readJsonFromStream(bis);
			return new LexiconConfig(json);
		} finally {
			// Runs even when parsing fails, closing both the caller's stream and the wrapper.
			if (is != null)
				is.close();
			is = null;
			if (bis != null)
				bis.close();
			bis = null;
		}
	}
	
	/**
	 * 存储词库
	 */
	public static void writeLexiconConfig(String filePath, LexiconConfig lc) throws Exception{
		String homePath = Env.getMainPath();
		// A relative path is joined to the main path, while an absolute path is used as given.
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			// A failure to open the file is rethrown as RQException, keeping the original
			// exception as its cause.
			throw new RQException(e.getMessage(), e);
		}
		writeLexiconConfig(fos, lc);
	}
	
	public static void writeLexiconConfig(OutputStream os, LexiconConfig lc) throws Exception {
		BufferedOutputStream bos = null;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		try {
			// The whole JSON text is built before any bytes are written to the stream.
			String jsonStr = lc.toJSONString();
			writeJsonToStream(bos, jsonStr);
		} finally {
			if (os != null) {
				os.close();
			}
			os = null;
			if (bos != null)
				bos.close();
			bos = null;
		}
	}

	
	/**
	 * 将JSON字符串写入输出流
	 */
	public static void writeJsonToStream(OutputStream os, String json)
			throws IOException {
		OutputStreamWriter ow = null;
		BufferedWriter bw = null;
		try {
			// Encodes the text as UTF-8 with no BOM.
			ow  = new OutputStreamWriter(os,"UTF-8");
			bw = new BufferedWriter(ow);
			bw.write(json);
			// The flush pushes buffered characters through before the close. Close failures are
			// swallowed so that they cannot replace an earlier exception.
			bw.flush();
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
	 * 从InputStream中读取字符串，如果有BOM去掉BOM
	 */
	public static String readJsonFromStream(InputStream is) throws IOException {
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			// Reads up to three bytes in a loop, because a single read may return fewer bytes than
			// asked for. The loop stops at end of stream.
			byte[] BOM = new byte[3];
			PushbackInputStream pis = new PushbackInputStream(is, BOM.length);
			int n = 0;
			int r;
			while (n < BOM.length && (r = pis.read(BOM, n, BOM.length - n)) > 0) {
				n += r;
			}
		    StringBuffer buf = new StringBuffer();
		    // If the first three bytes are not a UTF-8 BOM, they are pushed back and decoded
		    // with the rest of the text.
		    if (! (n == 3 && BOM[0] == (byte) 0xEF && BOM[1] == (byte) 0xBB && BOM[2] == (byte) 0xBF)) { // BOM
		    	// Pushes back only the bytes actually read. A two-byte stream such as "{}" gives n
		    	// = 2, fails the BOM test, and both bytes are unread.
		    	if (n > 0) {
		    		pis.unread(BOM, 0, n);
		    	}
		    }
			isr = new InputStreamReader(pis, "UTF-8");
			br = new BufferedReader(isr);
			String s;
			// readLine drops line terminators, and the lines are appended with nothing between
			// them. Text "{\n\"a\":1}" becomes "{\"a\":1}", and a string literal that spans lines
			// is joined.
			while ((s = br.readLine()) != null) {
				buf.append(s);
			}
			
			return buf.toString();
		} finally {
			// Closing the reader also closes the pushback stream and the caller's stream beneath
			// it.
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
	 * 根据数据集字段信息，构造成语义解析用的字段列表
	 * @param dsFieldsMap 数据集名到字段名列表的映射
	 */
	public static List<DataSetWord> getDataSetWordList(Map<String, List<String>> dsFieldsMap) {
		// Each key becomes a DataSetWord whose word name and dataset name are both the key. Each
		// column title becomes a FieldWord whose name and field name are both the title. A null
		// map gives an empty list, and a null column list gives a dataset word with an empty field
		// list. Output order follows the map's key iteration.
		List<DataSetWord> dataSetWordList = new ArrayList<DataSetWord>();
		if (dsFieldsMap != null) {
			Set<String> dsNames = dsFieldsMap.keySet();
			
			for (String dsName : dsNames) {
				List<String> colNames = dsFieldsMap.get(dsName);
				
				List<FieldWord> fieldWordList = new ArrayList<FieldWord>();
				if (colNames != null) {
					for (String colTitle : colNames) {
						FieldWord fieldWord = new FieldWord();
						fieldWord.setDataSetName(dsName);
						fieldWord.setName(colTitle);
						fieldWord.setFieldName(colTitle);
						
						fieldWordList.add(fieldWord);
					}
				}
				
				DataSetWord dsWord = new DataSetWord();
				dsWord.setName(dsName);
				dsWord.setDataSetName(dsName);
				dsWord.setFieldWordList(fieldWordList);
				dataSetWordList.add(dsWord);
			}
		}
		
		return dataSetWordList;
	}
}
