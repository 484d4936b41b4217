/*
 * Static access to the DFT message bundle, either without or with an explicit locale. The class
 * cannot be instantiated.
 */
package com.quatafen.ide.dft.resources;

import com.quatafen.common.MessageManager;

import java.util.Locale;

/**
 * DFT的语言资源
 *
 */
public class DftMessage {
	private DftMessage() {
	}

	public static MessageManager get() {
		return MessageManager.getManager("com.quatafen.ide.dft.resources.dftMessage");
	}

	public static MessageManager get(Locale locale) {
		return MessageManager.getManager("com.quatafen.ide.dft.resources.dftMessage", locale);
	}
}
