/*
 * Keeps the from clause's table nodes in the order they were added, and finds them by position or
 * by name or alias.
 */
package com.quatafen.dm.query.dql;

import java.util.ArrayList;

/**
 * SQL查询的from子句，主要是表列表
 *
 */
class From {
	private ArrayList<TableNode> tableList;// 表列表
	
	public From() {
		tableList = new ArrayList<TableNode>();
	}
	
	/**
	 * 添加表
	 * @param table 表
	 */
	public void addTable(TableNode table) {
		tableList.add(table);
	}
	
	public int getTableCount() {
		return tableList.size();
	}
	
	public boolean isSingleTable() {
		if (tableList.size() == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 根据序号从表列表中返回表节点
	 * @return
	 */
	public TableNode getTableNode(int i) {
		return tableList.get(i);
	}
	
	/**
	 * 根据给定的名称从已有的已经存在的表列表中获取对应的表节点
	 * @param name 表名称或者别名
	 * @return
	 */
	public TableNode getTableNode(String name) {
		// The first table whose isEquals accepts the name wins; null means no table matches.
		for (TableNode table : tableList) {
			if (table.isEquals(name)) {
				return table;
			}
		}
		return null;
	}
	
	/**
	 * Returns the live list, so changes made through it affect this clause.
	 */
	public ArrayList<TableNode> getTableList() {
		return tableList;
	}

}
