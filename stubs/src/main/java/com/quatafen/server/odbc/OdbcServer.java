// Stand-in for the missing calculation engine: the ODBC service. It listens on host:port of this machine and stops
// on the stop request (see AbstractServer); ODBC requests are answered as not supported by the stand-in.
package com.quatafen.server.odbc;

import com.quatafen.server.AbstractServer;

public class OdbcServer extends AbstractServer {
	public OdbcServer(String host, int port) {
		super(host, port);
	}

	protected String getServiceName() {
		return "ODBC service";
	}
}
