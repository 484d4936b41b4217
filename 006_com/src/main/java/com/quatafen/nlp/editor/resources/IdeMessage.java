/*
 * Hands out MessageManager instances for the ideMessage bundle, with or without an explicit
 * Locale; the class is static-only, so its private constructor blocks instantiation.
 */
package com.quatafen.nlp.editor.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class IdeMessage{
	private IdeMessage() {};
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlp.editor.resources.ideMessage");
	}
	
	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlp.editor.resources.ideMessage", locale);
	}
}
