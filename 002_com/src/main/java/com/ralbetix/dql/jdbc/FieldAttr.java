/*
 * Runs a DQL query through a connection and writes all its rows out as one JSON array string, with
 * one inner array per row.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.server.RemoteCursor;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

import java.sql.SQLException;

import org.json.JSONArray;

/**
 * 字段的显示属性，比如维字段的编码和显示值
 */
public class FieldAttr {
	private static final int FETCH_SIZE = 1000;

	private FieldAttr() {
	}

	/**
	 * 执行查询显示值的语句，把结果的各行转成JSON数组的串，每行是一个值数组
	 * @param con 连接
	 * @param sql 查询语句，比如查维表的编码和名称
	 * @return 形如[[1,"a"],[2,"b"]]的串
	 */
	public static String queryDispTableStr(DQLConnection con, String sql) throws SQLException {
		JDBCUtil.log("FieldAttr-1");
		Object result = con.executeDql(sql, null);
		JSONArray rows = new JSONArray();
		try {
			// A cursor is read in batches of 1000 until a fetch is null or empty. It is closed in
			// finally, even when a fetch or the conversion fails.
			if (result instanceof RemoteCursor) {
				RemoteCursor cursor = (RemoteCursor) result;
				try {
					while (true) {
						Sequence data = cursor.fetch(FETCH_SIZE);
						if (data == null || data.length() == 0) {
							break;
						}
						addRows(data, rows);
					}
				} finally {
					cursor.close();
				}
			} else if (result instanceof Sequence) {
				addRows((Sequence) result, rows);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		return rows.toString();
	}

	private static void addRows(Sequence data, JSONArray rows) {
		for (int i = 1, len = data.length(); i <= len; i++) {
			Object obj = data.get(i);
			JSONArray row = new JSONArray();
			if (obj instanceof BaseRecord) {
				for (Object value : ((BaseRecord) obj).getFieldValues()) {
					row.put(value == null ? org.json.JSONObject.NULL : value);
				}
			} else {
				// A non-record member becomes a one-element row, so members 5 and 6 give
				// [[5],[6]]. Null is stored as JSONObject.NULL so that it is written as null.
				row.put(obj == null ? org.json.JSONObject.NULL : obj);
			}
			rows.put(row);
		}
	}
}
