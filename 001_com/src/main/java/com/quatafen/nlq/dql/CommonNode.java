/*
 * Holds a raw grammar token and writes it unchanged in both render modes; equality is an exact
 * String.equals comparison.
 */
package com.quatafen.nlq.dql;

/**
 * 文法的标识符节点
 */
public class CommonNode extends INode {
	private String exp;

	/**
	 * 创建文法标识符节点
	 * @param exp 字符串表达式
	 */
	public CommonNode(String exp) {
		this.exp = exp;
	}

	@Override
	public boolean isEquals(INode node) {
		if (node instanceof CommonNode) {
			CommonNode normalNode = (CommonNode) node;
			return normalNode.exp.equals(exp);
		}

		return false;
	}

	/**
	 * 判断字符串是否同当前值相等
	 * @param id 字符串
	 * @return true：相等，false：不相等
	 */
	public boolean isEquals(String id) {
		return exp.equals(id);
	}

	@Override
	public void toExpression(StringBuffer out) {
		out.append(exp);
	}

	@Override
	public void toFinalExpression(StringBuffer out) {
		out.append(exp);
	}
}
