/*
 * Wraps one token. Every predicate, comparison and rendering call delegates to it, and
 * toExpression and toFinalExpression write the same text.
 */
package com.quatafen.dm.query.dql;

/**
 * SQL表达式结点，用于表达式值存放，包括：1、普通的标识符（变量）或数值，2、运算符，3、逗号，4、关键字
 *
 */
public class NormalNode extends INode {
	private Token token;
	
	/**
	 * 构造函数
	 * @param token 表达式值
	 */
	public NormalNode(Token token) {
		this.token = token;
	}

	/**
	 * 判断是否是逻辑运算符
	 * @return boolean，true:是，false：不是
	 */
	public boolean isLogicalOperator() {
		return token.isLogicalOperator();
	}

	/**
	 * 判断是否是运算符Not
	 * @return boolean，true:是，false：不是
	 */
	public boolean isNotOperator() {
		return token.isKeyWord("NOT");
	}

	/**
	 * 判断是否是逗号
	 * @return boolean，true:是，false：不是
	 */
	public boolean isComma() {
		return token.isComma();
	}

	public boolean isEquals(INode node) {
		if (node instanceof NormalNode) {
			NormalNode normalNode = (NormalNode)node;
			// Two nodes are equal when their tokens are equal; other node kinds never match.
			return normalNode.token.equals(token);
		} else {
			return false;
		}
	}

	public boolean isEquals(String id) {
		return token.equals(id);
	}

	public Token getToken() {
		return token;
	}

	public void toExpression(StringBuffer out) {
		token.toExpression(out);
	}

	public void toFinalExpression(StringBuffer out) {
		// The final form is identical to the plain form for a single token.
		token.toExpression(out);
	}
}
