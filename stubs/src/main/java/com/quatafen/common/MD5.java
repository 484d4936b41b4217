// Stand-in for the missing calculation engine: MD5 digests as hex text.
package com.quatafen.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	public String getMD5ofStr(String str) {
		return getMD5ofBytes(str == null ? new byte[0] : str.getBytes(StandardCharsets.UTF_8));
	}

	public String getMD5ofBytes(byte[] b) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(b);
			StringBuilder sb = new StringBuilder(32);
			for (byte x : d) {
				sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
			}
			return sb.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
