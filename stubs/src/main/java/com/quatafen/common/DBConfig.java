// Stand-in for the missing calculation engine: JDBC connection settings of a named data source.
package com.quatafen.common;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DBConfig implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String driver;
	private String url;
	private String user;
	private String password;
	private Properties info;

	public DBConfig() {
	}

	public DBConfig(String name, String driver, String url, String user, String password) {
		this.name = name;
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Properties getInfo() {
		return info;
	}

	public void setInfo(Properties info) {
		this.info = info;
	}

	/** A factory that opens a new JDBC connection with these settings for every session. */
	public ISessionFactory createSessionFactory() throws Exception {
		if (driver != null && driver.trim().length() > 0) {
			Class.forName(driver.trim());
		}
		final DBConfig cfg = this;
		return new ISessionFactory() {
			public DBSession getSession() throws Exception {
				Properties p = new Properties();
				if (cfg.info != null) {
					p.putAll(cfg.info);
				}
				if (cfg.user != null) {
					p.setProperty("user", cfg.user);
				}
				if (cfg.password != null) {
					p.setProperty("password", cfg.password);
				}
				Connection con = DriverManager.getConnection(cfg.url, p);
				return new DBSession(con, cfg);
			}

			public DBConfig getDBConfig() {
				return cfg;
			}
		};
	}

	public Object clone() {
		DBConfig c = new DBConfig(name, driver, url, user, password);
		if (info != null) {
			c.info = (Properties) info.clone();
		}
		return c;
	}

	public String toString() {
		return name;
	}
}
