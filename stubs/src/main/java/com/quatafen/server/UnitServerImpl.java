// Stand-in for the missing calculation engine: the node server held by the consoles, one per host and port.
package com.quatafen.server;

import java.util.HashMap;

import com.quatafen.server.unit.UnitServer;

public class UnitServerImpl extends UnitServer {
	private static final HashMap<String, UnitServerImpl> instances = new HashMap<String, UnitServerImpl>();

	private UnitServerImpl(String host, int port) {
		super(host, port);
	}

	public static UnitServerImpl getInstance(String host, int port) throws Exception {
		return getInstance(host, port, null);
	}

	public static UnitServerImpl getInstance(String host, int port, String cfgPath) throws Exception {
		String key = host + ":" + port;
		synchronized (instances) {
			UnitServerImpl s = instances.get(key);
			if (s == null) {
				s = new UnitServerImpl(host, port);
				instances.put(key, s);
			}
			if (cfgPath != null) {
				s.cfgPath = cfgPath;
			}
			return s;
		}
	}
}
