/*
 * Registers itself with DriverManager when the class loads and adds a run-time limit and optional
 * resources on top of InternalDriver. Loading a configuration reads a serial number that can lift
 * a 48-hour limit counted from class load. It then loads extra functions once per instance and,
 * when the base load succeeds, creates a store object through reflection. checkRunState enforces
 * the limit, and the store is closed when the connection count drops to zero or the driver is
 * finalized.
 */
package com.ralbetix.jdbc;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.RalbetixEE;
import com.quatafen.ide.spl.control.SplEditorSE;

import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.sql.SQLException;

public class QDriver extends InternalDriver {
	private static final long serialVersionUID = 1L;

	static {
		JDBCUtil.log("QDriver-2");
		try {
			// A registration failure aborts class initialisation with a RuntimeException.
			DriverManager.registerDriver(new QDriver());
		} catch (SQLException e) {
			throw new RuntimeException(JDBCMessage.get().getMessage("error.cantregist"), e);
		}
		startTime = System.currentTimeMillis();
		// 磨合期 48H
		timeLimit = 1000*60*60*24*2;
	}

	public QDriver() {
		JDBCUtil.log("QDriver-1");
	}

	protected String getAcceptUrl() {
		JDBCUtil.log("QDriver-3");
		return "jdbc:ralbetix:q:local:";
	}

	protected String getDemoUrl() {
		JDBCUtil.log("QDriver-4");
		return "jdbc:ralbetix:q:local://";
	}

	/**
	 * 返回主版本号
	 */
	public int getMajorVersion() {
		JDBCUtil.log("QDriver-5");
		return 1;
	}

	/**
	 * 返回次版本号
	 */
	public int getMinorVersion() {
		JDBCUtil.log("QDriver-6");
		return 0;
	}

	/**
	 * 载入配置文件
	 * 
	 * @param sconfig
	 *            配置文件名
	 * @return 成功返回true
	 * @throws SQLException
	 */
	protected boolean loadConfig(String sconfig) throws SQLException {
		boolean loadConfig = super.loadConfig(sconfig);
		JDBCUtil.log("QDriver-8");
		String serialNo = config.getRalbetixSerialNo();
		try {
			SplEditorSE.setSerialNo(6, serialNo);
			if (SplEditorSE.isCommercial()) {
				// A non-positive limit makes checkRunState return early; the field is static, so
				// this lifts the check for every instance.
				QDriver.timeLimit = -1;
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		try {
			loadEntFunctionsOnce();
			// The store is created only when the base load reported success.
			if (loadConfig) {
				initCloudStore();
			}
		} catch (Exception e) {
			throw new SQLException(e);
		}		
		return loadConfig;
	}
	
	private boolean entFunctionsLoaded = false;

	private synchronized void loadEntFunctionsOnce() {
		if (entFunctionsLoaded) {
			return;
		}
		// The flag is set before loading, so a failing load is not retried on this instance.
		entFunctionsLoaded = true;
		RalbetixEE.loadEntFunctions();
	}

	/**
	 * 检查运行状况
	 * 
	 * @throws SQLException
	 */
	protected void checkRunState() throws SQLException {
		if (timeLimit <= 0) {
			return;
		}
		long usedTime = System.currentTimeMillis() - startTime;
		if (usedTime > timeLimit) {
			throw new SQLException(IdeCommonMessage.get().getMessage("sn.runtimeover", "QJDBC"));
		}
	}

	private static final long startTime;
	private static long timeLimit;

	
	//云存储
	private Object cloudStore = null;
	
	private void initCloudStore(){
		JDBCUtil.log("QDriver-9");
		if(cloudStore != null){
			return;
		}
		//用config读取配置
		if(this.config!= null){
			Class<?> clz;
			try {
				// If the class is absent the store simply stays null; other failures are rethrown
				// and surface from loadConfig as a SQLException.
				clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("initQJDBC", BrirotecConfig.class);
				cloudStore = m.invoke(clz, this.config);
			} catch (ClassNotFoundException e) {
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage(),t);
			}			
		}
	}
	
	private void closeCloudStore(){
		JDBCUtil.log("QDriver-10");
		if(cloudStore == null){
			return;
		}
		try {
			Class<?> clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("closeRemoteStore", Object.class);
			m.invoke(clz, cloudStore);
		} catch (ClassNotFoundException e) {
		} catch (Throwable t) {
			Logger.error(t);
		}
		// Cleared even when closing failed, so each store is closed at most once.
		cloudStore = null;
	}
	
	protected void reduceConnectionCount(){
		super.reduceConnectionCount();
		JDBCUtil.log("QDriver-11");
		// The store lives only while at least one connection is open.
		if(connectionCount == 0){
			closeCloudStore();
		}
	}
	
	protected void finalize() throws Throwable{
		closeCloudStore();
	}
}
