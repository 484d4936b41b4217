// Stand-in for the missing IDE framework: the message bundle of the IDE common screens.
package com.quatafen.ide.common.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

public class IdeCommonMessage {
	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.common.resources.ideCommonMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.common.resources.ideCommonMessage", locale);
	}
}
