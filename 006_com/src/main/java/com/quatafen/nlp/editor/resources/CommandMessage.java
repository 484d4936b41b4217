package com.quatafen.nlp.editor.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class CommandMessage{
	private CommandMessage() {};
	public static MessageManager get() {
		// Points to the editor's own bundle, separate from the same-named class in
		// com.quatafen.nlp.resources.
		return MessageManager.getManager("com.quatafen.nlp.editor.resources.commandMessage");
	}
	
	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.nlp.editor.resources.commandMessage", locale);
	}
}
