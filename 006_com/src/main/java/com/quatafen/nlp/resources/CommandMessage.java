/*
 * Returns MessageManager instances for the nlp.resources commandMessage bundle, with or without an
 * explicit Locale; the class is static-only, so its private constructor blocks instantiation.
 */
package com.quatafen.nlp.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class CommandMessage{
	private CommandMessage() {};
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlp.resources.commandMessage");
	}
	
	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlp.resources.commandMessage", locale);
	}
}
