// Stand-in for the missing calculation engine: reads the result of an SQL query through JDBC,
// batch by batch, into records named by the column labels.
package com.quatafen.dm.cursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class DBCursor extends ICursor {
	private String sql;
	private Object[] params;
	private DBObject db;
	private PreparedStatement st;
	private ResultSet rs;

	public DBCursor(String sql, Object[] params, byte[] types, DBObject db, String opt, Context ctx) {
		this.sql = sql;
		this.params = params;
		this.db = db;
		this.ctx = ctx;
	}

	private void open() throws SQLException {
		if (rs != null) return;
		Object session = db.getDbSession().getSession();
		if (!(session instanceof Connection)) {
			throw new RQException("the database session has no JDBC connection");
		}
		st = ((Connection)session).prepareStatement(sql);
		if (params != null) {
			for (int i = 0; i < params.length; ++i) st.setObject(i + 1, params[i]);
		}
		rs = st.executeQuery();
		ResultSetMetaData md = rs.getMetaData();
		String[] names = new String[md.getColumnCount()];
		for (int i = 0; i < names.length; ++i) names[i] = md.getColumnLabel(i + 1);
		setDataStruct(new DataStruct(names));
	}

	protected Sequence get(int n) {
		try {
			open();
			if (rs == null) return null;
			DataStruct ds = getDataStruct();
			int fcount = ds.getFieldCount();
			Table table = new Table(ds, Math.min(n, 1024));
			while (table.length() < n && rs.next()) {
				Object[] vals = new Object[fcount];
				for (int f = 0; f < fcount; ++f) vals[f] = rs.getObject(f + 1);
				table.newLast(vals);
			}
			return table.length() == 0 ? null : table;
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	protected long skipOver(long n) {
		try {
			open();
			long count = 0;
			while (count < n && rs.next()) count++;
			return count;
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public synchronized void close() {
		super.close();
		try {
			if (rs != null) rs.close();
			if (st != null) st.close();
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			rs = null;
			st = null;
		}
	}
}
