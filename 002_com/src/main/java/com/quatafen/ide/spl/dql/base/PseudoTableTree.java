/*
 * Tree that lists the pseudo tables of a LogicMetaData under one folder node. setConfig rebuilds
 * the nodes below a hidden root, so the folder appears as the top level and is expanded.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.ide.spl.dql.GCDql;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class PseudoTableTree extends ITreeDql {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setConfig runs, and is replaced by a new node on every call.
	 */
	private DqlTreeNode pseudoTableRoot;

	public PseudoTableTree() {
		setModel(new DefaultTreeModel(new DqlTreeNode("")));
	}

	public DqlTreeNode getPseudoTableRoot() {
		return pseudoTableRoot;
	}

	/**
	 * lmd must not be null. A null pseudo-table list still produces the empty folder.
	 */
	public void setConfig(LogicMetaData lmd) {
		List<PseudoTable> ptl = lmd.getPseudoTableList();
		DqlTreeNode root = getRoot();
		root.setCheckNode(isCheck);
		root.removeAllChildren();
		pseudoTableRoot = new DqlTreeNode(GCDql.TITLE_PSEUDO_TABLE, DqlTreeNode.TYPE_FOLDER);
		root.add(pseudoTableRoot);
		if (ptl != null) {
			for (PseudoTable pt : ptl) {
				DqlTreeNode tableNode = new DqlTreeNode(pt,
						DqlTreeNode.TYPE_PSEUDO_TABLE);
				tableNode.setDispName(pt.getName());
				tableNode.setCheckNode(isCheck);
				pseudoTableRoot.add(tableNode);
			}
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
		// The model is notified before the folder is expanded, so that the expansion acts on the
		// new structure.
		expandPath(new TreePath(pseudoTableRoot.getPath()));
		setRootVisible(false);
	}
}
