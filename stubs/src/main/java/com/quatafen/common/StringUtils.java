// Stand-in for the missing calculation engine: string helpers.
package com.quatafen.common;

import java.util.Arrays;
import java.util.Collection;

public class StringUtils {
	/** A string that is not null and not only blanks. */
	public static boolean isValidString(Object str) {
		if (!(str instanceof String)) {
			return false;
		}
		return ((String) str).trim().length() > 0;
	}

	public static boolean isValidString(String str) {
		return str != null && str.trim().length() > 0;
	}

	/** Replaces every occurrence of oldStr by newStr. */
	public static String replace(String src, String oldStr, String newStr) {
		if (src == null || oldStr == null || oldStr.length() == 0) {
			return src;
		}
		return src.replace(oldStr, newStr == null ? "" : newStr);
	}

	/** Returns prefix if no existing name equals it, else prefix followed by the first free number from 1. */
	public static String getNewName(String prefix, String[] existNames) {
		return getNewName(prefix, existNames == null ? null : Arrays.asList(existNames));
	}

	public static String getNewName(String prefix, Collection<String> existNames) {
		if (existNames == null || !existNames.contains(prefix)) {
			return prefix;
		}
		int i = 1;
		while (existNames.contains(prefix + i)) {
			i++;
		}
		return prefix + i;
	}
}
