/*
 * A vertical split pane with the file tree on top and a JPanelFileFilter list below, which starts
 * collapsed. A search reopens the list when the bottom area is nearly hidden. Listing collects the
 * node's current children and a directory name and forwards them to the filter panel for search or
 * plain refresh.
 */
package com.quatafen.ide.spl.base;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.GVSplSE;

import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 包含文件树切面板
 */
public class JSplitPaneFile extends JSplitPane {
	private static final long serialVersionUID = 1L;

	/**
	 * 类初始化，设置分隔条位置和组件
	 */
	public JSplitPaneFile() {
		super(JSplitPane.VERTICAL_SPLIT);
		initLayout();
	}

	// 记录分割大小
	private int savedDividerLocation = -1;

	// 最小分割
	private static int minBottomHeight = 35;
	// 按类型列示文件组件
	private JPanelFileFilter fileFilter;

	/**
	 * 查找文件
	 * @param node 所选节点
	 */
	public void searchFiles(FileTreeNode node) {
		listFiles(node, true);
	}

	/**
	 * 显示文件
	 * @param node 所选节点
	 */
	public void refreshFiles(FileTreeNode node) {
		listFiles(node, false);
	}

	/**
	 * 关闭选中节点操作
	 */
	public void closeNode() {
		fileFilter.closeNode();
	}

	/**
	 * 获取目录下的文件列表
	 * @param node 选中的节点
	 * @param isSearch 是否查找
	 */
	private void listFiles(FileTreeNode node, boolean isSearch) {
		if(isSearch){
			int pos = getDividerLocation();
			int height = getHeight();
			if(height-pos<=minBottomHeight){
				// Example: height 1000, divider 980 leaves 20 ≤ 35, so the first search opens it
				// at 550 and stores that position for later searches.
				savedDividerLocation = savedDividerLocation==-1?Math.round(height*0.55f):savedDividerLocation;
				setDividerLocation(savedDividerLocation);
			}
		}
		String dir;
		Object data = node.getUserObject();
		// A FileInfo yields only its last path segment; a String user object is used whole;
		// otherwise the node title.
		if (data instanceof FileInfo) {
			dir = new File(((FileInfo) data).getFilename()).getName();
		} else if (data instanceof String) {
			dir = (String) data;
		} else {
			dir = node.getTitle();
		}
		List<FileTreeNode> subNodes = new ArrayList<FileTreeNode>();
		// Only children already in the node are collected, so callers load them beforehand.
		int count = node.getChildCount();
		for (int i = 0; i < count; i++) {
			subNodes.add((FileTreeNode) node.getChildAt(i));
		}
		if (isSearch) {
			fileFilter.searchFiles(dir, subNodes);
		} else {
			fileFilter.refreshFiles(dir, subNodes);
		}
	}

	/**
	 * 文件树与文件列表面板的实际分割位置
	 * 
	 * @return 分割位置，底部面板隐藏时为-1
	 */
	public int getRealDividerLocation() {
		int dl = getDividerLocation();
		// Within 5 pixels of the bottom counts as hidden, e.g. height 800 and divider 796 give -1.
		if (dl >= getHeight() - 5) {
			return -1;// 隐藏底部面板
		} else {
			return dl;
		}
	}

	/**
	 * 初始化
	 */
	private void initLayout() {
		setOneTouchExpandable(true);
		setDividerSize(8);
		setTopComponent(new JScrollPane(GVSpl.fileTree)); // 文件树控件
		fileFilter = new JPanelFileFilter() { // 按类型列示文件组件
			private static final long serialVersionUID = 1L;

			// 打开文件
			public void openFile(FileTreeNode node) {
				try {
					((FileTreeSE) GVSplSE.fileTree).openFile(node);
				} catch (Exception e) {
					GM.showException(e);
				}
			}
		};
		setBottomComponent(fileFilter);

		int screenHeight = (int) Toolkit.getDefaultToolkit().getScreenSize().getHeight();
		// On a 1080-pixel screen dl is 432; the second call moves the divider to 1080, leaving the
		// list collapsed.
		int dl = (int) (0.4 * screenHeight);

		// 先设置分割位置，再将底部文件列表面板收起
		setDividerLocation(dl);
		setDividerLocation(screenHeight);
	}
}
