// Stand-in for the missing calculation engine: a database connection object in a script.
package com.quatafen.dm;

import com.quatafen.common.DBSession;

public class DBObject {
	private DBSession dbSession;

	public DBObject(DBSession dbSession) {
		this.dbSession = dbSession;
	}

	public DBSession getDbSession() {
		return dbSession;
	}

	public void close() {
		dbSession.close();
	}
}
