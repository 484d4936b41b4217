// Stand-in for the missing IDE framework: a node of the file tree: a local path (type 1), a cloud file (type 2) or the root (type 0).
package com.quatafen.ide.spl.base;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.custom.FileInfo;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class FileTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public static final byte TYPE_ROOT = 0;
	public static final byte TYPE_LOCAL = 1;
	public static final byte TYPE_CLOUD = 2;

	protected byte type;
	protected boolean isDir = false;
	protected String title;
	protected boolean isExpanded = false;
	protected boolean isLoaded = false;

	/**
	 * data: the path (a String) or the FileInfo of a cloud file.
	 */
	public FileTreeNode(Object data, byte type) {
		super(data);
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public boolean isDir() {
		return isDir;
	}

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	/**
	 * The shown text: the title when set, else the file name.
	 */
	public String getTitle() {
		return title != null ? title : getName();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The file name of the node's path.
	 */
	public String getName() {
		Object data = getUserObject();
		String path = data instanceof FileInfo ? ((FileInfo) data).getFilename() : data == null ? "" : data.toString();
		String name = new File(path).getName();
		return name.length() == 0 ? path : name;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean expanded) {
		isExpanded = expanded;
	}

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean loaded) {
		isLoaded = loaded;
	}

	/**
	 * A leaf only when it is no directory.
	 */
	public boolean isLeaf() {
		return !isDir;
	}

	public ImageIcon getDispIcon() {
		String img = "/com/quatafen/ide/common/resources/tree";
		if (getLevel() == 0) {
			img += "0.gif";
		} else if (getLevel() == 1) {
			img += type == TYPE_CLOUD ? "cloud.gif" : "local.gif";
		} else if (isDir) {
			img += "folder.gif";
		} else {
			img += "new.gif";
		}
		return GM.getImageIcon(img);
	}

	public String toString() {
		return getTitle();
	}

	/**
	 * The file path of a local node; other nodes give their titles from the root, "/" separated.
	 */
	public String getFullPath() {
		Object o = getUserObject();
		if (o instanceof String && getType() == TYPE_LOCAL) {
			return (String) o;
		}
		StringBuffer buf = new StringBuffer();
		javax.swing.tree.TreeNode[] path = getPath();
		for (int i = 0; i < path.length; i++) {
			if (i > 0) {
				buf.append('/');
			}
			buf.append(path[i].toString());
		}
		return buf.toString();
	}
}
