/*
 * Tree node holding a user object and a byte type (folder, table, field or a config kind), an
 * optional display-name override, check, selection, visibility and expansion flags, and a
 * substring filter over its direct children. toString returns dispName when set, otherwise
 * GMQuery.getObjectName of the user object; getName and getTitle both return that. setFilter
 * snapshots the original children into allChildren on first use and then re-adds only those whose
 * title contains the filter.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GMQuery;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Extends DefaultMutableTreeNode for tree in panel
 *
 */
public class QueryTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;

	/** 目录类型 */
	public static final byte TYPE_FOLDER = 0;

	/** 数据表类型 */
	public static final byte TYPE_TABLE = 1;

	/** 字段类型 */
	public static final byte TYPE_FIELD = 2;
	
	/** 字段型视图配置信息类型 */
	public static final byte TYPE_FIELD_VIEW_CONFIG = 4;

	/** 维度视图模式信息类型 */
	public static final byte TYPE_MEASURE_SCHEMA_CONFIG = 5;
	
	/** 没有选中 */
	public static final byte NOT_SELECTED = 0;

	/** 选中 */
	public static final byte SELECTED = 1;

	/** 无所谓 */
	public static final byte DONT_CARE = 2;

	/** 结点的类型, 可以是目录, 数据表或字段 */
	private byte type;

	/** 显示的结点名称 */
	private String dispName = null;

	// 过滤条件
	private String filter = null;

	//记录所有的子节点
	private ArrayList allChildren = null;
	
	private boolean expand = true;

	//如果该节点满足条件,或者有子节点满足,此值设为true
	private boolean matched = false;

	/**
	 * 设置过滤
	 */
	public void setFilter(String filter) {
		// The filter is lower-cased here and titles in applyFilter, so matching ignores case; a
		// null filter throws NullPointerException here.
		this.filter = filter.toLowerCase();
		applyFilter();
	}

	/**
	 * 执行过滤
	 */
	private void applyFilter() {
		//记录所有的子节点
		if( allChildren==null ){
			// The snapshot is taken only on the first filter, so children added to this node later
			// are not in it and are dropped by the next filter.
			allChildren = new ArrayList();
			for (int i = 0; i < this.getChildCount(); i++) {
				allChildren.add( this.getChildAt(i) );
			}
		}

		//删掉所有子节点,将匹配条件的子节点再加上.
		removeAllChildren();
		for (int c = 0; c < allChildren.size(); c++) {
			QueryTreeNode childNode = (QueryTreeNode)allChildren.get(c);
			String lowerTitle = childNode.getTitle().toLowerCase();
			// Only direct children are tested. An empty filter gives indexOf 0 and restores every
			// child; filter "ta" keeps "Data" and "Table" but drops "Field".
			if( lowerTitle.indexOf(filter)>=0  ) { //满足条件
				this.add(childNode);
			}
		}
	}

	/**
	 * 获取过滤条件
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Create a new node with the same user object as this node
	 */
	public QueryTreeNode deepClone() {
		// Copies only this node: the user object is shared and type, dispName, checkNode and
		// selectedState are copied, while children, filter, matched, visible and expand keep their
		// defaults.
		Object o = getUserObject();
		QueryTreeNode node = new QueryTreeNode(o, type);
		node.dispName = dispName;
		node.checkNode = checkNode;
		node.selectedState = selectedState;
		return node;
	}
	
	/**
	 * 初始化一个结点
	 * 
	 * @param data --
	 *            结点数据, 一般是表名或字段
	 */
	public QueryTreeNode(Object data) {
		// The one-argument form makes a folder node.
		this(data, TYPE_FOLDER);
	}

	/**
	 * 初始化一个结点
	 * 
	 * @param data --
	 *            结点数据, 一般是表名或字段
	 */
	public QueryTreeNode(Object data, byte type) {
		super();
		setUserObject(data);
		this.type = type;
	}

	public void setMatched( boolean isMatched) {
		this.matched = isMatched;
	}

	public boolean isMatched() {
		return matched;
	}
	
	public Icon getDispIcon(){
		return getDispIcon( this.isRoot() );
	}
	
	public Icon getDispIcon( boolean isRoot){
		return GMQuery.getDispIcon( type, getUserObject(), isRoot );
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

	// for display
	public String getTitle() {
		return toString();
	}

	/**
	 * 设置显示的名称
	 * @param dispName 显示的名称
	 */
	public void setDispName(String dispName) {
		this.dispName = dispName;
	}

	/** 是否被选中了 */
	private transient byte selectedState = SELECTED;

	/**
	 * 获取结点选择的状态
	 * @return 结点选择的状态
	 */
	public byte getSelectedState() {
		return selectedState;
	}

	/**
	 * 设置结点选择的状态
	 * @param selectedState 结点选择的状态
	 */
	public void setSelectedState(byte selectedState) {
		this.selectedState = selectedState;
	}

	/**
	 * 重写父类的toString()方法
	 * 
	 * @return 显示的名称
	 */
	public String toString() {
		if (dispName != null) {
			return dispName;
		}

		Object data = getUserObject();
		return GMQuery.getObjectName(data);
	}

	/** 是否是checkNode */
	private boolean checkNode = false;

	/**
	 * 判断该结点类型是否可以选择
	 * @return 如果可以选择则返回true
	 */
	public boolean isCheckNode() {
		return checkNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		this.checkNode = isCheckNode;
	}

	private boolean visible = true; //该Field或Folder是否显示.

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isExpand(){
		return expand;
	}
	
	public void setExpand( boolean isExpand ){
		this.expand = isExpand;
	}
}
