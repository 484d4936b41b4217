/*
 * Represents an aggregate call such as a count over a field, keeping one parameter expression per
 * table node in a map. The current table chosen by setCurrentTable decides which parameter
 * listFieldNode, getCurrentExpNode and toExpression use, so it must be set before those calls.
 * Without it, the map lookup gives null: no fields are listed and the argument is rendered as
 * null. fieldId names the column that holds the computed value, and toFinalExpression writes only
 * that name.
 */
package com.quatafen.dm.query.dql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 聚合函数表达式，如count(region.capital)
 *
 */
public class GatherNode extends INode {
    // 各表对应的聚合参数表达式
    private HashMap<ITableNode, ExpNode> paramExpMap = new HashMap<ITableNode, ExpNode>();
    /**
     * Null until setCurrentTable is called; a HashMap lookup with a null key then finds nothing
     * unless null was stored as a key.
     */
    private ITableNode currentTable;
    private String opt;
    private String fieldId;
    // 函数名称
    private String fnName;

    /**
     * 构造聚合表达式
     * 
     */
    public GatherNode(String fnName, String opt, ITableNode tableNode, ExpNode paramExp) {
        this.fnName = fnName;
        this.opt = opt;
        paramExpMap.put(tableNode, paramExp);
    }

    /**
     * 构造聚合表达式
     * 
     */
    public GatherNode(String fnName, String opt, ITableNode[] tableNodes, ExpNode[] paramExps) {
        this.fnName = fnName;
        this.opt = opt;
        // tableNodes and paramExps are paired by index, so paramExps must be at least as long; a
        // repeated table node keeps the later expression.
        for (int i=0; i<tableNodes.length; i++) {
            paramExpMap.put(tableNodes[i], paramExps[i]);
        }
    }

    /**
     * 获取指定表的聚合函数的表达式
     * 
     * @param tableNode
     * @return
     */
    public ExpNode getExpNode(ITableNode tableNode) {
        return paramExpMap.get(tableNode);
    }

    /**
     * 设置当前表
     * 
     * @param currentTable
     */
    public void setCurrentTable(ITableNode currentTable) {
        this.currentTable = currentTable;
    }

    /**
     * 获取当前的聚合表达式
     * 
     * @return
     */
    public ExpNode getCurrentExpNode() {
        return paramExpMap.get(currentTable);
    }

    /**
     * 统计所有的字段节点
     */
    public void listFieldNode(List<FieldNode> out) {
        ExpNode paramExp = paramExpMap.get(currentTable);
        if (paramExp != null) {
            paramExp.listFieldNode(out);
        }
    }
    
    /**
     * 统计所有的聚合节点
     */
    public void listGatherNode(List<GatherNode> out) {
        // List.contains relies on equals, which is not overridden here, so a node is added at most
        // once by identity and a distinct but isEquals-equal node is still added.
        if (!out.contains(this)) {
            out.add(this);
        }
    }

    /**
     * 比较两个聚合函数是否相等
     */
    public boolean isEquals(INode node) {
        if (!(node instanceof GatherNode)) {
            return false;
        }

        GatherNode other = (GatherNode) node;
        // Names are compared as stored, not lowercased, so "SUM" and "sum" are not equal here even
        // though getFnName renders both the same.
        if (!isSameString(other.fnName, fnName) ||
            !isSameString(other.opt, opt)) {
            return false;
        }

        // When the sizes match, each table here is looked up in the other map. A table missing
        // there yields null, and isSameExp then decides the result.
        int size = paramExpMap.size();
        // Maps of different sizes cannot pair every table, so the node comparison stops early.
        if (size != other.paramExpMap.size()) {
            return false;
        }

        Set<Map.Entry<ITableNode, ExpNode>> set = paramExpMap.entrySet();
        Iterator<Map.Entry<ITableNode, ExpNode>> itr = set.iterator();
        while (itr.hasNext()) {
            Map.Entry<ITableNode, ExpNode> entry = itr.next();
            ExpNode expNode1 = entry.getValue();
            ExpNode expNode2 = other.paramExpMap.get(entry.getKey());
            if (!isSameExp(expNode1, expNode2)) {
                return false;
            }
        }

        return true;
    }

    // 得到字段表达式
    public void toExpression(StringBuffer out) {
        // Writes the lowercased name, then opt, then the current table's parameter in parentheses;
        // fnName "SUM" with opt null and a parameter rendering x gives sum(x).
        out.append(getFnName());
        if (opt != null) {
            out.append(opt);
        }

        out.append('(');
        ExpNode paramExp = paramExpMap.get(currentTable);
        if (paramExp != null) {
            paramExp.toExpression(out);
        } else {
            out.append("null");
        }

        out.append(')');
    }
    
    // 得到字段表达式
    public void toFinalExpression(StringBuffer out) {
        // If setFieldId was never called, StringBuffer.append writes the text null.
        out.append(fieldId);
    }
    
    /**
     * 设置字段名，用于存放表达式的值
     * @param fieldId
     */
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }
    
    /**
     * 获取字段名，用于存放表达式的值
     * @return
     */
    public String getFieldId() {
        return fieldId;
    }
    
    /**
     * 获得函数名
     * @return
     */
    public String getFnName() {
        // Lowercased on each call; a null fnName throws NullPointerException.
        return fnName.toLowerCase();
    }
}
