// Stand-in for the missing calculation engine: db.query(sql,arg...), the rows of a query as a
// table whose fields are the result's columns; the arguments fill the ? of the SQL in order
// (x: the connection is closed afterwards).
package com.quatafen.expression.mfn.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Table;
import com.quatafen.expression.MemberFunction;

public class Query extends MemberFunction {
	protected DBObject db;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof DBObject;
	}

	public void setDotLeftObject(Object obj) {
		db = (DBObject) obj;
	}

	public void releaseDotLeftObject() {
		db = null;
	}

	public Object calculate(Context ctx) {
		Object[] vals = calcParams(ctx);
		if (vals.length == 0 || !(vals[0] instanceof String)) {
			throw new RQException(name() + ": an SQL text is expected");
		}
		Object session = db.getDbSession().getSession();
		if (!(session instanceof Connection)) {
			throw unsupported();
		}
		try {
			PreparedStatement st = ((Connection) session).prepareStatement((String) vals[0]);
			try {
				for (int i = 1; i < vals.length; i++) {
					st.setObject(i, vals[i]);
				}
				ResultSet rs = st.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				String[] names = new String[md.getColumnCount()];
				for (int c = 0; c < names.length; c++) {
					names[c] = md.getColumnLabel(c + 1);
				}
				Table table = new Table(names);
				while (rs.next()) {
					Object[] row = new Object[names.length];
					for (int c = 0; c < names.length; c++) {
						row[c] = rs.getObject(c + 1);
					}
					table.newLast(row);
				}
				rs.close();
				return table;
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (option != null && option.indexOf('x') != -1) {
				db.close();
			}
		}
	}
}
