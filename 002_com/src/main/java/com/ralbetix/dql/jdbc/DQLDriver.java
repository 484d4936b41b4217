/*
 * Implements the JDBC driver for URLs that start with URL_PREFIX, and registers one instance with
 * DriverManager when the class is loaded. connect splits the URL into query parameters, a
 * comma-separated host:port list and a service name. It takes user, password, query mode and debug
 * mode from the URL first and from the Properties second, sets the JVM-wide debug flag in
 * JDBCUtil, and builds a DQLConnection. getPropertyInfo relies on getPropertyMap, which scans the
 * URL on its own and does not reuse connect's parsing.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.common.StringUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

	public class DQLDriver implements Driver, Serializable {
	    private static final long serialVersionUID = 1L;
	    
		private final static String USER_KEY = "user";
		private final static String PASSWORD_KEY = "password";
		private final static String QUERY_MODE_KEY = "querymode";
		
		private final static String DEBUG_MODE_KEY = "debugmode";

		private final static String SQL_MODE = "sql";

		public DQLDriver() {
			JDBCUtil.log("DQLDriver-1");
		}
		@Override
		public Connection connect(String url, Properties info) throws SQLException {
			JDBCUtil.log("DQLDriver-2");
			// Returning null for a URL this driver does not accept lets DriverManager offer the
			// URL to other registered drivers.
			if (!this.acceptsURL(url)) {
				return null;
			}
			
			String serviceName = null;
			String user = null, password = null;
			String queryMode = null;
			
			// Keys are lowercased but values keep their case, and a later duplicate key overwrites
			// an earlier one. Pieces without '=' are skipped, so "?User=a&x&querymode=sql" gives
			// {user=a, querymode=sql}.
			HashMap<String, String> urlParams = new HashMap<String, String>();
			int p = url.indexOf("?");
			if (p > 0) {
				String paras = url.substring(p + 1);
				url = url.substring(0, p);
				StringTokenizer stParas = new StringTokenizer(paras, "&");
				while (stParas.hasMoreTokens()) {
					String para = stParas.nextToken();					
					int p0 = para.indexOf("=");
					if (p0 < 0) {
						continue;
					}
					String key = para.substring(0, p0);
					String value = para.substring(p0 + 1);
					urlParams.put(key.toLowerCase(), value);
				}
			}

			// The query part is already cut off here, and acceptsURL guaranteed the prefix, so
			// this leaves "hosts/service".
			url = url.substring("jdbc:ralbetix:dql://".length());
			int index = url.indexOf("/");
			if (index < 0) {
				throw new SQLException("The URL is not valid. The correct format: "
						+ URL_FORMAT);
			}
			
			// host:port
			String strHps = url.substring(0, index);
			// lastIndexOf takes the port after the last colon. For "h1:10,h2:20" this gives hosts
			// [h1,h2] and ports [10,20]. The port is added before the host, so a non-numeric port
			// adds neither and keeps both lists the same length. Entries without a colon after the
			// first character are dropped without an error.
			String[] hps = strHps.split(",");
			List<String> hostList = new ArrayList();
			List<Integer> postList = new ArrayList(); 
			if (hps != null) {
				for (String hp : hps) {
					int splitIndex = hp.lastIndexOf(":");
					if (splitIndex > 0) {
						String sip = hp.substring(0, splitIndex);
						String shost = hp.substring(splitIndex + 1);
						try {
							postList.add(new Integer(shost.trim()));
							hostList.add(sip.trim());
						} catch (Exception ex) {
						}
					}
				}
			}
			
			// The URL is rejected only when no entry parsed; partly bad host lists are still
			// accepted.
			if (postList.isEmpty()) {
				throw new SQLException("The URL is not valid. The correct format: "
						+ URL_FORMAT);
			}
			
			serviceName = url.substring(index + 1);
			p = serviceName.indexOf( "?"); 
			if (p > 0) {
				serviceName = serviceName.substring(0, p);
			}
			serviceName = serviceName.substring(p + 1);

			// URL parameters take precedence. The Properties value is used only when
			// StringUtils.isValidString rejects the URL value.
			user = urlParams.get(USER_KEY);
			password = urlParams.get(PASSWORD_KEY);
			queryMode = urlParams.get(QUERY_MODE_KEY);
			
			String sDebugMode = urlParams.get(DEBUG_MODE_KEY);
			
			if (!StringUtils.isValidString(user)) {
				user = info.getProperty(USER_KEY);
			}
			if (!StringUtils.isValidString(password)) {
				password = info.getProperty(PASSWORD_KEY);
			}
			if (!StringUtils.isValidString(queryMode)){
				queryMode = info.getProperty(QUERY_MODE_KEY);
			}
			if (!StringUtils.isValidString(sDebugMode)){
				sDebugMode = info.getProperty(DEBUG_MODE_KEY);
			}
			
			// Any query mode other than "sql", ignoring case and including a missing one, selects
			// DQL mode.
			boolean isDqlMode = true; 
			if (SQL_MODE.equalsIgnoreCase(queryMode)) {
				isDqlMode = false;
			}
			
			// Boolean.parseBoolean sets false for anything other than "true", ignoring case. The
			// value goes into a static field that every connection in the JVM shares.
			if (StringUtils.isValidString(sDebugMode)) {
				try {
					boolean isDebugMode = Boolean.parseBoolean(sDebugMode);
					JDBCUtil.isDebugMode = isDebugMode;
				} catch (Exception ex) {

				}
			}
			
			try {
				// Both arrays are filled by the same index, so hosts[i] pairs with posts[i].
				String[] hosts = new String[hostList.size()];
				for (int i = 0; i < hostList.size(); i++) {
					hosts[i] = hostList.get(i);
				}

				int[] posts = new int[postList.size()];
				for (int i = 0; i < postList.size(); i++) {
					posts[i] = postList.get(i); 
				}
				
				return new DQLConnection(this, hosts, posts, serviceName, user,
						password, isDqlMode, url); 
			} catch (Exception e) {
				// Any failure while building the connection is rethrown as an SQLException with
				// the original cause attached.
				throw new SQLException(e.getMessage(), e);
			}
		}

		private final String URL_FORMAT = "jdbc:esproc:dql://[host]:[port],[host]:[port],.../[serviceName]?querymode=[dql|sql]&[&user={userName}]&[password={password}]";
		private final String URL_PREFIX = "jdbc:ralbetix:dql://";
		static {
			try {
				DriverManager.registerDriver(new DQLDriver());
			} catch (SQLException e) {
				JDBCUtil.log("Can't register LogicDriver.");
			}
		}

		/**
		 * The prefix match is case-sensitive.
		 */
		public boolean acceptsURL(String url) throws SQLException {
			JDBCUtil.log("DQLDriver-3");
			return url.startsWith(URL_PREFIX);
		}

		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
				throws SQLException {
			JDBCUtil.log("DQLDriver-4");
			Map<String, String> propMap = getPropertyMap(url, info);
			// Only three properties are reported; the debug mode entry that getPropertyMap also
			// fills is left out.
			DriverPropertyInfo[] dpis = new DriverPropertyInfo[3];
			dpis[0] = new DriverPropertyInfo("user", propMap.get("user"));
			dpis[1] = new DriverPropertyInfo("password", propMap.get("password"));
			dpis[2] = new DriverPropertyInfo("querymode", propMap
					.get("querymode"));

			return dpis;
		}

		/**
		 * Splits the whole URL on '&' and looks for "key=" anywhere in each piece, ignoring case.
		 * The value is the rest of that piece, and a URL value overrides the Properties value. For
		 * "...?user=a&password=b" this gives user "a" and password "b". A null info is treated as
		 * empty Properties.
		 */
		protected Map<String, String> getPropertyMap(String url, Properties info) {
			if (info == null) {
				info = new Properties();
			}
			String user = info.getProperty(USER_KEY);
			String password = info.getProperty(PASSWORD_KEY);
			String querymode = info.getProperty(QUERY_MODE_KEY);
			String sdebugmode = info.getProperty(DEBUG_MODE_KEY);
			if (url != null) {
				String[] parts = url.split("&");
				for (int i = 0; i < parts.length; ++i) {
					int userIndex = parts[i].toLowerCase().indexOf(USER_KEY.toLowerCase() + "=");
					int passwordIndex = parts[i].toLowerCase().indexOf(PASSWORD_KEY.toLowerCase() + "=");
					int queryModeIndex = parts[i].toLowerCase().indexOf(QUERY_MODE_KEY.toLowerCase() + "="); 
					int debugModeIndex = parts[i].toLowerCase().indexOf(DEBUG_MODE_KEY.toLowerCase() + "=");
					if (userIndex >= 0) {
						user = parts[i].substring(userIndex + USER_KEY.length()+ 1);
					}
					if (passwordIndex >= 0) {
						password = parts[i].substring(passwordIndex + PASSWORD_KEY.length() + 1);
					}
					if (queryModeIndex >= 0) {
						querymode = parts[i].substring(queryModeIndex + QUERY_MODE_KEY.length() + 1);
					}
					if (debugModeIndex >= 0) {
						sdebugmode = parts[i].substring(debugModeIndex + DEBUG_MODE_KEY.length() + 1);
					}
				}
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put(USER_KEY, user);
			map.put(PASSWORD_KEY, password);
			map.put(QUERY_MODE_KEY, querymode);
			map.put(DEBUG_MODE_KEY, sdebugmode);
			return map;
		}

		public int getMajorVersion() {
			JDBCUtil.log("DQLDriver-5");
			return 1;
		}

		public int getMinorVersion() {
			JDBCUtil.log("DQLDriver-6");
			return 0;
		}

		public boolean jdbcCompliant() {
			JDBCUtil.log("DQLDriver-7");
			return true;
		}

		@Override
		public Logger getParentLogger()  throws SQLFeatureNotSupportedException {
			JDBCUtil.log("DQLDriver-8");
			return null;
		}
	}
