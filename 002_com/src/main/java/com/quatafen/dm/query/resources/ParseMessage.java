/*
 * Returns the message manager for the query parser's localized messages, either for the default
 * locale or for a given one.
 */
package com.quatafen.dm.query.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 本地化资源类
 *
 */
public class ParseMessage {
	/**
	 * 构造函数
	 */
	private ParseMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.dm.query.resources.parseMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.dm.query.resources.parseMessage", locale);
	}
}
