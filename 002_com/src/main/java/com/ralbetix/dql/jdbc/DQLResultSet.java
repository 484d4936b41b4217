/*
 * Builds JDBC result sets for DQL. Metadata and single-value sets get all their rows at
 * construction. A query backed by a RemoteCursor fetches its first batch in the constructor and
 * further batches through fetchRows until a fetch comes back empty. Each row is an Object array: a
 * record gives its field values, and any other sequence member gives a one-column row. release
 * closes the remote cursor, and the nulled cursor stops later fetches from reaching the server.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.server.RemoteCursor;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * DQL查询的结果集。
 * 类型：0空结果集，1查询结果，2单列结果，4表，5字段，7表类型，8导入键，9导出键，10主键。
 * 查询结果从服务器的远程游标按批取数，其它类型的数据在构造时给出。
 */
public class DQLResultSet extends com.ralbetix.jdbc.ResultSet {
	public static final byte TYPE_QUERY = 1;
	public static final byte TYPE_VALUE = 2;
	public static final byte TYPE_TABLES = 4;
	public static final byte TYPE_COLUMNS = 5;
	public static final byte TYPE_TABLE_TYPES = 7;
	public static final byte TYPE_IMPORTED_KEYS = 8;
	public static final byte TYPE_EXPORTED_KEYS = 9;
	public static final byte TYPE_PRIMARY_KEYS = 10;

	private RemoteCursor cursor; // 查询结果的远程游标
	private int fetchSize = 1000; // 每批取数的行数
	private boolean cursorEnd = false; // 远程游标是否已取完

	/**
	 * 创建本地生成的结果集
	 * @param type 0空结果集，7表类型
	 */
	public DQLResultSet(byte type) {
		this(type, null);
	}

	/**
	 * 创建元数据结果集
	 * @param type 结果集类型
	 * @param infos 第一个成员是服务器返回的序表，可以为null
	 */
	public DQLResultSet(byte type, ArrayList<Object> infos) {
		super(type);
		JDBCUtil.log("DQLResultSet-1");
		// Only the metadata types get fixed JDBC column names; types 0, 1 and 2 get null here and
		// leave columnNames as it is.
		String[] names = DQLUtil.getColumnNames(type);
		if (names != null) {
			columnNames = names;
		}
		if (type == TYPE_TABLE_TYPES) {
			// The table-types set starts with this single row; a sequence in infos would be
			// appended after it.
			rows.add(new Object[] { "TABLE" });
		}

		// Only the first element of infos is read, and only if it is a Sequence; a null or empty
		// list adds no rows.
		Object info = infos == null || infos.isEmpty() ? null : infos.get(0);
		if (info instanceof Sequence) {
			setData((Sequence) info);
		}
	}

	/**
	 * 创建序列或序表的结果集
	 * @param data 数据
	 */
	public DQLResultSet(Sequence data) {
		super(TYPE_QUERY);
		JDBCUtil.log("DQLResultSet-2");
		setData(data);
	}

	/**
	 * 创建单列单行的结果集
	 * @param title 列名
	 * @param value 值
	 */
	public DQLResultSet(String title, Object value) {
		super(TYPE_VALUE);
		JDBCUtil.log("DQLResultSet-3");
		columnNames = new String[] { title };
		rows.add(new Object[] { value });
	}

	/**
	 * 创建从远程游标取数的结果集
	 * @param cursor 远程游标
	 * @param fetchSize 每批取数的行数
	 */
	public DQLResultSet(RemoteCursor cursor, int fetchSize) throws SQLException {
		super(TYPE_QUERY);
		JDBCUtil.log("DQLResultSet-4");
		this.cursor = cursor;
		if (fetchSize > 0) {
			this.fetchSize = fetchSize;
		}

		// 先取第一批以得到列名，没有数据时向游标要数据结构
		try {
			Sequence data = cursor.fetch(this.fetchSize);
			// An empty first batch means there are no rows, so the column names must come from the
			// cursor's data structure, which costs one more server call.
			if (data == null || data.length() == 0) {
				cursorEnd = true;
				DataStruct ds = cursor.getDataStruct();
				if (ds != null) {
					columnNames = ds.getFieldNames();
				}
			} else {
				setData(data);
			}
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	// 设置列名和行数据
	private void setData(Sequence data) {
		DataStruct ds = data.dataStruct();
		if (ds != null) {
			columnNames = ds.getFieldNames();
		} else if (columnNames.length == 0) {
			columnNames = new String[] { "_1" };
		}
		addRows(data);
	}

	private void addRows(Sequence data) {
		for (int i = 1, len = data.length(); i <= len; i++) {
			Object obj = data.get(i);
			if (obj instanceof BaseRecord) {
				rows.add(((BaseRecord) obj).getFieldValues());
			} else {
				rows.add(new Object[] { obj });
			}
		}
	}

	protected boolean fetchRows() throws SQLException {
		// A locally built set has no cursor to read from, and an empty batch sets cursorEnd so the
		// server is not asked again.
		if (cursor == null || cursorEnd) {
			return false;
		}
		try {
			Sequence data = cursor.fetch(fetchSize);
			if (data == null || data.length() == 0) {
				cursorEnd = true;
				return false;
			}
			addRows(data);
			return true;
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	protected void release() throws SQLException {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			} finally {
				cursor = null;
			}
		}
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public void setFetchSize(int rows) throws SQLException {
		// Non-positive sizes are ignored and the current size is kept.
		if (rows > 0) {
			fetchSize = rows;
		}
	}
}
