/*
 * Abstract tree that shows a lexicon's data structure. Its fixed root holds one measure-schema
 * node and one table folder, and the folder holds a node for each table view. Click handling,
 * rendering and popup hooks come from ITreeQuery.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.TableView;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 数据结构目录树
 *
 */
public abstract class DataStructTree extends ITreeQuery {
	private static final long serialVersionUID = 1L;

	public DataStructTree() {
		super();
		setModel(new DefaultTreeModel(new QueryTreeNode(GCQuery.TITLE_DATA_STRUCT)));
	}

	/**
	 * Rebuilds the whole tree from lc on every call, so repeated calls never duplicate nodes. A
	 * null config or a null table list leaves the table folder empty.
	 */
	public void setLexiconConfig(LexiconConfig lc) {
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		root.removeAllChildren();

		QueryTreeNode measureNode = new QueryTreeNode(GCQuery.TITLE_MEASURE_SCHEMA_CONFIG,
				QueryTreeNode.TYPE_MEASURE_SCHEMA_CONFIG);
		root.add(measureNode);

		QueryTreeNode tableRoot = new QueryTreeNode(GCQuery.TITLE_TABLE_CONFIG, QueryTreeNode.TYPE_FOLDER);
		root.add(tableRoot);
		if (lc != null) {
			List<TableView> list = lc.getTableViewList();
			if (list != null) {
				QueryTreeNode tableNode;
				for (TableView tv : list) {
					tableNode = new QueryTreeNode(tv, QueryTreeNode.TYPE_FIELD_VIEW_CONFIG);
					tableRoot.add(tableNode);
				}
			}
		}
		// The folder and the root are both reported so the view redraws the new children and the
		// new top level. The folder is then flagged and expanded.
		treeModel.nodeStructureChanged(tableRoot);
		treeModel.nodeStructureChanged(root);
		tableRoot.setExpand(true);
		expandPath(new TreePath(tableRoot.getPath()));
	}
}
