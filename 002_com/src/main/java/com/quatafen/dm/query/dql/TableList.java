/*
 * Holds the table nodes of a query in the order they are added. Lookup by index uses the list
 * directly, and lookup by name returns the first node whose isEquals matches, or null.
 * getTableList returns the live list, so changes made through it are seen by every other method.
 */
package com.quatafen.dm.query.dql;

import java.util.ArrayList;

/**
 * 表列表
 *
 */
class TableList {
    private ArrayList<TableNode> tables = new ArrayList<TableNode>();

    /**
     * 构造器
     * 
     */
    public TableList() {
    }

    /**
     * 添加表节点
     * 
     * @param table
     */
    public void addTable(TableNode table) {
        tables.add(table);
    }
    
    /**
     * 获取表节点个数
     * @return
     */
    public int getTableCount() {
        return tables.size();
    }

    /**
     * 判断是否是单表查询
     * @return
     */
    public boolean isSingleTable() {
        // True only for exactly one table; an empty list gives false.
        return tables.size() == 1;
    }
    
    /**
     * 获取指定位置的表节点
     * @param i
     * @return
     */
    public TableNode getTableNode(int i) {
        // An index outside 0 to getTableCount() - 1 throws IndexOutOfBoundsException.
        return tables.get(i);
    }

    /**
     * 获取指定名称的表节点
     * @param name
     * @return
     */
    public TableNode getTableNode(String name) {
        for (TableNode table : tables) {
            if (table.isEquals(name)) {
                return table;
            }
        }

        return null;
    }

    /**
     * 获取表列表
     * @return
     */
    public ArrayList<TableNode> getTableList() {
        return tables;
    }
}
