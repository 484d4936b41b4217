// Stand-in for the missing IDE framework: copies the output of a started process, line by line, until told to stop.
package com.quatafen.ide.spl;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ProcessWatchThread extends Thread {
	private final InputStream is;
	private volatile boolean over = false;

	public ProcessWatchThread(InputStream is) {
		this.is = is;
		setDaemon(true);
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	/**
	 * A line of the output; printed by default.
	 */
	protected void outputLine(String line) {
		System.out.println(line);
	}

	public void run() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while (!over && (line = br.readLine()) != null) {
				outputLine(line);
			}
		} catch (Exception e) {
			if (!over) {
				e.printStackTrace();
			}
		}
	}
}
