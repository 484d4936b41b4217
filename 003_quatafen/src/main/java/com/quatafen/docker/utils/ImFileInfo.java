package com.quatafen.docker.utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files of a folder of a user, as the file service lists them to its clients.
 */
public class ImFileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class FileItem implements Serializable {
		private static final long serialVersionUID = 1L;

		public String m_name;

		public long m_size;

		public long m_modify;

		public boolean m_isDir;
	}

	public List<FileItem> m_files = new ArrayList<FileItem>();

	/**
	 * Lists the files and sub folders of path, by name.
	 */
	public void getFiles(String path) {
		m_files.clear();
		File[] fs = new File(path).listFiles();
		if (fs == null) {
			return;
		}
		Arrays.sort(fs);
		for (File f : fs) {
			FileItem item = new FileItem();
			item.m_name = f.getName();
			item.m_isDir = f.isDirectory();
			item.m_size = item.m_isDir ? 0 : f.length();
			item.m_modify = f.lastModified();
			m_files.add(item);
		}
	}

	public List<String> getFileNames() {
		List<String> names = new ArrayList<String>();
		for (FileItem item : m_files) {
			names.add(item.m_name);
		}
		return names;
	}
}
