// Stand-in for the missing IDE framework: a named database of the IDE, connected on demand from its DBConfig.
package com.quatafen.ide.common;

import com.quatafen.common.DBConfig;
import com.quatafen.common.DBSession;

public class DataSource {
	private DBConfig config;
	private DBSession session;

	public DataSource(DBConfig config) {
		this.config = config;
	}

	public String getName() {
		return config.getName();
	}

	public DBConfig getDBConfig() {
		return config;
	}

	/**
	 * The open session; it is connected first when it is closed.
	 */
	public synchronized DBSession getDBSession() throws Exception {
		if (isClosed()) {
			connect();
		}
		return session;
	}

	public synchronized void connect() throws Exception {
		if (!isClosed()) {
			return;
		}
		session = config.createSessionFactory().getSession();
	}

	public synchronized boolean isClosed() {
		return session == null || session.isClosed();
	}

	public synchronized void close() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	public String toString() {
		return getName();
	}
}
