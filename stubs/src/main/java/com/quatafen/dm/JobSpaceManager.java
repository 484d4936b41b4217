// Stand-in for the missing calculation engine: the job spaces by id.
package com.quatafen.dm;

import java.util.HashMap;

public class JobSpaceManager {
	private static final HashMap<String, JobSpace> spaces = new HashMap<String, JobSpace>();

	/** The space with the id, created when missing. */
	public static synchronized JobSpace getSpace(String id) {
		JobSpace js = spaces.get(id);
		if (js == null) {
			js = new JobSpace(id);
			spaces.put(id, js);
		}
		return js;
	}

	public static synchronized void closeSpace(String id) {
		JobSpace js = spaces.remove(id);
		if (js != null) js.close();
	}
}
