/*
 * Keeps the group-by fields of a query as an ordered list of DimNode entries, each built from a
 * Table and an optional alias, along with an optional WHERE node array. Lookups by name go through
 * DimNode.isEquals, and lookups by Field compare the node's getDim() by reference. The list order
 * is shared by getDimIndex and getFieldNames, so an index from one matches a position in the
 * other.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * 分组字段列表
 *
 */
class DimContainer implements IOnNode {
    /**
     * Insertion order is significant: it defines the indexes returned by getDimIndex and the order
     * of names in getFieldNames.
     */
    private ArrayList<DimNode> dimList = new ArrayList<DimNode>();
    private NodeArray where;
    /**
     * Lazily built by getFieldNames and then reused; null until the first call.
     */
    private String[] fieldNames;

    /**
     * 构造器
     * 
     */
    public DimContainer() {
    }

    /**
     * 添加分组字段
     * 
     * @param table
     */
    public void addDim(Table table) {
        // Add dims before the first getFieldNames call, because the cached name array is not
        // rebuilt when the list grows.
        dimList.add(new DimNode(table));
    }

    /**
     * 添加分组字段
     * 
     * @param table
     * @param aliasName
     */
    public void addDim(Table table, String aliasName) {
        dimList.add(new DimNode(table, aliasName));
    }
    
    /**
     * 获得分组字段个数
     * @return
     */
    public int getDimCount() {
        return dimList.size();
    }

    /**
     * 获取WHERE节点
     * @return
     */
    public NodeArray getWhere() {
        return where;
    }

    /**
     * 设置WHERE节点
     * @param where
     */
    public void setWhere(NodeArray where) {
        this.where = where;
    }
    
    /**
     * 获取分组字段列表
     * @return
     */
    public ArrayList<DimNode> getDimList() {
        // The live list is returned, so a caller's changes affect every lookup here.
        return dimList;
    }
    
    /**
     * 获取指定名称的字段
     * @param name
     * @return
     */
    public DimNode getDim(String name) {
        // With duplicate names, the first matching node in list order is returned.
        for (DimNode dim : dimList) {
            if (dim.isEquals(name)) {
                return dim;
            }
        }
        
        return null;
    }
    
    /**
     * 获取指定名称字段的索引
     * @param name
     * @return 不存在时返回-1
     */
    public int getDimIndex(String name) {
        for (int i = 0; i < dimList.size(); i++) {
            DimNode dim = dimList.get(i);
            if (dim.isEquals(name)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * 获取指定字段的索引
     * @param dim
     * @return 不存在时返回-1
     */
    public int getDimIndex(Field dim) {
        // Reference comparison, so an equal but distinct Field object is not found and -1 results.
        for (int i = 0; i < dimList.size(); i++) {
            DimNode node = dimList.get(i);
            if (node.getDim() == dim) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * 判断是否是分组字段
     * @param name
     * @return
     */
    public boolean isDim(String name) {
        for (DimNode dim : dimList) {
            if (dim.isEquals(name)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 获得分组字段名称列表
     * @return
     */
    public String[] getFieldNames() {
        // Built once from each node's alias name; for example, dims added with aliases "a" and "b"
        // give ["a", "b"], and later calls return that same array.
        if (fieldNames == null) {
            int count = dimList.size();
            fieldNames = new String[count];
            for (int i = 0; i < count; ++i) {
                fieldNames[i] = dimList.get(i).getAliasName();
            }
        }
        
        return fieldNames;
    }
}
