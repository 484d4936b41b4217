// Stand-in for the missing calculation engine: creates database sessions.
package com.quatafen.common;

public interface ISessionFactory {
	DBSession getSession() throws Exception;

	DBConfig getDBConfig();
}
