/*
 * Serves as the base class for DQL expression nodes with defaults that subclasses override. The
 * collectors add nothing, equality is by reference, the alias is null and isFieldNode is false.
 * Both rendering methods throw, so any node that must be turned into expression text has to
 * override them. The static helpers compare nullable strings and expressions for subclasses.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

/**
 * 表达式节点基类
 *
 */
public abstract class INode {
    /**
     * Compare string
     * @param src
     * @param dest
     * @return
     */
    static boolean isSameString(String src, String dest) {
        // Reference equality also covers both being null.
        if (src == dest) {
            return true;
        }
        
        if (src == null) {
            return false;
        }
        
        // src is non-null here; a null dest makes String.equals return false.
        return src.equals(dest);
    }
    
    static boolean isSameExp(ExpNode src, ExpNode dest) {
        if (src == dest) {
            return true;
        }
        
        if (src == null) {
            return false;
        }
        
        // Same null handling as isSameString, with ExpNode.isEquals deciding once src is non-null.
        return src.isEquals(dest);
    }
    
    /**
     * 统计所有的字段节点
     * 
     * @param out
     */
    public void listFieldNode(List<FieldNode> out) {
    }
    
    /**
     * 统计所有的聚合节点
     * 
     * @param out
     */
    public void listGatherNode(List<GatherNode> out) {
    }
    
    /**
     * 判断表达式是否相等
     * 
     * @param dest
     * @return
     */
    public boolean isEquals(INode dest) {
        return dest == this;
    }
    
    /**
     * 获取该表达式的别名
     * @return
     */
    public String getAliasName() {
        return null;
    }
    
    // 得到字段表达式
    public void toExpression(StringBuffer out) {
        // Unchecked exception without a message for node kinds that cannot be rendered.
        throw new RuntimeException();
    }
    
    // 得到字段表达式, 转义字段的别名
    public void toFinalExpression(StringBuffer out) {
        throw new RuntimeException();
    }
    
    public boolean isFieldNode() {
        return false;
    }
    
    public void replaceTableNode(INode leftNode) {
    }
}
