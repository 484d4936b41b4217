// Stand-in for the missing calculation engine: loading of the vector library (the stand-in's VectorLib is plain Java, so loading always succeeds).
package com.quatafen.jni;

public class Native {
	private static volatile boolean loaded;

	public static synchronized void load() {
		loaded = true;
	}

	public static boolean isLoaded() {
		return loaded;
	}
}
