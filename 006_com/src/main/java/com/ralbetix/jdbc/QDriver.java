/*
 * Adds serial-number and lifetime checks to InternalDriver. loadConfig validates the configured
 * serial number, loads functions once, and sets up optional cloud support through reflection.
 * checkRunState enforces a runtime limit counted from class load, and the cloud object is closed
 * when connections reach zero or on finalize.
 */
package com.ralbetix.jdbc;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.RalbetixEE;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;

import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * JDBC driver for URLs starting "jdbc:ralbetix:q:local:". Loading the class registers an instance
 * with DriverManager.
 */
public class QDriver extends InternalDriver {
	private static final long serialVersionUID = 1L;
	static {
		JDBCUtil.log("QDriver-2");
		try {
			DriverManager.registerDriver(new QDriver());
		} catch (SQLException ex) {
			throw new RuntimeException(JDBCMessage.get().getMessage("error.cantregist"), ex);
		}
		// The limit defaults to 48 hours, which is 172,800,000 ms. The later field declarations
		// have no initializers, so these values are not reset.
		classLoadTime = System.currentTimeMillis();
		
		runtimeLimit = 48L*3600*1000;
	}
	
	private static final long classLoadTime;
	private static long runtimeLimit;

	public QDriver() {
		super();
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

	public int getMajorVersion() {
		JDBCUtil.log("QDriver-5");
		return 1;
	}

	public int getMinorVersion() {
		JDBCUtil.log("QDriver-6");
		return 0;
	}



	@Override
	protected boolean loadConfig(String sconfig) throws SQLException {
		boolean loadConfig = super.loadConfig(sconfig);
		JDBCUtil.log("QDriver-8");
		// A null config, a serial number that setSerialNo rejects, and isFree() being true all
		// raise the same SQLException; when isSign0 is false the runtime limit is disabled.
		if(config == null) {
			throw new SQLException(IdeSplSEMessage.get().getMessage("sn.novalidsn"));
		}
		
		String serialNo = config.getRalbetixSerialNo();
		try {
			int []edition = {6};
			SplEditorSE.setSerialNo(edition, serialNo);
		} catch(Exception e) {
			throw new SQLException(IdeSplSEMessage.get().getMessage("sn.novalidsn"));
		}
		
		if(SplEditorSE.isFree()) {
			throw new SQLException(IdeSplSEMessage.get().getMessage("sn.novalidsn"));
		}
		
		if(!SplEditorSE.isSign0()) {
			runtimeLimit = -1;
		}
		
		try {
			initFunctions();
			// Cloud setup runs only when the base load returned true, and any failure is wrapped
			// in an SQLException.
			if(loadConfig) {
				initCloud();
			}
		} catch(Exception e) {
			throw new SQLException(e);
		}

		return loadConfig;
	}

	private boolean functionsLoaded = false;
	/**
	 * The flag is set before loading, so a failed load is not retried on this instance.
	 */
	synchronized private void initFunctions() {
		if (functionsLoaded)
			return;
		functionsLoaded = true;
		
		RalbetixEE.loadEntFunctions();
	}

	private long createTime = System.currentTimeMillis();
	/**
	 * A non-positive limit skips every check. Time past the limit since class load fails outright;
	 * otherwise, once this instance is over 48 hours old, each call rechecks the serial number,
	 * sign and IP.
	 */
	protected void checkRunState() throws SQLException {
		if (runtimeLimit <= 0) {
			return;
		}
		long usedTime = System.currentTimeMillis() - classLoadTime;
		if (usedTime > runtimeLimit) {
			throw new SQLException(IdeCommonMessage.get().getMessage("sn.runtimeover", "QJDBC"));
		}else if (System.currentTimeMillis()-createTime>48*3600*1000) {
			try {
				SplEditorSE.checkSerialNo();
				SplEditorSE.checkSignAndIP();
			}catch(Exception e) {
				throw new SQLException(e.getMessage());
			} 
		}
	}
	
	private Object cloudObject = null;
	/**
	 * The class is looked up by name, so when it is absent cloudObject stays null; other failures
	 * are rethrown as RuntimeException.
	 */
	private void initCloud() {
		JDBCUtil.log("QDriver-9");
		if (cloudObject != null)
			return;
		if (config != null) {
			try {
				Class<?> clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("initQJDBC",
						new Class<?>[] { BrirotecConfig.class });
				cloudObject = m.invoke(clz, new Object[] {config});
			} catch (ClassNotFoundException cfe) {
			} catch (Throwable t) {
				throw new RuntimeException(t.getMessage(), t);
			}
		}
	}
	
	/**
	 * Close errors are only logged, and cloudObject is cleared either way so a later initCloud can
	 * create a new one.
	 */
	private void closeCloud() {
		JDBCUtil.log("QDriver-10");
		if (cloudObject == null)
			return;
		try {
			Class<?> clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("closeRemoteStore",
					new Class<?>[] { Object.class });
			m.invoke(clz, new Object[] {cloudObject});
		} catch (ClassNotFoundException cfe) {

		} catch (Throwable t) {
			Logger.error(t);
		}
		cloudObject = null;
	}

	protected void reduceConnectionCount() {
		super.reduceConnectionCount();
		JDBCUtil.log("QDriver-11");
		if (connectionCount == 0){
			closeCloud();
		}
	}
	
	protected void finalize()throws Throwable {
		closeCloud();
	}
}
