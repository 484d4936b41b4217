/*
 * Represents an aggregate such as sum over several tables, holding one parameter expression per
 * table and choosing among them through currentTable. Callers set the current table before
 * listFieldNode, getCurrentExpNode or toExpression, since each reads the parameter mapped to it.
 * Once the aggregate is computed, setFieldId records its result column and toFinalExpression emits
 * only that name.
 */
package com.quatafen.nlq.dql;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

// 聚合函数树节点
// 参数：
// 1、聚合名（sum,avg,count等）
// 2、opt，是opt@m中的m
// 3、参数表达式，可能为null
public class GatherNode extends INode {
	private String fnName; // 例如sum
	private String opt; // 例如sum@m的m
	private HashMap<ITableNode, ExpNode> paramMap = new HashMap<ITableNode, ExpNode>(); // 参数表达式列表，对应select中的每一个表
	private ITableNode currentTable; // 利用currentTable标识当前正在被处理的表，不使用时为null

	private String fieldId; // 聚合字段在最终结果中所对应的字段名

	public GatherNode(String fnName, String opt, ITableNode tableArray, ExpNode paramExp) {
		this.fnName = fnName;
		this.opt = opt;
		
		paramMap.put(tableArray, paramExp);
	}

	/**
	 * Pairs tables and expressions by index, so expNodeArray needs at least tableArray.length
	 * entries; a repeated table keeps its last expression.
	 */
	public GatherNode(String fnName, String opt, ITableNode[] tableArray, ExpNode[] expNodeArray) {
		this.fnName = fnName;
		this.opt = opt;
		
		for (int i = 0; i < tableArray.length; i++) {
			paramMap.put(tableArray[i], expNodeArray[i]);
		}
	}
	
	public ExpNode getExpNode(ITableNode table) {
		return paramMap.get(table);
	}
	
	// 设置当前表
	public void setCurrentTable(ITableNode table) {
		this.currentTable = table;
	}
	
	// 获得当前正在处理的表所对应的聚合参数
	public ExpNode getCurrentExpNode() {
		return paramMap.get(currentTable);
	}

	public void listFieldNode(List<FieldNode> r) {
		ExpNode paramExp = paramMap.get(currentTable);
		if (paramExp != null) {
			paramExp.listFieldNode(r);
		}
	}

	public void listGatherNode(List<GatherNode> r) {
		if (!r.contains(this)) // 聚合GatherNode类型不用再去遍历参数内容，因为无法嵌套聚合
		{
			r.add(this);
		}
	}

	public boolean isEquals(INode o) {
		if (!(o instanceof GatherNode))
			return false;
		
		GatherNode gn = (GatherNode) o;
		if (!isSame(gn.fnName, fnName)) return false;
		if (!isSame(gn.opt, opt)) return false;
		
		// Sizes must match and every table must map to an equal expression; a table missing from
		// the other map yields null, which matches only a null expression.
		int size = paramMap.size();
		if (size != gn.paramMap.size()) return false;
		
		Set<Map.Entry<ITableNode,ExpNode>> set = paramMap.entrySet();
		for (Iterator<Map.Entry<ITableNode,ExpNode>> itr = set.iterator(); itr.hasNext(); ) {
			Map.Entry<ITableNode,ExpNode> node = itr.next();
			ExpNode expNode1 = node.getValue();
			ExpNode expNode2 = gn.paramMap.get(node.getKey());
			if (!isSame(expNode1, expNode2)) return false;
		}

		return true;
	}

	public void toExpression(StringBuffer expBuf) {
		expBuf.append(getFnName());

		if (opt != null) {
			expBuf.append(opt);
		}

		// When the current table has no parameter, or no table is set, the text null goes inside
		// the parentheses, e.g. sum(null).
		ExpNode paramExp = paramMap.get(currentTable);
		expBuf.append('(');
		if (paramExp != null) {
			paramExp.toExpression(expBuf);
		} else {
			expBuf.append("null");
		}

		expBuf.append(')');
	}

	// 对于聚合，替换为填充数据集中的字段，此聚合的唯一编号已经记录到fieldId属性中
	public void toFinalExpression(StringBuffer expBuf) {
		expBuf.append(fieldId);
	}

	// 设置聚合的唯一编号
	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	// 返回聚合的唯一编号
	public String getFieldId() {
		return fieldId;
	}
	
	/**
	 * Lower-cased, so SUM and sum render alike; isEquals still compares the raw names.
	 */
	public String getFnName() {
		return fnName.toLowerCase();
	}
}
