// Stand-in for the missing IDE framework: the message bundle of the script IDE (SE) screens.
package com.quatafen.ide.spl.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class IdeSplSEMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.spl.resources.ideSplSEMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.spl.resources.ideSplSEMessage", locale);
	}
}
