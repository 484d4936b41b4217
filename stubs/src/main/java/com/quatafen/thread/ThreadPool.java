// Stand-in for the missing calculation engine: runs Jobs on a fixed number of threads.
package com.quatafen.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool {
	private static ThreadPool instance;
	private ExecutorService executor;

	private ThreadPool(int size) {
		executor = Executors.newFixedThreadPool(Math.max(1, size), new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** The shared pool, one thread per processor. */
	public static synchronized ThreadPool instance() {
		if (instance == null) instance = new ThreadPool(Runtime.getRuntime().availableProcessors());
		return instance;
	}

	/** A new pool of its own, to be shut down by the caller. */
	public static ThreadPool newInstance(int size) {
		return new ThreadPool(size);
	}

	public void submit(final Job job) {
		executor.execute(new Runnable() {
			public void run() {
				job.execute();
			}
		});
	}

	public void shutdown() {
		if (this != instance) executor.shutdown();
	}
}
