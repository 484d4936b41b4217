// Stand-in for the missing calculation engine: the parallel computing message bundle (parallelMessage.properties beside this package).
package com.quatafen.resources;

import java.util.Locale;

import com.quatafen.common.MessageManager;

public class ParallelMessage {
	private ParallelMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.resources.parallelMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.resources.parallelMessage", locale);
	}
}
