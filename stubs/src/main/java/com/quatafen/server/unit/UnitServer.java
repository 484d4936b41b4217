// Stand-in for the missing calculation engine: the node server. It listens on host:port of this machine and stops
// on the stop request (see AbstractServer); node requests are answered as not supported by the stand-in.
package com.quatafen.server.unit;

import com.quatafen.server.AbstractServer;

public class UnitServer extends AbstractServer {
	protected String cfgPath;

	protected UnitServer(String host, int port) {
		super(host, port);
	}

	protected String getServiceName() {
		return "Node server";
	}

	/** The configuration file the node was started with; null for none. */
	public String getConfigPath() {
		return cfgPath;
	}
}
