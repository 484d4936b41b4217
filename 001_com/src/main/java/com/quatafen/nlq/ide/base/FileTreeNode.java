/*
 * Tree node for a file browser that chooses its icon by depth and file name. The root and level 1
 * get fixed images, and directories get a folder image. Files get an SPL, query or generic image,
 * with the name taken from a FileInfo user object or else from the user object cast to String.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.app.common.AppUtil;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.nlq.ide.GMQuery;

import javax.swing.ImageIcon;

public class FileTreeNode extends com.quatafen.ide.spl.base.FileTreeNode {
	private static final long serialVersionUID = 1L;

	public FileTreeNode(Object data, byte type) {
		super(data, type);
	}

	public ImageIcon getDispIcon() {
		// Suffixes are appended to this prefix, so level 0 resolves to .../resources/tree0.gif.
		// SPL and query files replace the whole path instead.
		String imgPath = "/com/quatafen/ide/common/resources/tree";
		if (getLevel() == 0) {
			imgPath += "0.gif";
		} else if (getLevel() == 1) {
			imgPath += "local.gif";
		} else {
			if (isDir) {
				imgPath += "folder.gif";
			} else {
				Object data = getUserObject();
				String fileName;
				if (data instanceof FileInfo) {
					fileName = ((FileInfo) data).getFilename();
				} else {
					fileName = (String) data;
				}
				if (AppUtil.isSPLFile(fileName)) {
					imgPath = "/com/quatafen/ide/common/resources/file_spl.png";
				} else if (GMQuery.isQueryFile(fileName)) {
					imgPath = "/com/quatafen/nlq/ide/images/file_query.png";
				} else {
					imgPath += "new.gif";
				}
			}
		}
		return GMQuery.getImageIcon(imgPath);
	}
}
