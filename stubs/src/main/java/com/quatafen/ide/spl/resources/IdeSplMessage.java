// Stand-in for the missing IDE framework: the message bundle of the script IDE screens.
package com.quatafen.ide.spl.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class IdeSplMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.spl.resources.ideSplMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.spl.resources.ideSplMessage", locale);
	}
}
