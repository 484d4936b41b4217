// Stand-in for the missing calculation engine: reversible encoding of passwords kept in setting files (Base64 of UTF-8 here).
package com.quatafen.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class PwdUtils {
	public static String encrypt(String pwd) {
		if (pwd == null) {
			return null;
		}
		return Base64.getEncoder().encodeToString(pwd.getBytes(StandardCharsets.UTF_8));
	}

	/** Text that is not in the encoded form is returned as it is. */
	public static String decrypt(String str) {
		if (str == null) {
			return null;
		}
		try {
			return new String(Base64.getDecoder().decode(str.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return str;
		}
	}
}
