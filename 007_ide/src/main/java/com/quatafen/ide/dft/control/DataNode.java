/*
 * Tree node whose user object is either a File or a String, tagged with one of four type codes.
 * The type picks the icon and decides which accessors return a value instead of null: getFile and
 * getPathName answer only for file nodes, getDBName only for table nodes. The type also decides
 * whether loadSubFiles adds children. Directory nodes get one child per matching file, each tagged
 * with a step type read from the filter. toString supplies both the label shown in the tree and
 * the name used as a path or database name.
 */
package com.quatafen.ide.dft.control;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.step.meta.Step;

import java.io.File;
import java.io.FileFilter;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DataNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	public static final int TYPE_DB = 1; // esProc集文件服务器
	public static final int TYPE_DIRECTORY = 2; // 目录
	public static final int TYPE_TABLE = 3; // 集文件服务器数据表
	public static final int TYPE_FILE = 4; // 文件

	private int type = TYPE_DB;
	/**
	 * Step type set on file children by loadFiles; it stays empty for nodes created any other way.
	 */
	private String stepType = "";

	public DataNode(Object userObject, int type) {
		this.type = type;
		setUserObject(userObject);
	}

	private void setStepType(String stepType) {
		this.stepType = stepType;
	}

	public void setFilePath(String pathName) {
		filePath = pathName;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 加载目录的文件
	 * 
	 * @param filter
	 */
	private void loadFiles(FileFilter filter) {
		// The step type is the second dot-separated token of the filter's toString, so "Text.x"
		// yields "x". That string needs at least one dot, or nextToken throws.
		StringTokenizer st = new StringTokenizer(filter.toString(), ".");
		st.nextToken();
		String stepType = st.nextToken();

		// The path is the node's display name: the whole string for a String user object, but only
		// the last name part for a File.
		File f = new File(getName());
		File[] files = f.listFiles(filter);

		// listFiles returns null when the path is not a readable directory, and the node is then
		// left without children.
		if (files == null) {
			return;
		}
		DataNode sub;
		for (File file : files) {
			if (file.isHidden()) {
				continue;
			}
			sub = new DataNode(file, TYPE_FILE);
			sub.setStepType(stepType);
			add(sub);
		}
	}

	/**
	 * 加载目录下符合条件的文件列表
	 */
	public void loadSubFiles() {
		// Only directory nodes load children, and only the files txtFilter accepts: names ending
		// in .txt or .csv, in any case, and no directories.
		if (type != TYPE_DIRECTORY) {
			return;
		}
		loadFiles(txtFilter);
	}

	private String filePath;

	private FileFilter txtFilter = new FileFilter() {
		// 多行文本
		public boolean accept(File file) {
			if (file.isDirectory())
				return false;
			String f = file.getName().toLowerCase();
			if (!f.endsWith(".txt") && !f.endsWith(".csv")) {
				return false;
			}
			return true;
		}

		public String toString() {
			return "Text" + '.' + Step.TEXT;
		}
	};

	// 电子表格
	private FileFilter xlsFilter = new FileFilter() {
		public boolean accept(File file) {
			if (file.isDirectory())
				return false;
			String f = file.getName().toLowerCase();
			if (!f.endsWith(".xls") && !f.endsWith(".xlsx")) {
				return false;
			}
			return true;
		}

		public String toString() {
			return "Excel" + '.' + Step.EXCEL;
		}
	};

	// esProc集文件
	private FileFilter btxFilter = new FileFilter() {
		public boolean accept(File file) {
			if (file.isDirectory())
				return false;
			String f = file.getName().toLowerCase();
			return f.endsWith(".btx");
		}

		public String toString() {
			return "ralbeTix" + '.' + Step.BTX;
		}
	};

	/**
	 * 获取节点类型
	 * 
	 * @return 节点类型
	 */
	public int getType() {
		return type;
	}

	/**
	 * 是否是esProc集文件服务器节点
	 * 
	 * @return
	 */
	public boolean isTypeDB() {
		if (type == TYPE_DB) {
			return true;
		}
		return false;
	}

	/**
	 * 获取File对象
	 * 
	 * @return
	 */
	public File getFile() {
		if (type != TYPE_FILE) {
			return null;
		}
		Object obj = getUserObject();
		if (obj instanceof File) {
			return (File) obj;
		}
		return null;
	}

	/**
	 * 获取所属数据库
	 * 
	 * @return
	 */
	public String getDBName() {
		if (type != TYPE_TABLE) {
			return null;
		}
		// Assumes the table node sits directly under its database node and returns that parent's
		// display name.
		DataNode dnDB = (DataNode) getParent();
		return dnDB.getName();
	}

	/**
	 * 获取所属路径
	 * 
	 * @return
	 */
	public String getPathName() {
		if (type != TYPE_FILE) {
			return null;
		}
		// Returns the parent's filePath, which is only assigned through setFilePath.
		DataNode dnPath = (DataNode) getParent();
		return dnPath.getFilePath();
	}

	/**
	 * 获取文件的绝对路径
	 * 
	 * @return
	 */
	public String getAbsolutePath() {
		File f = getFile();
		if (f == null) {
			return null;
		}
		return f.getAbsolutePath();
	}

	/**
	 * 是否为空
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		if (this.getChildCount() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * 获取节点使用的图标
	 * 
	 * @return
	 */
	public ImageIcon getDispIcon() {
		String icon = "";
		switch (type) {
		case TYPE_DB:
			icon = "db.gif";
			break;
		case TYPE_DIRECTORY:
			icon = "directory.gif";
			break;
		case TYPE_TABLE:
			return Step.getStepImageIcon(Step.TABLE);
		case TYPE_FILE:
			File f = (File) getUserObject();
			String path = f.getPath();
			// The extension is the lower-cased text after the last dot, so "data.CSV" gives
			// "extcsv.gif". With no dot, lastIndexOf is -1 and the whole path is used.
			int dot = path.lastIndexOf(".");
			String ext = path.substring(dot + 1).toLowerCase();
			icon = "ext" + ext + ".gif";
		}
		final String IMAGE_SRC = DFT.IMAGE_SRC;
		return GM.getImageIcon(IMAGE_SRC + icon);
	}

	public String getName() {
		return toString();
	}

	public String toString() {
		Object obj = getUserObject();
		if (obj instanceof File) {
			File f = (File) obj;
			String name = f.getName();
			// Falls back to the absolute path when StringUtils rejects the bare name.
			if (!StringUtils.isValidString(name)) {
				name = f.getAbsolutePath();
			}
			return name;
		}
		// Any non-File user object must be a String, or this cast throws ClassCastException.
		return (String) obj;
	}

}
