/*
 * Tree node for the DQL view tree that holds a user object with a node type, a tristate selection
 * state, check, visible and expand flags, and an optional display name that overrides the name
 * GMDql derives from the user object. Child filtering keeps the first child list as a master copy.
 * Each filter then rebuilds the visible children from that copy by a case-insensitive substring
 * match on their titles.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GMDql;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class DqlTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	public static final byte TYPE_FOLDER = (byte) 0;
	public static final byte TYPE_TABLE = (byte) 1;
	public static final byte TYPE_FIELD = (byte) 2;
	public static final byte TYPE_PSEUDO_TABLE = (byte) 3;
	public static final byte TYPE_FIELD_VIEW_CONFIG = (byte) 4;
	public static final byte TYPE_MEASURE_SCHEMA_CONFIG = (byte) 5;

	public static final byte NOT_SELECTED = (byte) 0;
	public static final byte SELECTED = (byte) 1;
	public static final byte DONT_CARE = (byte) 2;

	/**
	 * Holds NOT_SELECTED, SELECTED or DONT_CARE. Because the field is transient, its initializer
	 * does not run on deserialization, so a restored node holds byte 0, which is NOT_SELECTED,
	 * rather than SELECTED.
	 */
	private transient byte selectedState = SELECTED;
	// 是否可以选择
	private boolean checkNode = false;
	// 是否可见
	private boolean visible = true;
	private byte type;
	// 显示的名字
	private String dispName = null;

	private String filter = null;
	/**
	 * Master child list captured on the first applyFilter call; every later filter picks from this
	 * list rather than from the current children.
	 */
	private ArrayList allChildren = null;
	// 当前节点是否需要展开
	private boolean expand = true;
	// 当前节点是否符合过滤条件
	private boolean matched = false;

	public void setFilter(String filter) {
		// Lowercased once here, so a null argument throws. Example: filter "Ord" keeps a child
		// titled "SalesOrder" and drops one titled "Items".
		this.filter = filter.toLowerCase();
		applyFilter();
	}

	private void applyFilter() {
		if (allChildren == null) {
			allChildren = new ArrayList();
			for (int i = 0; i < getChildCount(); i++) {
				allChildren.add(getChildAt(i));

			}
		}
		removeAllChildren();
		for (int c = 0; c < allChildren.size(); c++) {
			DqlTreeNode childNode = (DqlTreeNode) allChildren.get(c);
			String lowerTitle = childNode.getTitle().toLowerCase();
			if (lowerTitle.indexOf(filter) >= 0) {
				add(childNode);
			}
		}
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * Copies only the user object; type, flags, display name and children are not carried over,
	 * and the type falls back to TYPE_FOLDER.
	 */
	public DqlTreeNode deepClone() {
		Object o = getUserObject();
		return new DqlTreeNode(o);
	}

	public DqlTreeNode(Object data) {
		this(data, TYPE_FOLDER);
	}

	public DqlTreeNode(Object data, byte type) {
		setUserObject(data);
		this.type = type;
	}

	public void setMatched(boolean isMatched) {
		matched = isMatched;
	}

	public boolean isMatched() {
		return matched;
	}

	public Icon getDispIcon() {
		return getDispIcon(isRoot());
	}

	public Icon getDispIcon(boolean isRoot) {
		return GMDql.getDispIcon(type, getUserObject(), isRoot);
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public String getName() {
		return toString();
	}

	public String getTitle() {
		return toString();
	}

	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	public byte getSelectedState() {
		return selectedState;
	}

	public void setSelectedState(byte selectedState) {
		this.selectedState = selectedState;
	}

	public String toString() {
		if (dispName != null)
			return dispName;

		Object data = getUserObject();
		return GMDql.getObjectName(data);
	}

	public boolean isCheckNode() {
		return checkNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		this.checkNode = isCheckNode;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean isVisible) {
		this.visible = isVisible;
	}

	public boolean isExpand() {
		return expand;
	}

	public void setExpand(boolean isExpand) {
		this.expand = isExpand;
	}
}
