// Stand-in for the missing calculation engine: a task run by a ThreadPool; join waits for it.
package com.quatafen.thread;

import com.quatafen.common.RQException;

public abstract class Job implements Runnable {
	private boolean finished;
	private Throwable error;

	public abstract void run();

	/** Runs the job and records its end (called by the pool). */
	void execute() {
		try {
			run();
		} catch (Throwable e) {
			error = e;
		} finally {
			synchronized (this) {
				finished = true;
				notifyAll();
			}
		}
	}

	/** Waits until the job has run; an error of the job is thrown here. */
	public synchronized void join() {
		while (!finished) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new RQException(e.getMessage(), e);
			}
		}
		if (error instanceof RuntimeException) throw (RuntimeException)error;
		if (error instanceof Error) throw (Error)error;
		if (error != null) throw new RQException(error.getMessage(), error);
	}
}
