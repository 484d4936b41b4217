/*
 * Pairs a token array with the index where an expression starts and the index of the next usable
 * token, so a scan can resume there.
 */
package com.quatafen.dm.query.dql;

public class NodeArray {
	private Token[] tokens; // 表达式tokens
	private int start;      // 表达式开始的点
	private int next;       // 下一个有用的标记位置
	
	public NodeArray(Token[] tokens, int start, int next) {
		this.tokens = tokens;
		this.start = start;
		this.next = next;
	}
	
	public Token[] getTokens() {
		return tokens;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getNext() {
		return next;
	}
}
