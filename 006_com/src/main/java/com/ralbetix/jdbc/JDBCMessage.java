/*
 * Returns the driver's message manager for the default locale or for a given one; the class has
 * only static methods.
 */
package com.ralbetix.jdbc;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * JDBC驱动的本地化资源
 */
public class JDBCMessage {
	private JDBCMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.ralbetix.jdbc.jdbcMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.ralbetix.jdbc.jdbcMessage", locale);
	}
}
