// Stand-in for the missing report engine: keeps generated images by id for the web views.
package com.brirotec.report.view.html;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class GraphPool {
	private static final HashMap<String, byte[]> pool = new HashMap<String, byte[]>();
	private static final AtomicLong seq = new AtomicLong();

	public static String createParamsId() {
		return Long.toString(System.currentTimeMillis(), 36) + "_" + seq.incrementAndGet();
	}

	public static synchronized void put(String id, byte[] data) {
		pool.put(id, data);
	}

	public static synchronized byte[] get(String id) {
		return pool.get(id);
	}

	public static synchronized byte[] remove(String id) {
		return pool.remove(id);
	}
}
