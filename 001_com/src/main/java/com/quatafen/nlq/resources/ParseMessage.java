/*
 * Static access to the MessageManager that holds syntax-analysis messages, for the default locale
 * or a given one. The private constructor blocks instances.
 */
package com.quatafen.nlq.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 获取语法分析信息
 *
 */
public class ParseMessage {
	private ParseMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlq.resources.parseMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlq.resources.parseMessage",
				locale);
	}
}
