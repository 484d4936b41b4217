/*
 * Tree showing a list of TableItem objects, each with its DataItem children, beneath a root titled
 * with the table-item title. selectView and resetNode are left empty here.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.ide.spl.dql.GCDql;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public abstract class TableItemTree extends ITreeDql {
	private static final long serialVersionUID = 1L;

	public TableItemTree() {
		setModel(new DefaultTreeModel(new DqlTreeNode(GCDql.TITLE_TABLE_ITEM)));
	}

	/**
	 * A null list returns at once and keeps the current nodes. An empty list clears the root.
	 * Table nodes show the item's name and field nodes show each data item's name.
	 */
	public void setTableItemList(List<TableItem> til) {
		if (til == null)
			return;
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		root.removeAllChildren();

		List<DataItem> fil = null;
		for (int i = 0; i < til.size(); i++) {
			TableItem ti = til.get(i);
			DqlTreeNode tableNode = new DqlTreeNode(ti,
					DqlTreeNode.TYPE_TABLE);
			tableNode.setDispName(ti.getName());
			fil = ti.getDataItemList();
			if (fil != null) {
				for (int j = 0; j < fil.size(); j++) {
					DataItem fi = fil.get(j);
					DqlTreeNode fieldNode = new DqlTreeNode(fi,
							DqlTreeNode.TYPE_FIELD);
					fieldNode.setDispName(fi.getName());
					tableNode.add(fieldNode);
				}
			}
			root.add(tableNode);
		}
		treeModel.nodeStructureChanged(root);

	}

	/**
	 * Does nothing in this tree, and neither does resetNode below.
	 */
	@Override
	public void selectView(String viewName,byte viewType) {
	}
	
	@Override
	public void resetNode(DqlTreeNode node){
	}
}
