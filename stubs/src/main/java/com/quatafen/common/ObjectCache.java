// Stand-in for the missing calculation engine: cache of boxed values.
package com.quatafen.common;

public class ObjectCache {
	public static Integer getInteger(int i) {
		return Integer.valueOf(i);
	}
}
