/*
 * Builds a file tree for a Swing JTree whose directories are filled only when needed: a root that
 * holds just a title carries drive, directory and file nodes, and a directory lists its children
 * only when load is called with a type filter. isLoaded records whether that listing has happened;
 * the File constructor marks plain files as loaded because they never get children. isLeaf answers
 * from the file system rather than from the child count, so a directory that has not been listed
 * still shows an expand handle. Children are sorted directories first, then by name ignoring case,
 * with hidden entries dropped and files kept only when isValidFile accepts their extension.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.ide.common.GM;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 文件树的节点：根节点只有标题，其它节点对应一个驱动器、目录或文件
 */
public class FileNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	/** 文件类型过滤：全部文件 */
	public static final int TYPE_ALL = 0;
	/** 文件类型过滤：文本文件 */
	public static final int TYPE_TEXT = 1;
	/** 文件类型过滤：Excel文件 */
	public static final int TYPE_EXCEL = 2;
	/** 文件类型过滤：集算器的数据文件 */
	public static final int TYPE_RALBETIX = 3;

	/**
	 * Extensions are stored in lower case and compared against a lowered name, so "DATA.CSV"
	 * matches "csv".
	 */
	private static final String[] TEXT_EXTS = { "txt", "csv" };
	private static final String[] EXCEL_EXTS = { "xls", "xlsx" };
	private static final String[] RALBETIX_EXTS = { "btx", "ctx" };

	private String title;
	private File file;
	private boolean isDrive = false;
	private boolean isLoaded = false;

	/**
	 * 根节点
	 * @param title 显示的标题
	 */
	public FileNode(String title) {
		super(title);
		this.title = title;
		isLoaded = true;
	}

	/**
	 * 驱动器、目录或文件节点
	 * @param file 文件
	 */
	public FileNode(File file) {
		super(file);
		this.file = file;
		// 文件没有子节点，不用加载
		isLoaded = !file.isDirectory();
	}

	/**
	 * 设置为驱动器节点，驱动器以路径显示
	 */
	public void setDrive() {
		isDrive = true;
	}

	public boolean isDrive() {
		return isDrive;
	}

	public File getFile() {
		return file;
	}

	/**
	 * A drive returns its whole path because File.getName of a file-system root such as "C:\" is
	 * empty; other files return only the last part of the path.
	 */
	public String getName() {
		if (file == null) {
			return title;
		}
		if (isDrive) {
			return file.getPath();
		}
		return file.getName();
	}

	/**
	 * 文件的绝对路径，根节点返回null
	 */
	public String getAbsolutePath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoad(boolean isLoad) {
		this.isLoaded = isLoad;
	}

	/**
	 * 目录显示展开标记，不管子节点是否已经加载
	 */
	public boolean isLeaf() {
		if (file == null) {
			return getChildCount() == 0;
		}
		return !file.isDirectory();
	}

	/**
	 * 重新加载目录下的子目录和文件，目录在前，文件按类型过滤
	 * @param type 文件类型TYPE_ALL、TYPE_TEXT、TYPE_EXCEL、TYPE_RALBETIX
	 */
	public void load(int type) {
		// The flag is set before the early returns, so a node that is not a directory, or whose
		// listing fails, still reports that it is loaded.
		isLoaded = true;
		if (file == null || !file.isDirectory()) {
			return;
		}
		// Old children are removed first, so calling load again replaces the list instead of
		// adding to it.
		removeAllChildren();
		File[] files = file.listFiles();
		// listFiles returns null on an I/O error or when the directory is gone, and the node is
		// then left with no children.
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		for (File f : files) {
			if (f.isHidden()) {
				continue;
			}
			if (f.isDirectory() || isValidFile(type, f.getName())) {
				add(new FileNode(f));
			}
		}
	}

	/**
	 * 文件名是否符合类型
	 */
	public static boolean isValidFile(int type, String fileName) {
		String[] exts;
		switch (type) {
		case TYPE_TEXT:
			exts = TEXT_EXTS;
			break;
		case TYPE_EXCEL:
			exts = EXCEL_EXTS;
			break;
		case TYPE_RALBETIX:
			exts = RALBETIX_EXTS;
			break;
		// TYPE_ALL and any unknown type code accept every name.
		default:
			return true;
		}
		String lower = fileName.toLowerCase();
		for (String ext : exts) {
			// The dot is part of the test, so a file named just "csv", with no extension, does not
			// match.
			if (lower.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示的图标
	 */
	public Icon getDispIcon() {
		String name;
		if (file == null) {
			name = "tree_root.gif";
		} else if (isDrive) {
			name = "tree_drive.gif";
		} else if (file.isDirectory()) {
			name = "tree_folder.gif";
		} else {
			name = "tree_file.gif";
		}
		return GM.getImageIcon(EwConst.IMAGES_PATH + name);
	}

	public String toString() {
		return getName();
	}
}
