// Stand-in for the missing calculation engine: reversible encoding of values kept in setting files.
package com.quatafen.common;

public class Pwd {
	public String encrypt(String str) {
		return PwdUtils.encrypt(str);
	}

	public String decrypt(String str) {
		return PwdUtils.decrypt(str);
	}
}
