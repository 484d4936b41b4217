/*
 * Represents a call such as year(x) in a parsed expression, rendered as name, option and the
 * parameter expression in parentheses.
 */
package com.quatafen.nlq.dql;

import java.util.List;

// 函数节点
public class FunctionNode extends INode {
	private String fnName; // 例如year
	private String opt; // 例如year@p的p
	private ExpNode paramExp; // 参数表达式，可能为null

	public FunctionNode(String fnName, String opt, ExpNode paramExp) {
		this.fnName = fnName;
		this.opt = opt;
		this.paramExp = paramExp;
	}

	public void listFieldNode(List<FieldNode> r) {
		if (paramExp != null) {
			paramExp.listFieldNode(r);
		}
	}

	public void listGatherNode(List<GatherNode> r) {
		if (paramExp != null) {
			paramExp.listGatherNode(r);
		}
	}

	public boolean isEquals(INode o) {
		if (o instanceof FunctionNode) {
			FunctionNode fd = (FunctionNode) o;
			// Two missing parameter expressions count as equal here.
			return isSame(fd.fnName, fnName) && isSame(fd.opt, opt) && isSame(fd.paramExp, paramExp);
		}

		return false;
	}

	/**
	 * The option is appended right after the name with nothing between them, and a null parameter
	 * yields empty parentheses, e.g. year with no parameter gives year().
	 */
	public void toExpression(StringBuffer expBuf) {
		expBuf.append(fnName);

		if (opt != null) {
			expBuf.append(opt);
		}

		expBuf.append('(');
		if (paramExp != null) {
			paramExp.toExpression(expBuf);
		}

		expBuf.append(')');
	}

	/**
	 * Same layout as toExpression, but the parameter is rendered in its final form.
	 */
	public void toFinalExpression(StringBuffer expBuf) {
		expBuf.append(fnName);

		if (opt != null) {
			expBuf.append(opt);
		}

		expBuf.append('(');
		if (paramExp != null) {
			paramExp.toFinalExpression(expBuf);
		}

		expBuf.append(')');
	}
	
	public void replaceTableNode(INode leftNode) {
		if (paramExp != null) {
			paramExp.replaceTableNode(leftNode);
		}
	}
}
