/*
 * Reads and writes lexicon configurations as JSON, leaving the JSON text handling to ConfigUtils
 * in the nlr.config package. The file-name reader goes through FileObject, and the file-name
 * writer resolves a relative path against Env's main path. The stream forms add a buffer when the
 * stream lacks one and close the stream before returning. getLexiconInstance reads LEXICON_FILE
 * and returns the prepared Lexicon, wrapping any read failure in an RQException.
 */
package com.quatafen.nlp;

import com.quatafen.common.IOUtils;
import com.quatafen.common.RQException;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.nlp.config.Lexicon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 读写词库文件(.nlp)，词库内容为LexiconConfig的JSON串，读写方式同nlr.config.ConfigUtils
 *
 */
public class ConfigUtils {
	/**
	 * 转换自然语言单元格所用的词库文件，相对路径按主目录
	 */
	public static final String LEXICON_FILE = "lexicon.nlp";

	/**
	 * 读取词库文件
	 */
	public static LexiconConfig readLexiconConfig(String fileName) throws Exception {
		FileObject fileObject = new FileObject(fileName, null, "s", null);
		InputStream is = fileObject.getInputStream();
		return readLexiconConfig(is);
	}

	/**
	 * The stream is closed before return, even on failure.
	 */
	public static LexiconConfig readLexiconConfig(InputStream is) throws Exception {
		BufferedInputStream bis;
		if (is instanceof BufferedInputStream) {
			bis = (BufferedInputStream) is;
		} else {
			bis = new BufferedInputStream(is);
		}
		try {
			String json = com.quatafen.nlr.config.ConfigUtils.readJsonFromStream(bis);
			return new LexiconConfig(json);
		} finally {
			// Both references are closed; when the caller's stream was already buffered they are
			// the same object.
			is.close();
			bis.close();
		}
	}

	/**
	 * 存储词库，相对路径按主目录
	 */
	public static void writeLexiconConfig(String filePath, LexiconConfig lc) throws Exception {
		String homePath = Env.getMainPath();
		// A relative path is joined to the main path; an absolute path is used as given.
		if (!IOUtils.isAbsolutePath(filePath)) {
			filePath = IOUtils.getPath(homePath, filePath);
		}
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(new File(filePath));
		} catch (Exception e) {
			// A failure to open the file is rethrown as RQException with the same message and
			// cause.
			throw new RQException(e.getMessage(), e);
		}
		writeLexiconConfig(fos, lc);
	}

	/**
	 * The stream is closed in every case.
	 */
	public static void writeLexiconConfig(OutputStream os, LexiconConfig lc) throws Exception {
		BufferedOutputStream bos;
		if (os instanceof BufferedOutputStream) {
			bos = (BufferedOutputStream) os;
		} else {
			bos = new BufferedOutputStream(os);
		}
		try {
			String jsonStr = lc.toJSONString();
			com.quatafen.nlr.config.ConfigUtils.writeJsonToStream(bos, jsonStr);
		} finally {
			os.close();
			bos.close();
		}
	}

	/**
	 * 读取LEXICON_FILE并准备好词典
	 */
	public static Lexicon getLexiconInstance() {
		LexiconConfig lc;
		try {
			lc = readLexiconConfig(LEXICON_FILE);
		} catch (Exception e) {
			throw new RQException("Cannot read the lexicon " + LEXICON_FILE + ": " + e.getMessage(), e);
		}
		return lc.prepare();
	}
}
