/*
 * Tree of the physical tables and fields in a LogicMetaData. An optional Dictionary supplies
 * display names and an optional Visibility hides tables or fields. Each table becomes a child of
 * the root, with its visible fields beneath it, and the model is notified once at the end.
 * selectTableNode then finds a table node by its user object.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class TableTree extends ITreeDql {
	private static final long serialVersionUID = 1L;

	public TableTree() {
		setModel(new DefaultTreeModel(new DqlTreeNode(GCDql.TITLE_TABLE)));
	}

	/**
	 * Uses no dictionary and no visibility, so every table and field is shown under its own name.
	 */
	public void setConfig(LogicMetaData lmd) {
		setConfig(lmd, null, null);
	}

	public void setConfig(LogicMetaData lmd, Dictionary dct, Visibility vsb){
		List<Table> tl = lmd.getTableList();
		DqlTreeNode root = getRoot();
		root.setCheckNode(isCheck);
		root.removeAllChildren();
		// With no tables, the root is still cleared and the model notified, so old nodes do not
		// stay on screen.
		if (tl == null) {
			((DefaultTreeModel) getModel()).nodeStructureChanged(root);
			return;
		}
		List<TableItem> til = null;
		if (dct != null) {
			til = dct.getTableItemList();
		}
		for (int i = 0; i < tl.size(); i++) {
			Table t = tl.get(i);
			TableVisibility tv = null;
			if (vsb != null) {
				tv = vsb.getTableVisibility(t.getName());
			}
			// A table whose visibility reports 0 is left out entirely, fields included.
			if(tv!=null&&tv.isVisible()==0){
				continue;
			}
			DqlTreeNode tableNode = new DqlTreeNode(t,
					DqlTreeNode.TYPE_TABLE);
			tableNode.setDispName(t.getName());
			tableNode.setCheckNode(isCheck);
			root.add(tableNode);
			TableItem ti = null;
			if (til != null) {
				ti = GMDql.getTableItemByTableName(til, t.getName());
			}
			List<DataItem> dil = null;
			if (ti != null) {
				// A dictionary item matched by table name replaces the shown table name and
				// supplies the data items used to rename fields.
				tableNode.setDispName(ti.getName());
				dil = ti.getDataItemList();
			}
			List ifl = null;
			if(tv!=null){
				ifl = tv.getInvisibleFieldList();
			}
			List<Field> fl = t.getFieldList();
			if (fl != null) {
				for (int j = 0; j < fl.size(); j++) {
					Field f = fl.get(j);
					// The invisible-field list is checked against field names, so a listed name
					// hides that field.
					if(ifl!=null&&ifl.contains(f.getName())){
						continue;
					}
					DqlTreeNode fieldNode = new DqlTreeNode(
							f, DqlTreeNode.TYPE_FIELD);
					fieldNode.setCheckNode(isCheck);
					tableNode.add(fieldNode);

					// A field keeps its default display unless a data item matches its name.
					DataItem di = GMDql.getDataItemByDataName(
							dil, f.getName());
					if (di != null) {
						fieldNode.setDispName(di.getName());
					}
				}
			}
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(root);
	}

	/**
	 * Matches nodes by equals on the user object. The loop does not stop at a match, so with
	 * duplicates the last matching node ends up selected.
	 */
	public void selectTableNode(Table table) {
		if (table == null) {
			return;
		}
		DqlTreeNode root = getRoot();
		int size = root.getChildCount();
		for (int i = 0; i < size; i++) {
			DqlTreeNode tableNode = (DqlTreeNode) root.getChildAt(i);
			if (table.equals(tableNode.getUserObject())) {
				TreePath path = new TreePath(tableNode.getPath());
				setSelectionPath(path);
				scrollPathToVisible(path);
			}
		}
	}
}
