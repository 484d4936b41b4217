/*
 * Static access to the MessageManager that holds search messages, for the default locale or a
 * given one. The private constructor blocks instances.
 */
package com.quatafen.nlq.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 获取检索信息
 *
 */
public class SearchMessage {
	private SearchMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlq.resources.searchMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlq.resources.searchMessage",
				locale);
	}
}
