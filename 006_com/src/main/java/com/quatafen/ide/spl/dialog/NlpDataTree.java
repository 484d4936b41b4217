/*
 * Shows the tables available to the command as a tree: under a fixed root, each table parameter
 * becomes a node whose children are its field names. Clicking a non-root node selects it, and
 * double-clicking passes the node's text to addText, which subclasses implement. setParamList
 * rebuilds the children in place each time it is called.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

abstract class NlpDataTree extends JTree {
	private static final long serialVersionUID = 1L;
	private NlpDataTreeNode root;

	NlpDataTree() {
		root = new NlpDataTreeNode(IdeSplMessage.get().getMessage(
				"nlphelp.datatable"));
		setModel(new DefaultTreeModel(root));
		setCellRenderer(new NlpDataTreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);

		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// Takes the nearest row, so a click in the blank area below the last row still
				// acts on that row.
				TreePath path = getClosestPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				NlpDataTreeNode node = (NlpDataTreeNode) path
						.getLastPathComponent();
				// The root is only a heading, so it is neither selected nor inserted.
				if (node.getLevel() == 0)
					return;
				setSelectionPath(path);
				if( e.getClickCount() != 2 ) return;
				addText(node.toString());
			}
		});
		// Double-clicks never expand or collapse a node, so a double-click only inserts text.
		setToggleClickCount(Integer.MAX_VALUE);
	}

	protected abstract void addText(String str);

	/**
	 * 设置表函数参数列表
	 */
	void setParamList(ParamList paramList) {
		// Cleared first so that repeated calls do not pile up nodes; a null list leaves just the
		// root.
		root.removeAllChildren();
		DefaultTreeModel dtm = (DefaultTreeModel) getModel();
		if (paramList != null) {
			for (int i = 0; i < paramList.count(); i++) {
				Param p = paramList.get(i);
				Object val = p.getValue();
				// Only parameters whose value is a Sequence with a data structure are listed; for
				// example, a parameter T holding a sequence with fields id and name gives T with
				// children id and name.
				if (val instanceof Sequence) {
					Sequence seq = (Sequence) val;
					DataStruct ds = seq.dataStruct();
					if (ds == null)
						continue;
					NlpDataTreeNode node = new NlpDataTreeNode(p.getName());
					int cols = ds.getFieldCount();
					for (int ii = 0; ii < cols; ii++) {
						NlpDataTreeNode chNode = new NlpDataTreeNode(
								ds.getFieldName(ii));
						node.add(chNode);
					}
					root.add(node);
				}
			}
		}
		dtm.setRoot(root);
		// Children were changed directly on the nodes, so the model must be told before the view
		// redraws them.
		dtm.nodeStructureChanged(root);
	}
}
