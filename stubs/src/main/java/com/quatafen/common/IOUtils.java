// Stand-in for the missing calculation engine: file path helpers.
package com.quatafen.common;

import java.io.File;

public class IOUtils {
	public static boolean isAbsolutePath(String path) {
		if (path == null) {
			return false;
		}
		if (new File(path).isAbsolute()) {
			return true;
		}
		// a Windows drive path also counts on other systems
		return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
				&& (path.charAt(2) == '/' || path.charAt(2) == '\\');
	}

	/** Joins a relative path to home; an absolute path or a missing home returns path. */
	public static String getPath(String home, String path) {
		if (path == null || home == null || home.length() == 0 || isAbsolutePath(path)) {
			return path;
		}
		return new File(home, path).getPath();
	}
}
