/*
 * Unchecked exception for search failures, carrying a message and an integer level;
 * QueryInfo.compareTo orders failed results by that level.
 */
package com.quatafen.nlq.search;

/**
 * 查询异常类
 *
 */
public class SearchException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept apart from the superclass message, so setMessage changes what getMessage returns, while
	 * the message passed to super stays the constructor value.
	 */
	private String message;
	private int level;//级别
	
	public SearchException(String message, int level) {
		super(message);
		this.message = message;
		this.level = level;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
}
