// Stand-in for the missing calculation engine: the management message bundle (manageMessage.properties beside this package).
package com.quatafen.resources;

import java.util.Locale;

import com.quatafen.common.MessageManager;

public class ManageMsg {
	private ManageMsg() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.resources.manageMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.resources.manageMessage", locale);
	}
}
