// Stand-in for the missing calculation engine: a server that a console starts and stops.
package com.quatafen.server;

public interface IServer extends Runnable {
	String getHost();

	int getPort();

	boolean isRunning();

	void shutDown();
}
