/*
 * Wraps a single lexer token, sending comma, keyword and equality tests to it. DQL output repeats
 * the original text plus a space if one followed, having output uses the token's expression form,
 * and toString omits the space.
 */
package com.quatafen.nlq.mql;

import com.quatafen.dm.query.dql.Token;

class NormalNode extends INode {
	private Token token;//原子操作符
	
	public NormalNode(Token token) {
		this.token = token;
	}

	public Token getToken() {
		return token;
	}
	
	public boolean isComma() {
		return token.isComma();
	}

	public boolean isKeyWord(String keyWord) {
		return token.isKeyWord(keyWord);
	}

	//比较是否相等
	public boolean isEquals(INode other) {
		if (!(other instanceof NormalNode)) {
			return false;
		}
		
		NormalNode nn = (NormalNode)other;
		return token.equals(nn.token);
	}

	public void toDQL(StringBuffer sb) {
		sb.append(token.getOriginString());
		if (token.isHasWhitespace()) {
			sb.append(' ');
		}
	}
	
	public String toString() {
		return token.getOriginString();
	}
	
	public void toHavingSPL(StringBuffer out) {
		token.toExpression(out);
		if (token.isHasWhitespace()) {
			out.append(' ');
		}
	}
	
}
