/*
 * Static access to the MessageManager that holds IDE prompt messages, for the default locale or a
 * given one. The private constructor blocks instances.
 */
package com.quatafen.nlq.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 获取IDE提示信息
 *
 */
public class IdeMessage {
	private IdeMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlq.resources.ideMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlq.resources.ideMessage",
				locale);
	}
}
