/*
 * Represents a function call with an optional option string and an optional parameter expression.
 * Field and aggregate listing and table-node replacement are forwarded to the parameters. Both
 * text forms write the name, then the option, then the parameters in parentheses.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

/**
 * 函数节点实现，由函数名称、参数列表两个关键信息构成
 * 参数列表为一个表达式节点，也可以为一个子查询或者一个空集合
 *
 */
public class FunctionNode extends INode {
	private String fnName;// 函数名称
	private String opt;// 函数选项
	private ExpNode paramExp;// 参数列表对应的节点
	
	public FunctionNode(String fnName, String opt, ExpNode paramExp) {
		this.fnName = fnName;
		this.opt = opt;
		this.paramExp = paramExp;
	}
	
	public void listFieldNode(List<FieldNode> out) {
		if (paramExp != null) {
			paramExp.listFieldNode(out);
		}
	}
	
	public void listGatherNode(List<GatherNode> out) {
		if (paramExp != null) {
			paramExp.listGatherNode(out);
		}
	}
	
	/**
	 * 判断两个函数节点是否相等
	 */
	public boolean isEquals(INode node) {
		if (node instanceof FunctionNode) {
			FunctionNode functionNode = (FunctionNode)node;
			// paramExp may be null; equality then relies on isSameExp treating two nulls as
			// equal.
			return isSameString(functionNode.fnName, fnName) &&
				isSameString(functionNode.opt, opt) &&
				isSameExp(functionNode.paramExp, paramExp);
		} else {
			return false;
		}
	}
	
	/**
	 * 生成表达式，含别名
	 * @param out
	 */
	public void toExpression(StringBuffer out) {
		// Example: name sum, no option, parameter a gives sum(a); with no parameter expression it
		// gives sum().
		out.append(fnName);
		if (opt != null) {
			out.append(opt);
		}
		out.append('(');
		if (paramExp != null) {
			paramExp.toExpression(out);
		}
		out.append(')');
	}

	/**
	 * 生成函数的最终表达式
	 */
	public void toFinalExpression(StringBuffer out) {
		// Same layout as toExpression, but the parameters are written in their final form, so a
		// raw field parameter makes this throw.
		out.append(fnName);
		if (opt != null) {
			out.append(opt);
		}
		out.append('(');
		if (paramExp != null) {
			paramExp.toFinalExpression(out);
		}
		out.append(')');
	}
	
	/**
	 * 表达式用于OLAP关联，需要改变主表的字段链，即维表字段与事实表字段关联
	 * 所以，主表字段链的结束节点要替换掉
	 * @param leftNode 事实表节点
	 */
	public void replaceTableNode(INode leftNode) {
		if (paramExp != null) {
			paramExp.replaceTableNode(leftNode);
		}
	}

}
