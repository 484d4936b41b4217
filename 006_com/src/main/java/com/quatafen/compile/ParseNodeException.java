package com.quatafen.compile;

/**
 * Wrong SPL syntax exceptions.
 *
 */

// 该异常是用于语法解析错误的异常提示
public class ParseNodeException extends RuntimeException {
	/**
	 * Unchecked, so parsing code can throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 存在语法异常
	 */
	public ParseNodeException() {
		super();
	}
	/**
	 * 存在语法异常
	 * @param message 异常提信息
	 */
	public ParseNodeException(String message) {
		super(message);
	}
}
