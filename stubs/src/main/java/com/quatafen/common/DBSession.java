// Stand-in for the missing calculation engine: an open database session around a JDBC connection.
package com.quatafen.common;

import java.sql.Connection;
import java.sql.SQLException;

public class DBSession {
	private final Object session;
	private final DBConfig info;
	private boolean autoCommit = true;

	public DBSession(Object session, DBConfig info) {
		this.session = session;
		this.info = info;
	}

	public Object getSession() {
		return session;
	}

	public DBConfig getInfo() {
		return info;
	}

	public boolean getAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean b) throws SQLException {
		autoCommit = b;
		if (session instanceof Connection) {
			((Connection) session).setAutoCommit(b);
		}
	}

	public boolean isClosed() {
		try {
			return session instanceof Connection && ((Connection) session).isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	public void close() {
		if (session instanceof Connection) {
			try {
				((Connection) session).close();
			} catch (SQLException e) {
				throw new RQException(e.getMessage(), e);
			}
		}
	}
}
