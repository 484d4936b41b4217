/*
 * A Swing tree node carrying a user object plus a type code, check-box state, display name and a
 * few flags. Its label is the display name when set, otherwise GMQuery.getObjectName of the user
 * object, and getName and getTitle both return that label. Filtering hides children whose label
 * lacks the filter text, by caching the full child list once and re-adding the matching ones on
 * each call.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.editor.GMQuery;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 菜单树节点
 *
 */
public class QueryTreeNode extends DefaultMutableTreeNode{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 文件夹
	 */
	public static final byte TYPE_FOLDER = 0;
	
	/**
	 * 枚举类型
	 */
	public static final byte TYPE_ENUM_TYPE = 1;
	
	/**
	 * 函数类型
	 */
	public static final byte TYPE_FUNCTION = 2;
	
	/**
	 * 方法类型
	 */
	public static final byte TYPE_METHOD = 3;
	
	/**
	 * 类型
	 */
	public static final byte TYPE_TYPE = 5;
	
	/**
	 * 表类型
	 */
	public static final byte TYPE_TABLE_TYPE = 6;
	
	/**
	 * 序列类型
	 */
	public static final byte TYPE_SEQUENCE_TYPE = 7;
	
	/**
	 * 没选中
	 */
	public static final byte NOT_SELECTED = 0;
	
	/**
	 * 选中
	 */
	public static final byte SELECTED = 1;
  	
	/**
  	 * 不关心
	 */
	public static final byte DONT_CARE = 2;

    /**
     * 复选框的选中状态
     */
    private transient byte selectedState = SELECTED;
    
	/**
	 * 是否为选择节点，是：节点前面有复选框；
	 */
	private boolean isCheckNode = false;
	
	/**
	 * 是否可见
	 */
	private boolean isVisible = true;
	
	/**
	 * 节点类型
	 */
	private byte type;
	
	/**
	 * 显示名称，为空时按原来的名称展示；
	 */
	private String dispName = null;
	
	/**
	 * 过滤
	 */
	private String filter = null;
	
	/**
	 * 缓存子节点
	 */
	private ArrayList childBuffer = null;

	/**
	 * filter must not be null, since it is lower-cased straight away; it is stored in lower case.
	 */
	public void setFilter(String filter) {
		this.filter = filter.toLowerCase();
		filter();
	}

	/**
	 * 根据输入的过滤器，保留有效节点
	 */
	private void filter() {
		// The first call snapshots the current children and later calls filter from that snapshot,
		// so children hidden by an earlier filter return when the text widens.
		if (childBuffer == null) {//没有经过过滤时，先缓存全部数据
			childBuffer = new ArrayList();
			for (int i = 0; i < getChildCount(); i++) {
				childBuffer.add(getChildAt(i));
			}
		}
		removeAllChildren();//从树中移除其他所有数据
		for (int c = 0; c < childBuffer.size(); c++) {
			QueryTreeNode childNode = (QueryTreeNode) childBuffer.get(c);
			String lowerTitle = childNode.getTitle().toLowerCase();
			// Case-insensitive substring test on the label; an empty filter keeps every cached
			// child, and filter "ab" keeps a child titled "Table".
			if (lowerTitle.indexOf(filter) >= 0) {//标题中包含过滤文字，才在树中添加
				add(childNode);
			}
		}
	}

	public String getFilter() {
		return filter;
	}

	/**
	 * 深度复制
	 * @return
	 */
	public QueryTreeNode deepClone(){
		// Copies the user object, type, display name and check settings; the copy has no filter
		// or cached children.
		Object o = getUserObject();
		QueryTreeNode node = new QueryTreeNode(o, type);
		node.dispName = dispName;
		node.isCheckNode = isCheckNode;
		node.selectedState = selectedState;
		return node;
	}
	
	/**
	 * 构造函数
	 * @param data 节点数据
	 */
	public QueryTreeNode(Object data){
		// Nodes built from data alone get the folder type.
		this(data, TYPE_FOLDER);
	}

	/**
	 * 构造函数
	 * @param data 节点数据
	 * @param type 节点类型
	 */
	public QueryTreeNode(Object data, byte type){
		setUserObject(data);
		this.type = type;
	}

	/**
     * 匹配标记
     */
    private boolean isMatched = false;

    /**
     * 设置匹配标记
     *
     * @param isMatched boolean
     */
    public void setMatched(boolean isMatched) {
        this.isMatched = isMatched;
    }

    /**
     * 获取匹配标记
     *
     * @return boolean
     */
    public boolean isMatched() {
        return isMatched;
    }
	
	/**
	 * 获取节点类型对应的图标
	 */
	public Icon getDispIcon() {
		// Whether this node is currently the tree's root is passed on to GMQuery to pick the icon.
		return getDispIcon(isRoot());
	}
	
	/**
	 * 获取节点类型对应的图标
	 * @param isRoot
	 * @return
	 */
	public Icon getDispIcon(boolean isRoot){
		return GMQuery.getDispIcon(type, getUserObject(), isRoot);
	}
	
	/**
	 * 获取节点类型
	 * @return
	 */
	public byte getType(){
		return type;
	}
	
	/**
	 * 设置节点类型
	 * @param type
	 */
	public void setType(byte type){
		this.type = type;
	}
	
	public String getName() {
		return toString();
	}
	
	public String getTitle() {
		return toString();
	}
	
	/**
	 * 设置显示的名称
	 */
	public void setDispName(String dispName){
		this.dispName = dispName;
	}

    /**
     * 获取节点选中状态
     *
     * @return byte 选中状态
     */
    public byte getSelectedState() {
        return selectedState;
    }

    /**
     * 设置节点选中状态
     *
     * @param s byte
     */
    public void setSelectedState(byte s) {
        // The states defined here are NOT_SELECTED, SELECTED and DONT_CARE; new nodes start as
        // SELECTED.
        selectedState = s;
    }

 	public String toString(){
		// A display name, when set, overrides the user object's name in the label, in getName and
		// getTitle, and in filtering.
		if(dispName != null){
			return dispName;
		}else{
			Object data = getUserObject();
			return GMQuery.getObjectName(data);
		}
	}

	public boolean isCheckNode() {
		return isCheckNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		this.isCheckNode = isCheckNode;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	
	
	private boolean isExpand = true;
	/**
	 * 是否展开
	 * @return
	 */
	public boolean isExpand() {
		return isExpand;
	}
	
	/**
	 * 设置是否展开
	 */
	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
	}
}
