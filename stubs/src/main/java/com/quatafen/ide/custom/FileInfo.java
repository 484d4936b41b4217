// Stand-in for the missing IDE framework: what the IDE knows of a file in a cloud or remote store.
package com.quatafen.ide.custom;

import java.io.Serializable;

public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String filename;
	private boolean isDirectory;
	private long lastModified;
	private long size;
	private int type;
	private boolean canRead = true;
	private boolean canWrite = true;

	/**
	 * filename: the path of the file in its store.
	 */
	public FileInfo(String filename, boolean isDirectory) {
		this.filename = filename;
		this.isDirectory = isDirectory;
	}

	public String getFilename() {
		return filename;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * The area of the store the file belongs to.
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean canRead() {
		return canRead;
	}

	public void setCanRead(boolean canRead) {
		this.canRead = canRead;
	}

	public boolean canWrite() {
		return canWrite;
	}

	public void setCanWrite(boolean canWrite) {
		this.canWrite = canWrite;
	}

	public String toString() {
		return filename;
	}
}
