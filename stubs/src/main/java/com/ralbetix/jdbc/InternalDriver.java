// Stand-in for the missing calculation engine: the embedded JDBC driver base that runs engine scripts. connect applies
// the run-state and configuration checks of its subclass (a check that throws refuses the connection); behind them a
// connection's statements evaluate a script expression ("=1+2*3" or "1+2*3") with the stand-in engine and return its
// value as a result set: one row for a single value, one row a member for a sequence, one column a field for records.
// What else a connection or statement offers is not done by the stand-in and throws SQLFeatureNotSupportedException.
package com.ralbetix.jdbc;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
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

	/**
	 * Called before a connection is made and before each statement runs; throws when the driver
	 * may not run.
	 */
	protected void checkRunState() throws SQLException {
	}

	/**
	 * Reads the configuration file sconfig (relative to start.home), without one the start home's
	 * config/brirotecConfig.xml if there is one, into config; returns whether a file was read.
	 */
	protected boolean loadConfig(String sconfig) throws SQLException {
		boolean given = sconfig != null && sconfig.trim().length() > 0;
		String path = ConfigUtil.getPath(System.getProperty("start.home"),
				given ? sconfig.trim() : "config/brirotecConfig.xml");
		if (!given && !new File(path).isFile()) {
			return false;
		}
		try {
			config = ConfigUtil.load(path);
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		return true;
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
		return newConnection(url, info);
	}

	/**
	 * The connection that connect returns once the checks have passed.
	 */
	Connection newConnection(String url, Properties info) throws SQLException {
		synchronized (this) {
			connectionCount++;
		}
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new ConnectionHandler(url));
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

	private static SQLException notSupported(Method m) {
		return new SQLFeatureNotSupportedException(m.getDeclaringClass().getSimpleName() + "." + m.getName()
				+ " is not supported by the stand-in engine.");
	}

	/**
	 * Evaluates a script expression and makes a result set of its value.
	 */
	private static ResultSet run(String sql, Context ctx) throws SQLException {
		String exp = sql == null ? "" : sql.trim();
		if (exp.startsWith("=")) {
			exp = exp.substring(1).trim();
		}
		if (exp.length() == 0) {
			throw new SQLException("The statement is empty.");
		}
		Object value;
		try {
			value = new Expression(ctx, exp).calculate(ctx);
		} catch (RuntimeException e) {
			throw new SQLException(e.getMessage(), e);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		String[] names = new String[] { exp };
		if (value instanceof Sequence) {
			Sequence seq = (Sequence) value;
			DataStruct ds = seq.length() > 0 ? seq.dataStruct() : null;
			if (ds != null) {
				names = ds.getFieldNames();
			}
			for (int i = 1; i <= seq.length(); i++) {
				Object m = seq.get(i);
				if (ds != null) {
					BaseRecord r = (BaseRecord) m;
					Object[] row = new Object[r.getFieldCount()];
					for (int f = 0; f < row.length; f++) {
						row[f] = r.getFieldValue(f);
					}
					rows.add(row);
				} else {
					rows.add(new Object[] { m });
				}
			}
		} else {
			rows.add(new Object[] { value });
		}
		return new ResultSet(ResultSet.TYPE_EMPTY, names, rows);
	}

	private class ConnectionHandler implements InvocationHandler {
		private final String url;
		private final Context ctx = new Context();
		private boolean closed = false;

		ConnectionHandler(String url) {
			this.url = url;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			if (name.equals("toString") && m.getParameterTypes().length == 0) {
				return "Connection " + url;
			} else if (name.equals("hashCode") && m.getParameterTypes().length == 0) {
				return System.identityHashCode(proxy);
			} else if (name.equals("equals") && m.getParameterTypes().length == 1) {
				return proxy == args[0];
			} else if (name.equals("close")) {
				if (!closed) {
					closed = true;
					reduceConnectionCount();
				}
				return null;
			} else if (name.equals("isClosed")) {
				return closed;
			}
			if (closed) {
				throw new SQLException("The connection is closed.");
			}
			if (name.equals("createStatement")) {
				return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
						new StatementHandler((Connection) proxy, ctx));
			}
			throw notSupported(m);
		}
	}

	private class StatementHandler implements InvocationHandler {
		private final Connection con;
		private final Context ctx;
		private ResultSet result;
		private boolean closed = false;

		StatementHandler(Connection con, Context ctx) {
			this.con = con;
			this.ctx = ctx;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
			String name = m.getName();
			int n = m.getParameterTypes().length;
			if (name.equals("toString") && n == 0) {
				return "Statement of " + con;
			} else if (name.equals("hashCode") && n == 0) {
				return System.identityHashCode(proxy);
			} else if (name.equals("equals") && n == 1) {
				return proxy == args[0];
			} else if (name.equals("close")) {
				closed = true;
				return null;
			} else if (name.equals("isClosed")) {
				return closed;
			}
			if (closed || con.isClosed()) {
				throw new SQLException("The statement is closed.");
			}
			if (name.equals("getConnection")) {
				return con;
			} else if ((name.equals("executeQuery") || name.equals("execute")) && n == 1) {
				checkRunState();
				try {
					result = run((String) args[0], ctx);
				} catch (SQLException e) {
					result = null;
					throw e;
				}
				result.setStatement((Statement) proxy);
				return name.equals("execute") ? (Object) Boolean.TRUE : result;
			} else if (name.equals("getResultSet")) {
				return result;
			} else if (name.equals("getUpdateCount")) {
				return -1;
			} else if (name.equals("getMoreResults") && n == 0) {
				result = null;
				return false;
			}
			throw notSupported(m);
		}
	}
}
