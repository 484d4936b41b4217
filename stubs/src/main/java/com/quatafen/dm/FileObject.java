// Stand-in for the missing calculation engine: a named file with its charset and options,
// read and written through the local file system.
package com.quatafen.dm;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import com.quatafen.common.RQException;

public class FileObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileName;
	private String charset;
	private String opt;

	public FileObject(String fileName) {
		this(fileName, null, null, null);
	}

	public FileObject(String fileName, String opt, Context ctx) {
		this(fileName, null, opt, ctx);
	}

	public FileObject(String fileName, String charset, String opt, Context ctx) {
		this.fileName = fileName;
		this.charset = charset == null ? Env.getDefaultCharsetName() : charset;
		this.opt = opt;
	}

	public String getFileName() {
		return fileName;
	}

	public String getCharset() {
		return charset;
	}

	public String getOption() {
		return opt;
	}

	public LocalFile getLocalFile() {
		return new LocalFile(fileName);
	}

	public boolean isExists() {
		return getLocalFile().getFile().exists();
	}

	public boolean delete() {
		return getLocalFile().getFile().delete();
	}

	public InputStream getInputStream() {
		try {
			return new FileInputStream(getLocalFile().getFile());
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public OutputStream getOutputStream(boolean isAppend) {
		try {
			java.io.File f = getLocalFile().getFile();
			if (f.getParentFile() != null) f.getParentFile().mkdirs();
			return new FileOutputStream(f, isAppend);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public String toString() {
		return fileName;
	}
}
