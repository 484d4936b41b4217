/*
 * Gives static access to the message manager of the command message bundle, with or without an
 * explicit Locale; the private constructor prevents instances.
 */
package com.quatafen.nlr.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * 指令执行期信息
 *
 */
public class CommandMessage {
	private CommandMessage() {

	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.nlr.resources.commandMessage");
	}

	public static MessageManager get(Locale loc) {
		return MessageManager.getManager("com.quatafen.nlr.resources.commandMessage", loc);
	}

}
