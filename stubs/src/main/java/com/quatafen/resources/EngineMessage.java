// Stand-in for the missing calculation engine: the engine message bundle (engineMessage.properties beside this package).
package com.quatafen.resources;

import java.util.Locale;

import com.quatafen.common.MessageManager;

public class EngineMessage {
	private EngineMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.resources.engineMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.resources.engineMessage", locale);
	}
}
