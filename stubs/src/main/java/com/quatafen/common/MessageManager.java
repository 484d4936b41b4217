// Stand-in for the missing calculation engine: reads a message bundle (.properties) and formats its messages.
package com.quatafen.common;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageManager {
	private static final HashMap<String, MessageManager> managers = new HashMap<String, MessageManager>();

	private final String baseName;
	private final Locale locale;
	private final ResourceBundle bundle;

	private MessageManager(String baseName, Locale locale) {
		this.baseName = baseName;
		this.locale = locale;
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle(baseName, locale);
		} catch (MissingResourceException e) {
			rb = null;
		}
		this.bundle = rb;
	}

	public static MessageManager getManager(String baseName) {
		return getManager(baseName, Locale.getDefault());
	}

	public static MessageManager getManager(String baseName, Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}
		String key = baseName + "|" + locale.toString();
		synchronized (managers) {
			MessageManager mm = managers.get(key);
			if (mm == null) {
				mm = new MessageManager(baseName, locale);
				managers.put(key, mm);
			}
			return mm;
		}
	}

	public String getBaseName() {
		return baseName;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getMessage(String key) {
		if (key == null) {
			return null;
		}
		if (bundle == null) {
			return key;
		}
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public String getMessage(String key, Object... args) {
		String pattern = getMessage(key);
		if (args == null || args.length == 0 || pattern == null) {
			return pattern;
		}
		if (bundle == null || !bundle.containsKey(key)) {
			return pattern;
		}
		try {
			MessageFormat mf = new MessageFormat(pattern, locale);
			return mf.format(args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}
