/*
 * Implements a JDBC Connection that forwards work to a remote DQL service through one lazily
 * created DQLClient. The constructor stores hosts, ports, login data and mode, then builds the
 * client and verifies the login with check(), so later calls reuse that client. Most calls go
 * through request(), which builds a Request carrying user, password and service name, adds the
 * parameters, sends it with ask() and rethrows any exception the Response carries. executeDql
 * instead drives the client's prepare, execute and cursor steps itself. Statements created here
 * are kept in a shared set that close() walks to close each one, while a background thread prunes
 * closed ones. Transaction, savepoint and type-factory methods only log a debug message and return
 * fixed defaults.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.Request;
import com.ralbetix.dql.Response;
import com.ralbetix.dql.server.RemoteCursor;
import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.common.Logger;
import com.quatafen.dm.Table;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;

public class DQLConnection implements Connection {
	private DQLDriver driver;
	private String[] hosts;
	private int[] ports;
	private String serviceName;
	private String user;
	private String password;
	/**
	 * Starts true but is always overwritten by the constructor; its value is handed to the
	 * client's prepare call in executeDql.
	 */
	private boolean dqlMode = true;
	private String url;
	/**
	 * Built on the first getMetaData call and reused after that.
	 */
	private DQLDatabaseMetaData databaseMetaData;

	/**
	 * Fails with an SQLException carrying the localized connect-failed message when the client's
	 * check() is false, so a successfully constructed connection has passed a login check against
	 * the given hosts and ports.
	 */
	public DQLConnection(DQLDriver driver, String[] host, int[] port,
			String serviceName, String user, String password, boolean isDqlMode, String url)
					throws Exception {
		JDBCUtil.log("DQLConnection-1");
		this.driver = driver;
		this.hosts = host;
		this.ports = port;
		this.serviceName = serviceName;
		this.user = user;
		this.password = password;
		this.dqlMode = isDqlMode;
		this.url = url;
		// Creating the client here makes it the single client for the connection's whole life,
		// because getClient only builds one while the field is still null.
		DQLClient c = getClient(host, port);
		c.setLoginInfo(user, password, serviceName);
		if (!c.check()) {
			throw new SQLException(JDBCMessage.get().getMessage(
					"dqlconnection.connectfaild"));
		}
	}

	/**
	 * Field initializers run before the constructor body whatever their position in the file, so
	 * this null assignment cannot erase the client the constructor creates.
	 */
	private DQLClient client = null;
	/**
	 * Stays null until one of the setClientInfo methods is called.
	 */
	private Properties clientInfo = null;
	/**
	 * Set only by close() and never reset, so a closed connection cannot be reopened.
	 */
	private boolean closed = false;
	public static final String KEY_USER = "user";
	public static final String KEY_PASSWORD = "password";
	
	/**
	 * The hosts and ports arguments matter only on the first call; once a client exists it is
	 * returned unchanged, whatever addresses are passed.
	 */
	private DQLClient getClient(String[] hosts, int[] ports) {
		if (client == null) {
			client = new DQLClient(hosts, ports);
		}
		return client;
	}
	
	/**
	 * Every request carries the connection's credentials and service name, so the server can
	 * authenticate each call separately.
	 */
	private Request createRequest() {
		Request req = new Request();
		req.setUser(user);
		req.setPassword(password);
		req.setServiceName(serviceName);
		return req;
	}

	private Response request(String[] reqTypes, Object[] values)
			throws Exception {
		return request(reqTypes, values, this.hosts, this.ports);
	}
	
	/**
	 * Request types and values are paired by index: with types {A, B} and values {x, y}, A gets x
	 * and B gets y. A null values array sends null for every type, as metaData does.
	 */
	private Response request(String[] reqTypes, Object[] values, String[] hosts, int[] ports)
			throws Exception {
		// A null type list returns null without contacting the server.
		if (reqTypes == null) {
			return null;
		}
		Request req = createRequest();
		for (int i = 0; i < reqTypes.length; i++) {
			req.setParam(reqTypes[i], values == null ? null : values[i]);
		}
		DQLClient c = getClient(hosts, ports);
		Response res = c.ask(req);
		// Errors raised on the server arrive inside the Response and are rethrown here, so callers
		// handle them like local failures.
		if (res.getException() != null) {
			throw res.getException();
		}
		return res;
	}

	/**
	 * Sends a single request whose type is also the key of the reply attribute, and casts that
	 * attribute to Table; SQLExceptions pass through, others are wrapped with their message.
	 */
	public Table getData(String reqType, Object reqParams)
			throws SQLException {
		try {
			Response res = request(new String[] { reqType },
					new Object[] { reqParams });
			return (Table) res.getAttr(reqType);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}
	
	/**
	 * Runs a statement in three client steps: prepare gives a task id, execute gives a remote
	 * cursor id, getCursor resolves that id. The returned object is the RemoteCursor itself.
	 */
	public Object executeDql(String dql, List<Object> parameters)
			throws SQLException {
		if (dql == null) {
			throw new SQLException("DQL is empty.");
		}
		try {
			DQLClient c = getClient(this.hosts, this.ports);
			int taskId = c.prepare(dql, parameters, dqlMode);
			int remoteCursorId = c.execute(taskId);
			RemoteCursor rc = c.getCursor(remoteCursorId);
			// The result set closes the cursor itself, so the client keeps neither it nor its task.
			c.remoteCursors.remove(rc);
			c.taskHosts.remove(taskId);
			return rc;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	/**
	 * Null or zero-length search text is rejected before any request is sent.
	 */
	public Table search(String content) throws SQLException {
		if (content == null || content.length() == 0) {
			throw new SQLException("Search content is empty.");
		}
		Response res = null;
		try {
			res = request(new String[] { Request.SEARCH },
					new Object[] { content });
		} catch (Exception e) {
			if (e instanceof SQLException) {
				throw (SQLException) e;
			} else {
				throw new SQLException(e.getMessage(), e);
			}
		}
		return (Table) res.getAttr(Request.SEARCH);
	}
	
    /**
     * Returns the server's metadata attribute as a String, or null when the reply holds none.
     */
    public String metaData() throws SQLException {
    	try {
			Response res = request(new String[] { Request.METADATA },
					(Object[]) null);
			Object md = res.getAttr(Request.METADATA);
			return md == null ? null : (String) md;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
    }
    
    /**
     * Unlike getData, the reply attribute is returned as a plain Object without a cast.
     */
    public Object result(String dql) throws SQLException {
    	if (dql == null) {
			throw new SQLException("Result dql is empty.");
		}
    	try {
			Response res = request(new String[] { Request.RESULT },
					new Object[] { dql });
			return res.getAttr(Request.RESULT);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
    }

	/**
	 * The whole file is read into memory and sent as the single parameter of the given request
	 * type. TRUE is returned when no exception occurs; any failure surfaces as an SQLException.
	 */
	public Boolean uploadFile(String requestType, String filePath) throws SQLException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			Response res = request(new String[] { requestType },
					new Object[] { readBytes(fis) });
			res.getAttr(requestType);
			return Boolean.TRUE;
		} catch(SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		} finally {
			// The stream is closed in finally so the file handle is released on both success and
			// error, and a failure while closing is ignored.
			if (fis != null) {
				try {
					fis.close();
				} catch(Exception ex) {};
			}
		}
	}

	/**
	 * A null stream yields an empty array rather than an exception.
	 */
	private byte[] readBytes(InputStream is) throws Exception {
		if (is == null) {
			return new byte[0];
		}
		// Reads in 64 KiB chunks, copying only the bytes each read returns; a 100000-byte file
		// takes one full chunk of 65536 and a second of 34464.
		byte[] bytes = new byte[65536];
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			int len;
			while ((len = is.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception e1) {
				}
			}
		}
		// Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray still
		// returns everything written.
		return baos.toByteArray();
	}
	
	/**
	 * Hands this connection and the SQL text to FieldAttr.queryDispTableStr and returns its string
	 * unchanged.
	 */
	public String getDimValues(String sql) throws SQLException {
		return FieldAttr.queryDispTableStr(this, sql);
	}
	
	/**
	 * Login info is set on the client again before cancelling, then the task id is passed to the
	 * client's cancel; non-SQL exceptions are wrapped with the original as cause.
	 */
	public void cancelTask(int taskId) throws SQLException {
		try {
			DQLClient c = getClient(this.hosts, this.ports);
			c.setLoginInfo(this.user, this.password, this.serviceName);
			c.cancel(taskId);
		} catch(Exception e) {
			if(e instanceof SQLException) {
				throw (SQLException)e;
			} else {
				throw new SQLException(e);
			}
		}
	}
	
	/**
	 * Sends the DQL text as the list-metadata request and returns the Table the reply holds under
	 * the same key.
	 */
	public Table listMetaData(String dql) throws SQLException {
		try {
			Response res = request(new String[] { Request.LIST_META_DATA },
					new Object[] { dql });
			return (Table) res.getAttr(Request.LIST_META_DATA);
		} catch (SQLException se) {
			throw se;
		} catch (Exception ex) {
			throw new SQLException(ex.getMessage(), ex);
		}
	}

	/**
	 * The closed flag is set before statements are closed, so any removeStatement call made while
	 * closing returns early and the set is not changed during the loop.
	 */
	public void close() throws SQLException {
		JDBCUtil.log("DQLConnection-14");
		closed = true;
		closeStatements();
	}

	public void clearWarnings() throws SQLException {
		JDBCUtil.log("DQLConnection-28");
	}

	/**
	 * Performs no commit; it only logs a debug message that the method is not implemented.
	 */
	public void commit() throws SQLException {
		JDBCUtil.log("DQLConnection-12");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"commit()"));
	}

	/**
	 * Created on the first added statement; it is used as the lock for all later access, including
	 * the pruning thread.
	 */
	private Set<Statement> statements = null;

	/**
	 * Synchronized on the connection so two first calls cannot each create their own set and lose
	 * a statement.
	 */
	private synchronized void addStatement(Statement lst) {
		if (this.statements == null) {
			this.statements = new HashSet<Statement>();
		}
		synchronized (this.statements) {
			this.statements.add(lst);
		}
		// Each addition may start a pruning thread, so statements closed earlier are dropped over
		// time rather than kept until the connection closes.
		releaseClosedStatements();
	}

	// Drops already closed statements from the set in a low-priority background thread
	private void releaseClosedStatements() {
		// With fewer than two entries there is little to prune: adding the first statement starts
		// no thread, adding the second does.
		if (this.statements == null || this.statements.size() < 2) {
			return;
		}
		Thread t = new Thread() {
			public void run() {
				// Holding the set's lock for the whole scan keeps additions, removals and
				// closeStatements from changing the set while it is iterated.
				synchronized (statements) {
					try {
						Iterator<Statement> it = statements.iterator();
						List<Statement> releaseList = new ArrayList<Statement>();
						while (it.hasNext()) {
							Statement lst = it.next();
							// Closed statements are collected first and removed afterwards,
							// because removing through the set during a for-each style scan would
							// break the iterator.
							if (lst != null && lst.isClosed()) {
								releaseList.add(lst);
							}
						}
						if (!releaseList.isEmpty()) {
							statements.removeAll(releaseList);
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			};
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Closes every tracked statement under the set's lock; an SQLException from any close stops
	 * the loop and propagates to the caller.
	 */
	private void closeStatements() throws SQLException {
		if (this.statements == null) {
			return;
		}
		synchronized (this.statements) {
			// Repeats the null check inside the lock, as the outer check ran without it.
			if (this.statements == null) {
				return;
			}
			Iterator<Statement> it = this.statements.iterator();
			while (it.hasNext()) {
				Statement lst = it.next();
				if (lst != null) {
					lst.close();
				}
			}
		}
	}

	/**
	 * After close() has begun this does nothing, which keeps the set stable while closeStatements
	 * iterates it.
	 */
	void removeStatement(Statement lst) {
		if (this.closed) {
			return;
		}
		if (this.statements == null || lst == null) {
			return;
		}
		synchronized (this.statements) {
			this.statements.remove(lst);
		}
	}

	protected boolean clearWarnings = false;

	/**
	 * Each new statement is registered so close() can close it later.
	 */
	public Statement createStatement() throws SQLException {
		JDBCUtil.log("DQLConnection-4");
		Statement lst = new DQLStatement(this);
		addStatement(lst);
		return lst;
	}

	/**
	 * The result set type, concurrency and holdability arguments are ignored; all overloads give
	 * the same plain statement.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		JDBCUtil.log("DQLConnection-5");
		return createStatement();
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		JDBCUtil.log("DQLConnection-6");
		return createStatement();
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-7");
		// A closed connection refuses to create callable statements and throws with the localized
		// connection-closed message.
		if (this.closed) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		}
		DQLCallableStatement lst = new DQLCallableStatement(this, sql);
		addStatement(lst);
		return lst;
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		JDBCUtil.log("DQLConnection-8");
		return prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		JDBCUtil.log("DQLConnection-9");
		return prepareCall(sql);
	}

	/**
	 * The key, column and result set options of the overloads below are ignored; each forwards to
	 * this method.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-40");
		PreparedStatement lst = new DQLPreparedStatement(this, sql);
		addStatement(lst);
		return lst;
	}

	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		JDBCUtil.log("DQLConnection-41");
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		JDBCUtil.log("DQLConnection-42");
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		JDBCUtil.log("DQLConnection-43");
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		JDBCUtil.log("DQLConnection-44");
		return prepareStatement(sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		JDBCUtil.log("DQLConnection-45");
		return prepareStatement(sql);
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		JDBCUtil.log("DQLConnection-10");

		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setAutoCommit(boolean autoCommit)"));
	}

	/**
	 * Autocommit is not tracked; the method logs a debug message and always reports false.
	 */
	public boolean getAutoCommit() throws SQLException {
		JDBCUtil.log("DQLConnection-11");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"getAutoCommit()"));
		return false;
	}

	public int getHoldability() throws SQLException {
		JDBCUtil.log("DQLConnection-34");
		// Holdability is fixed; setHoldability only logs a debug message and does not change what
		// this returns.
		return ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	/**
	 * The metadata object receives the URL, user, driver class name and driver version numbers and
	 * is cached after the first call.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		if (this.databaseMetaData == null) {
			this.databaseMetaData = new DQLDatabaseMetaData(this, url, user,
					this.driver.getClass().getName(),
					this.driver.getMajorVersion(), this.driver.getMinorVersion());
		}
		return this.databaseMetaData;
	}

	public int getTransactionIsolation() throws SQLException {
		JDBCUtil.log("DQLConnection-26");
		// Reports that transactions are not supported, matching the no-op commit and rollback
		// methods.
		return Connection.TRANSACTION_NONE;
	}

	private Map<String, Class<?>> typeMap;

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		JDBCUtil.log("DQLConnection-32");
		// Null until setTypeMap stores a map; the stored map itself is returned.
		return this.typeMap;
	}

	public SQLWarning getWarnings() throws SQLException {
		JDBCUtil.log("DQLConnection-27");
		return null;
	}

	public boolean isClosed() throws SQLException {
		JDBCUtil.log("DQLConnection-15");
		return closed;
	}

	public boolean isReadOnly() throws SQLException {
		JDBCUtil.log("DQLConnection-22");

		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"isReadOnly()"));

		// Always reports read-only, and setReadOnly does not change this.
		return true;
	}

	public String nativeSQL(String sql) throws SQLException {
		JDBCUtil.log("DQLConnection-9");

		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"nativeSQL(String sql)"));

		return null;
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		JDBCUtil.log("DQLConnection-38");

		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"releaseSavepoint(Savepoint savepoint)"));

	}

	public void rollback() throws SQLException {
		JDBCUtil.log("DQLConnection-13");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"rollback()"));

	}

	public void rollback(Savepoint savepoint) throws SQLException {
		JDBCUtil.log("DQLConnection-37");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"rollback(Savepoint savepoint)"));

	}

	public void setCatalog(String catalog) throws SQLException {
		JDBCUtil.log("DQLConnection-23");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setCatalog(String catalog)"));

	}

	public String getCatalog() throws SQLException {
		JDBCUtil.log("DQLConnection-24");
		return null;
	}

	public void setHoldability(int holdability) throws SQLException {
		JDBCUtil.log("DQLConnection-33");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setHoldability(int holdability)"));

	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		JDBCUtil.log("DQLConnection-21");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setReadOnly(boolean readOnly)"));

	}

	public Savepoint setSavepoint() throws SQLException {
		JDBCUtil.log("DQLConnection-35");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setSavepoint()"));
		return null;
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		JDBCUtil.log("DQLConnection-36");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setSavepoint(String name)"));
		return null;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		JDBCUtil.log("DQLConnection-25");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setTransactionIsolation(int level)"));
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		JDBCUtil.log("DQLConnection-66");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"isWrapperFor(Class<?> iface)"));
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		JDBCUtil.log("DQLConnection-67");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"unwrap(Class<T> iface)"));
		return null;
	}

	/**
	 * Stores the given map reference directly; a later getTypeMap returns that same map.
	 */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		this.typeMap = map;
	}

	public Blob createBlob() throws SQLException {
		JDBCUtil.log("DQLConnection-55");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createBlob()"));
		return null;
	}

	public Clob createClob() throws SQLException {
		JDBCUtil.log("DQLConnection-56");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createClob()"));
		return null;
	}

	public NClob createNClob() throws SQLException {
		JDBCUtil.log("DQLConnection-57");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createNClob()"));
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		JDBCUtil.log("DQLConnection-58");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createSQLXML()"));
		return null;
	}

	/**
	 * The timeout is ignored and no server call is made; validity depends only on whether close()
	 * has been called.
	 */
	public boolean isValid(int timeout) throws SQLException {
		JDBCUtil.log("DQLConnection-62");
		return !this.isClosed();
	}

	public Properties getClientInfo() throws SQLException {
		JDBCUtil.log("DQLConnection-60");
		return this.clientInfo;
	}

	public String getClientInfo(String name) throws SQLException {
		JDBCUtil.log("DQLConnection-61");
		if (this.clientInfo == null) {
			return null;
		}
		return this.clientInfo.getProperty(name);
	}

	/**
	 * Replaces the whole property set with the given object, and null clears it so
	 * getClientInfo(name) returns null.
	 */
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		JDBCUtil.log("DQLConnection-63");
		this.clientInfo = properties;
	}

	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		JDBCUtil.log("DQLConnection-64");
		// The property set is created lazily, so setting one name works even before any set was
		// stored.
		if (this.clientInfo == null) {
			this.clientInfo = new Properties();
		}
		this.clientInfo.put(name, value);
	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		JDBCUtil.log("DQLConnection-54");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createArrayOf(String typeName, Object[] elements)"));
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		JDBCUtil.log("DQLConnection-59");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"createStruct(String typeName, Object[] attributes)"));
		return null;
	}

	public void setSchema(String schema) throws SQLException {
		JDBCUtil.log("DQLConnection-68");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setSchema(String schema)"));
	}

	public String getSchema() throws SQLException {
		JDBCUtil.log("DQLConnection-69");
		return null;
	}

	public void abort(Executor executor) throws SQLException {
		JDBCUtil.log("DQLConnection-70");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"abort(Executor executor)"));
	}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		JDBCUtil.log("DQLConnection-71");
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl",
				"setNetworkTimeout(Executor executor, int milliseconds)"));
	}

	/**
	 * Zero is returned as the timeout, and setNetworkTimeout only logs a debug message.
	 */
	public int getNetworkTimeout() throws SQLException {
		JDBCUtil.log("DQLConnection-72");
		return 0;
	}
}
