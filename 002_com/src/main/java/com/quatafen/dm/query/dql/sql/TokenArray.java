package com.quatafen.dm.query.dql.sql;

import com.quatafen.dm.query.dql.Token;

/**
 * SQL语句的Token数组
 *
 */
public class TokenArray {
	private Token []tokens;
	private int start; // 开始位置
	/**
	 * Exclusive end: the tokens used run from start to next minus 1.
	 */
	private int next; // 结束位置
	
	/**
	 * 构建Token数组
	 * @param tokens Token数组
	 * @param start 开始位置
	 * @param next 结束位置
	 */
	public TokenArray(Token []tokens, int start, int next) {
		this.tokens = tokens;
		this.start = start;
		this.next = next;
	}
	
	/**
	 * 取Token列表
	 * @return
	 */
	public Token[] getTokens() {
		return tokens;
	}
	
	/**
	 * 取开始位置
	 * @return
	 */
	public int getStart() {
		return start;
	}

	/**
	 * 取结束位置
	 * @return
	 */
	public int getNext() {
		return next;
	}
}
