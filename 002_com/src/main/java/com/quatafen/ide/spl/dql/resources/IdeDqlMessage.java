/*
 * Gives access to the message bundle of the DQL designer resources through MessageManager, for the
 * default locale or for a given one; the class holds no state.
 */
package com.quatafen.ide.spl.dql.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * Messages of the DQL metadata designer.
 */
public class IdeDqlMessage {
	private IdeDqlMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.spl.dql.resources.ideDqlMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.spl.dql.resources.ideDqlMessage", locale);
	}
}
