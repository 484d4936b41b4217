package com.quatafen.nlq.dql;

import java.util.ArrayList;

/**
 * 有join语句的select from语句。
 */
class From {
	/**
	 * Tables in the order they were added; getTableNode(int) indexes into this order.
	 */
	private ArrayList<TableNode>  tableList = new ArrayList<TableNode>();

	// 构造函数
	public From() {
	}

	/**
	 * 添加表
	 * @param table TableNode 表节点
	 */
	public void addTable(TableNode table) {
		tableList.add(table);
	}
	
	/**
	 * 返回表数量
	 * @return int 表数量
	 */
	public int getTableCount() {
		return tableList.size();
	}
	
	/**
	 * 是否只有单表
	 * @return boolean
	 */
	public boolean isSingleTable() {
		if (tableList.size() == 1) return true;
		return false;
	}
	
	
	/**
	 * 返回表节点
	 * @param i int
	 * @return TableNode 表节点
	 */
	public TableNode getTableNode(int i) {
		return tableList.get(i);
	}

	/**
	 * 返回表节点
	 * @param name String
	 * @return TableNode 表节点
	 */
	public TableNode getTableNode(String name) {
		// Returns the first match, so with duplicate names later tables are never found by name;
		// null when none match.
		for (TableNode tableNode:tableList) {
			if (tableNode.isEquals(name)) return tableNode;
		}

		return null;
	}
	
	/**
	 * Returns the live list, so changes by callers change this From.
	 */
	public ArrayList<TableNode> getTableList(){
		return tableList;
	}
	
}
