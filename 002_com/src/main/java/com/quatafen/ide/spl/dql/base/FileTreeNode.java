/*
 * Chooses the icon for a file tree node from its depth and its content. The root and the second
 * level get fixed images, and at the second level type 2 takes the cloud image. Directories
 * (isDir) get a folder image, and files are told apart as SPL, DQL or other by file name.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.AppUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.base.FileTreeNodeEE;
import com.quatafen.ide.spl.dql.GMDql;

import javax.swing.ImageIcon;

public class FileTreeNode extends FileTreeNodeEE {
	private static final long serialVersionUID = 1L;

	public FileTreeNode(Object data, byte type) {
		super(data, type);
	}

	public ImageIcon getDispIcon() {
		String imgPath = "/com/quatafen/ide/common/resources/tree";
		if (getLevel() == 0) {
			imgPath += "0.gif";
		} else if (getLevel() == 1) {
			// 类型2为云端文件
			if (getType() == 2) {
				imgPath += "cloud.gif";
			} else {
				imgPath += "local.gif";
			}
		} else if (isDir) {
			imgPath += "folder.gif";
		} else {
			Object data = getUserObject();
			String fileName;
			if (data instanceof FileInfo) {
				fileName = ((FileInfo) data).getFilename();
			} else {
				// Any user object that is not a FileInfo is cast to String, so a user object of
				// another type throws here.
				fileName = (String) data;
			}
			if (AppUtil.isSPLFile(fileName)) {
				imgPath = "/com/quatafen/ide/common/resources/file_spl.png";
			} else if (GMDql.isDqlFile(fileName)) {
				imgPath = "/com/quatafen/ide/spl/dql/images/file_dql.png";
			} else {
				imgPath += "new.gif";
			}
		}
		return GM.getImageIcon(imgPath);
	}

}
