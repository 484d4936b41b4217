/*
 * Returns the message manager for the monitor program's language resource bundle, either for the
 * default locale or for a given locale.
 */
package com.quatafen.ide.monitor.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 监控程序的语言资源
 *
 */
public class MonitorMessage {
	private MonitorMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.monitor.resources.monitorMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.monitor.resources.monitorMessage", locale);
	}
}
