/*
 * Wraps a single token, such as a comparison operator, and renders it the same way in both
 * expression forms.
 */
package com.quatafen.nlq.dql;

import com.quatafen.dm.query.dql.Token;

// 例如 > < >= <= is like
public class NormalNode extends INode {
	private Token token;

	public NormalNode(Token token) {
		this.token = token;
	}
	
	/**
	 * Both operator checks delegate to the token, the second matching the keyword NOT.
	 */
	public boolean isLogicalOperator() {
		return token.isLogicalOperator();
	}
	public boolean isNotOperator() {
		return token.isKeyWord("NOT");
	}

	public boolean isEquals(INode o) {
		if (o instanceof NormalNode) {
			NormalNode cd = (NormalNode) o;
			return cd.token.equals(token);
		}

		return false;
	}

	public boolean isEquals(String id) {
		return token.equals(id);
	}
	
	public Token getToken() {
		return token;
	}

	public void toExpression(StringBuffer expBuf) {
		token.toExpression(expBuf);
	}

	public void toFinalExpression(StringBuffer expBuf) {
		token.toExpression(expBuf);
	}
}
