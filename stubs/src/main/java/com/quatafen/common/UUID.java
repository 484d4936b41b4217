// Stand-in for the missing calculation engine: random identifiers.
package com.quatafen.common;

public class UUID {
	public static java.util.UUID randomUUID() {
		return java.util.UUID.randomUUID();
	}
}
