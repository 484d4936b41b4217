// Stand-in for the missing calculation engine: the embedded JDBC driver base that runs engine scripts; it accepts its URLs, applies the run-state and configuration checks of its subclass and then refuses to connect, since the stand-in engine runs no scripts through JDBC.
package com.ralbetix.jdbc;

import com.quatafen.app.config.BrirotecConfig;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class InternalDriver implements Driver, Serializable {
	private static final long serialVersionUID = 1L;

	protected BrirotecConfig config = null;
	protected int connectionCount = 0;

	public InternalDriver() {
	}

	protected abstract String getAcceptUrl();

	protected abstract String getDemoUrl();

	protected void checkRunState() throws SQLException {
	}

	/**
	 * The stand-in reads no configuration file: config stays as it is and false is returned.
	 */
	protected boolean loadConfig(String sconfig) throws SQLException {
		return false;
	}

	protected synchronized void reduceConnectionCount() {
		if (connectionCount > 0) {
			connectionCount--;
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.startsWith(getAcceptUrl());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		checkRunState();
		String sconfig = info == null ? null : info.getProperty("config");
		loadConfig(sconfig);
		throw new SQLException("Running scripts through the embedded JDBC driver (" + getDemoUrl()
				+ ") is not supported by the stand-in engine.");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return new DriverPropertyInfo[0];
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger is not supported by the stand-in engine.");
	}
}
