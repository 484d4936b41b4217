/*
 * Returns the message manager for the data explorer's language resource bundle, either for the
 * default locale or for a given locale.
 */
package com.quatafen.ide.esprocw.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 数据探索器的语言资源
 *
 */
public class EwMessage {
	private EwMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.esprocw.resources.ewMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.esprocw.resources.ewMessage", locale);
	}
}
