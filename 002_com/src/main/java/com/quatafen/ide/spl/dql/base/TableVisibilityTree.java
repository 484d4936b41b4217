/*
 * Tree listing TableVisibility entries, with each table's invisible fields as child nodes under a
 * root titled with the table-visibility title. selectView and resetNode are empty.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.ide.spl.dql.GCDql;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public abstract class TableVisibilityTree extends ITreeDql {
	private static final long serialVersionUID = 1L;

	public TableVisibilityTree() {
		setModel(new DefaultTreeModel(new DqlTreeNode(GCDql.TITLE_TABLE_VISIBLE)));
	}

	/**
	 * A null list keeps the current nodes. Otherwise the root's children are replaced and the
	 * model is notified once.
	 */
	public void setTableVisibilityList(List<TableVisibility> tvl) {
		if (tvl == null)
			return;
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		DqlTreeNode root = (DqlTreeNode) treeModel.getRoot();
		root.removeAllChildren();

		List fvl;
		for (int i = 0; i < tvl.size(); i++) {
			TableVisibility tv = tvl.get(i);
			DqlTreeNode tableNode = new DqlTreeNode(tv,
					DqlTreeNode.TYPE_TABLE);
			tableNode.setDispName(tv.getName());
			fvl = tv.getInvisibleFieldList();
			if (fvl != null) {
				for (int j = 0; j < fvl.size(); j++) {
					// Each child stores the raw entry from the invisible-field list as its user
					// object, with node type 2.
					DqlTreeNode fieldNode = new DqlTreeNode(fvl.get(j),
							(byte) 2);
					tableNode.add(fieldNode);
				}
			}
			root.add(tableNode);
		}
		treeModel.nodeStructureChanged(root);
	}
	
	/**
	 * Does nothing here, and neither does resetNode.
	 */
	@Override
	public void selectView(String viewName,byte viewType) {
	}
	
	@Override
	public void resetNode(DqlTreeNode node){
	}
}
