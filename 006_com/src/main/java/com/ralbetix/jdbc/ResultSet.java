/*
 * A forward-only, read-only JDBC result set that keeps rows as Object arrays in a buffer holding
 * one batch at a time. next() walks the buffer, and when the batch runs out it clears the buffer
 * and calls the overridable fetchRows hook; a false return or an empty refill puts the cursor
 * after the last row for good. The reading getters go through getValue, which checks the closed
 * flag, the column range and the current row, and records wasNull; typed getters then convert the
 * raw object, with numbers going through getNumber and dates through getDateValue. Label getters
 * resolve the label with findColumn and delegate to the index form. Column types come from
 * columnTypes when set, otherwise from the first non-null value in the current batch; scrolling,
 * updates and LOB, array and XML access throw SQLFeatureNotSupportedException.
 */
package com.ralbetix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 只进的只读结果集，数据按批装入行缓冲。
 * 子类覆盖fetchRows按批取后面的数据。
 * 类型：3模式列表，6目录列表；其它类型由子类定义。
 */
public class ResultSet implements java.sql.ResultSet {
	/**
	 * Passing this code, or any code other than 3 or 6, to the one-argument constructor leaves
	 * columnNames empty, so the set has zero columns and every index fails checkColumn.
	 */
	public static final byte TYPE_EMPTY = 0;
	public static final byte TYPE_SCHEMAS = 3;
	public static final byte TYPE_CATALOGS = 6;

	/**
	 * Reported only by getResultSetType and used by the one-argument constructor to pick default
	 * column names; it is separate from the JDBC getType, which always answers TYPE_FORWARD_ONLY.
	 */
	protected byte type; // 结果集类型
	/**
	 * Its length sets the valid column range 1..length for checkColumn and getColumnCount; a row
	 * array may be shorter (missing cells read as null), and cells past this length can never be
	 * reached.
	 */
	protected String[] columnNames = new String[0]; // 列名
	/**
	 * Entry i holds the type of column i+1; columns beyond the array's length fall back to
	 * inference from the data.
	 */
	protected int[] columnTypes = null; // 列的SQL类型，为null时按数据推断
	/**
	 * Holds only the current batch: next() empties it before calling fetchRows and then reads from
	 * index 0, so if a fetch leaves it empty the cursor ends even when fetchRows returned true.
	 */
	protected List<Object[]> rows = new ArrayList<Object[]>(); // 当前批的行
	/**
	 * -1 before the first next() and after the end, so getValue's range check rejects reads in
	 * both states.
	 */
	private int rowIndex = -1; // 当前行在当前批中的位置
	/**
	 * Counts rows across all batches and is never reset; after the end it keeps the last count,
	 * which getRow hides by answering 0.
	 */
	private int rowNo = 0; // 当前行号，从1开始
	/**
	 * Once set it stays set, so later next() calls return false without calling fetchRows again.
	 */
	private boolean afterLast = false;
	private boolean closed = false;
	/**
	 * Set by each successful getValue; a read that throws leaves the earlier flag in place.
	 */
	private boolean wasNull = false;
	/**
	 * Private, so only setFetchSize and getFetchSize touch it; fetchRows gets no batch size from
	 * it.
	 */
	private int fetchSize = 0;
	protected Statement statement = null;

	/**
	 * 创建指定类型的空结果集
	 * @param type 3模式列表，6目录列表
	 */
	public ResultSet(byte type) {
		JDBCUtil.log("ResultSet-1");
		this.type = type;
		// Type 3 gets two column names and type 6 one; with no rows, the first next() goes
		// straight to fetchRows, which in this base class returns false.
		if (type == TYPE_SCHEMAS) {
			columnNames = new String[] { "TABLE_SCHEM", "TABLE_CATALOG" };
		} else if (type == TYPE_CATALOGS) {
			columnNames = new String[] { "TABLE_CAT" };
		}
	}

	/**
	 * 创建结果集
	 * @param type 结果集类型
	 * @param columnNames 列名
	 * @param rows 行数据，可以为null
	 */
	public ResultSet(byte type, String[] columnNames, List<Object[]> rows) {
		JDBCUtil.log("ResultSet-2");
		this.type = type;
		// A null array becomes an empty one so columnNames.length can be read without a null check
		// everywhere else.
		this.columnNames = columnNames == null ? new String[0] : columnNames;
		if (rows != null) {
			// The row arrays are appended to the internal list, so next() clearing that list does
			// not empty the caller's list, though the arrays themselves are shared.
			this.rows.addAll(rows);
		}
	}

	/**
	 * 取结果集类型
	 */
	public byte getResultSetType() {
		// Returns the byte code given at construction, not a JDBC scroll type.
		return type;
	}

	/**
	 * 设置产生此结果集的语句
	 */
	public void setStatement(Statement statement) {
		// Only stored here and handed back by getStatement; close() does not use it.
		this.statement = statement;
	}

	/**
	 * 取后面一批数据放到rows中，子类覆盖
	 * @return 没有数据了返回false
	 */
	protected boolean fetchRows() throws SQLException {
		// Called with rows empty; an override should append the next batch to rows and return
		// true, or return false at the end. This base version makes an instance hold only the rows
		// given to its constructor.
		return false;
	}

	/**
	 * 关闭时释放资源，子类覆盖
	 */
	protected void release() throws SQLException {
	}

	private static SQLException notSupported(String method) {
		// Returns the exception instead of throwing it so callers write "throw notSupported(...)"
		// and the compiler sees every path end; the message is built from the error.methodnotimpl
		// key with the method text.
		return new SQLFeatureNotSupportedException(JDBCMessage.get().getMessage("error.methodnotimpl", method));
	}

	private void checkClosed() throws SQLException {
		// Guards next, findColumn, getMetaData, getValue and the position queries; wasNull,
		// isClosed and the fetch-size and type getters still answer after close.
		if (closed) {
			throw new SQLException(JDBCMessage.get().getMessage("error.rsclosed"));
		}
	}

	private void checkColumn(int columnIndex) throws SQLException {
		// Only the name count decides validity: with two column names, index 0 or 3 throws, while
		// 2 passes even if the current row array has one cell.
		if (columnIndex < 1 || columnIndex > columnNames.length) {
			throw new SQLException(JDBCMessage.get().getMessage("error.invalidcolumn", String.valueOf(columnIndex)));
		}
	}

	// 取当前行指定列的值
	protected Object getValue(int columnIndex) throws SQLException {
		checkClosed();
		checkColumn(columnIndex);
		// Catches both the before-first state (rowIndex -1) and the after-last state, when rows is
		// empty; both give the error.norow message.
		if (rowIndex < 0 || rowIndex >= rows.size()) {
			throw new SQLException(JDBCMessage.get().getMessage("error.norow"));
		}
		Object[] row = rows.get(rowIndex);
		// A row shorter than the column count reads as null: with two names and a one-cell row,
		// column 2 gives null and sets wasNull.
		Object value = columnIndex <= row.length ? row[columnIndex - 1] : null;
		wasNull = value == null;
		return value;
	}

	public boolean next() throws SQLException {
		JDBCUtil.log("ResultSet-next");
		checkClosed();
		// After the end the cursor never moves again, even if a subclass could now supply more
		// rows.
		if (afterLast) {
			return false;
		}
		rowIndex++;
		// Reached when the batch is used up, including the very first call on an empty buffer
		// (rowIndex -1 becomes 0, and 0 >= 0). For example, with a batch of two rows the third
		// call lands here, clears the buffer and fetches; if three new rows arrive, the cursor
		// sits on index 0 and rowNo becomes 3.
		if (rowIndex >= rows.size()) {
			rows.clear();
			// Reset before fetchRows so the first row of the new batch is read from index 0.
			rowIndex = 0;
			if (!fetchRows() || rows.isEmpty()) {
				// Clears again because fetchRows may have returned false after adding rows; those
				// rows are dropped rather than left readable past the end.
				rows.clear();
				rowIndex = -1;
				afterLast = true;
				return false;
			}
		}
		// Incremented only when a row is really reached, so a failed move leaves the count at the
		// last row.
		rowNo++;
		return true;
	}

	public void close() throws SQLException {
		JDBCUtil.log("ResultSet-close");
		if (!closed) {
			// The flag is set before release so that, even if release throws, the set counts as
			// closed and a second close() will not call release again.
			closed = true;
			rows.clear();
			release();
		}
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean wasNull() throws SQLException {
		return wasNull;
	}

	public int findColumn(String columnLabel) throws SQLException {
		checkClosed();
		for (int i = 0; i < columnNames.length; i++) {
			// Matching ignores case and skips null names; with duplicate names the first match
			// wins, and a null label matches nothing and throws.
			if (columnNames[i] != null && columnNames[i].equalsIgnoreCase(columnLabel)) {
				return i + 1;
			}
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.invalidcolumn", columnLabel));
	}

	// 按数据推断列的SQL类型
	int getColumnType(int column) throws SQLException {
		// No closed check here; after close rows is empty, so unless columnTypes covers the
		// column, the answer falls back to VARCHAR.
		checkColumn(column);
		if (columnTypes != null && column <= columnTypes.length) {
			return columnTypes[column - 1];
		}
		// Scans only the current batch, so the reported type can differ between batches; a column
		// that is null in every buffered row reports VARCHAR.
		for (Object[] row : rows) {
			Object value = column <= row.length ? row[column - 1] : null;
			if (value != null) {
				return toSqlType(value);
			}
		}
		return Types.VARCHAR;
	}

	/**
	 * 取值对应的SQL类型
	 */
	public static int toSqlType(Object value) {
		// Order matters: Timestamp and Time are checked before java.util.Date because they
		// subclass it, and java.sql.Date lands in the DATE branch. BigInteger maps to DECIMAL, and
		// other Number types, such as AtomicInteger, fall to JAVA_OBJECT.
		if (value instanceof Integer) {
			return Types.INTEGER;
		} else if (value instanceof Long) {
			return Types.BIGINT;
		} else if (value instanceof Short) {
			return Types.SMALLINT;
		} else if (value instanceof Byte) {
			return Types.TINYINT;
		} else if (value instanceof Double) {
			return Types.DOUBLE;
		} else if (value instanceof Float) {
			return Types.FLOAT;
		} else if (value instanceof BigDecimal || value instanceof java.math.BigInteger) {
			return Types.DECIMAL;
		} else if (value instanceof Boolean) {
			return Types.BOOLEAN;
		} else if (value instanceof Timestamp) {
			return Types.TIMESTAMP;
		} else if (value instanceof Time) {
			return Types.TIME;
		} else if (value instanceof java.util.Date) {
			return Types.DATE;
		} else if (value instanceof byte[]) {
			return Types.BINARY;
		} else if (value instanceof String) {
			return Types.VARCHAR;
		} else {
			return Types.JAVA_OBJECT;
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		checkClosed();
		// Each call builds a fresh view over the live fields, so its type answers follow whatever
		// batch is buffered when they are asked.
		return new MetaData();
	}

	// 结果集的列信息
	private class MetaData implements ResultSetMetaData {
		public int getColumnCount() throws SQLException {
			// Works even after close, since it only reads the column names.
			return columnNames.length;
		}

		public boolean isAutoIncrement(int column) throws SQLException {
			return false;
		}

		public boolean isCaseSensitive(int column) throws SQLException {
			return true;
		}

		public boolean isSearchable(int column) throws SQLException {
			return false;
		}

		public boolean isCurrency(int column) throws SQLException {
			return false;
		}

		public int isNullable(int column) throws SQLException {
			// The constant comes from the ResultSetMetaData interface; nullability is never
			// tracked here.
			return columnNullableUnknown;
		}

		public boolean isSigned(int column) throws SQLException {
			// Derived from the inferred type, so a column whose first non-null value is a numeric
			// string counts as VARCHAR and unsigned.
			int t = getColumnType(column);
			return t == Types.INTEGER || t == Types.BIGINT || t == Types.SMALLINT || t == Types.TINYINT ||
					t == Types.DOUBLE || t == Types.FLOAT || t == Types.DECIMAL;
		}

		public int getColumnDisplaySize(int column) throws SQLException {
			return 0;
		}

		public String getColumnLabel(int column) throws SQLException {
			// Labels and names are the same thing here, both taken from columnNames.
			return getColumnName(column);
		}

		public String getColumnName(int column) throws SQLException {
			checkColumn(column);
			return columnNames[column - 1];
		}

		public String getSchemaName(int column) throws SQLException {
			return "";
		}

		public int getPrecision(int column) throws SQLException {
			return 0;
		}

		public int getScale(int column) throws SQLException {
			return 0;
		}

		public String getTableName(int column) throws SQLException {
			return "";
		}

		public String getCatalogName(int column) throws SQLException {
			return "";
		}

		public int getColumnType(int column) throws SQLException {
			// Qualified with ResultSet.this because an unqualified call here would resolve to this
			// inner method and recurse forever.
			return ResultSet.this.getColumnType(column);
		}

		public String getColumnTypeName(int column) throws SQLException {
			// Maps the same codes toSqlType produces; the default also catches any other code a
			// subclass puts in columnTypes.
			switch (getColumnType(column)) {
			case Types.INTEGER:
				return "INTEGER";
			case Types.BIGINT:
				return "BIGINT";
			case Types.SMALLINT:
				return "SMALLINT";
			case Types.TINYINT:
				return "TINYINT";
			case Types.DOUBLE:
				return "DOUBLE";
			case Types.FLOAT:
				return "FLOAT";
			case Types.DECIMAL:
				return "DECIMAL";
			case Types.BOOLEAN:
				return "BOOLEAN";
			case Types.TIMESTAMP:
				return "TIMESTAMP";
			case Types.TIME:
				return "TIME";
			case Types.DATE:
				return "DATE";
			case Types.BINARY:
				return "BINARY";
			case Types.VARCHAR:
				return "VARCHAR";
			default:
				return "JAVA_OBJECT";
			}
		}

		public boolean isReadOnly(int column) throws SQLException {
			return true;
		}

		public boolean isWritable(int column) throws SQLException {
			return false;
		}

		public boolean isDefinitelyWritable(int column) throws SQLException {
			return false;
		}

		public String getColumnClassName(int column) throws SQLException {
			// Follows the same mapping as getColumnTypeName; for BINARY, Class.getName of byte[]
			// gives the JVM array name "[B".
			switch (getColumnType(column)) {
			case Types.INTEGER:
				return Integer.class.getName();
			case Types.BIGINT:
				return Long.class.getName();
			case Types.SMALLINT:
				return Short.class.getName();
			case Types.TINYINT:
				return Byte.class.getName();
			case Types.DOUBLE:
				return Double.class.getName();
			case Types.FLOAT:
				return Float.class.getName();
			case Types.DECIMAL:
				return BigDecimal.class.getName();
			case Types.BOOLEAN:
				return Boolean.class.getName();
			case Types.TIMESTAMP:
				return Timestamp.class.getName();
			case Types.TIME:
				return Time.class.getName();
			case Types.DATE:
				return Date.class.getName();
			case Types.BINARY:
				return byte[].class.getName();
			case Types.VARCHAR:
				return String.class.getName();
			default:
				return Object.class.getName();
			}
		}

		public <T> T unwrap(Class<T> iface) throws SQLException {
			// Only answers for interfaces this metadata object itself implements.
			if (iface.isInstance(this)) {
				return iface.cast(this);
			}
			throw new SQLException("Not a wrapper for " + iface.getName());
		}

		public boolean isWrapperFor(Class<?> iface) throws SQLException {
			return iface.isInstance(this);
		}
	}

	// 数值转换
	private Number getNumber(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		if (value == null) {
			return null;
		} else if (value instanceof Number) {
			return (Number) value;
		} else if (value instanceof Boolean) {
			// Booleans become Integer 1 or 0, so getInt on TRUE gives 1 and getDouble gives 1.0.
			return ((Boolean) value).booleanValue() ? 1 : 0;
		} else {
			try {
				// Any other object is parsed from its trimmed text: " 42 " becomes 42, while "abc"
				// or an empty string makes BigDecimal throw, which is turned into an
				// error.typeconvert SQLException.
				return new BigDecimal(value.toString().trim());
			} catch (NumberFormatException e) {
				throw new SQLException(JDBCMessage.get().getMessage("error.typeconvert", value, "Number"));
			}
		}
	}

	public String getString(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		if (value == null) {
			return null;
		} else if (value instanceof byte[]) {
			// Byte arrays are decoded as UTF-8; every other value uses its own toString, so a
			// Timestamp comes back in Timestamp text form.
			return new String((byte[]) value, StandardCharsets.UTF_8);
		} else {
			return value.toString();
		}
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		// SQL NULL reads as false; callers tell it apart from a real false through wasNull.
		if (value == null) {
			return false;
		} else if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else if (value instanceof Number) {
			// Any non-zero number is true: 0.5 gives true and 0 gives false.
			return ((Number) value).doubleValue() != 0;
		} else {
			String s = value.toString().trim();
			// Only "true" in any case or "1" count as true after trimming; "yes" or "2" give
			// false.
			return s.equalsIgnoreCase("true") || s.equals("1");
		}
	}

	public byte getByte(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		// Narrowing uses Number.byteValue, so Integer 300 becomes 44 (300 - 256); null becomes 0,
		// with wasNull set.
		return n == null ? 0 : n.byteValue();
	}

	public short getShort(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.shortValue();
	}

	public int getInt(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		// An out-of-range long wraps, so 4294967297 (2^32 + 1) reads as 1.
		return n == null ? 0 : n.intValue();
	}

	public long getLong(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.longValue();
	}

	public float getFloat(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.floatValue();
	}

	public double getDouble(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		return n == null ? 0 : n.doubleValue();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Number n = getNumber(columnIndex);
		if (n == null) {
			return null;
		} else if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		} else if (n instanceof Double || n instanceof Float) {
			// valueOf goes through the decimal text of the double, so 0.1 becomes 0.1 rather than
			// the long binary expansion that new BigDecimal(0.1) would give.
			return BigDecimal.valueOf(n.doubleValue());
		} else {
			// Integer, Long, BigInteger and the like are converted through their decimal text, so
			// Integer 7 becomes 7 with scale 0.
			return new BigDecimal(n.toString());
		}
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		BigDecimal d = getBigDecimal(columnIndex);
		// Rounds half up, so 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34.
		return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		if (value == null) {
			return null;
		} else if (value instanceof byte[]) {
			// The stored array itself is returned without a copy, so writing to it changes the
			// buffered row.
			return (byte[]) value;
		} else {
			// Non-binary values are encoded from their toString text as UTF-8.
			return value.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	// 日期时间转换
	private java.util.Date getDateValue(int columnIndex) throws SQLException {
		Object value = getValue(columnIndex);
		if (value == null) {
			return null;
		} else if (value instanceof java.util.Date) {
			return (java.util.Date) value;
		} else if (value instanceof Number) {
			// Numbers are read as milliseconds since the epoch.
			return new java.util.Date(((Number) value).longValue());
		} else {
			String s = value.toString().trim();
			try {
				// Strings of at most ten characters are a date when they hold no colon and a time
				// otherwise; "12:30:00" (eight characters, with a colon) goes to Time.valueOf, and
				// longer strings must match the Timestamp.valueOf format.
				if (s.length() <= 10) {
					return s.indexOf(':') < 0 ? Date.valueOf(s) : Time.valueOf(s);
				} else {
					return Timestamp.valueOf(s);
				}
			} catch (IllegalArgumentException e) {
				// valueOf throws IllegalArgumentException on a bad format, which is reported here
				// as an error.typeconvert SQLException.
				throw new SQLException(JDBCMessage.get().getMessage("error.typeconvert", value, "Date"));
			}
		}
	}

	public Date getDate(int columnIndex) throws SQLException {
		java.util.Date d = getDateValue(columnIndex);
		// A value that is already java.sql.Date, or null, passes through; anything else is
		// rewrapped from its millisecond value, so a Timestamp's time of day stays inside the
		// returned Date.
		if (d == null || d instanceof Date) {
			return (Date) d;
		}
		return new Date(d.getTime());
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		// The Calendar is ignored, so no time-zone shift is applied.
		return getDate(columnIndex);
	}

	public Time getTime(int columnIndex) throws SQLException {
		java.util.Date d = getDateValue(columnIndex);
		if (d == null || d instanceof Time) {
			return (Time) d;
		}
		// A date-only string parsed by Date.valueOf is rewrapped with its midnight millis.
		return new Time(d.getTime());
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getTime(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		java.util.Date d = getDateValue(columnIndex);
		if (d == null || d instanceof Timestamp) {
			return (Timestamp) d;
		}
		// Rebuilding from millis keeps precision only down to the millisecond.
		return new Timestamp(d.getTime());
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getTimestamp(columnIndex);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// Characters outside ASCII are replaced by '?' when encoding.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		// UTF-16BE gives two bytes per character and no byte-order mark.
		return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		byte[] bytes = getBytes(columnIndex);
		// The stream reads straight from the stored array, since getBytes does not copy it.
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		return s == null ? null : new StringReader(s);
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		// National character data gets no separate treatment; it is read as ordinary text.
		return getCharacterStream(columnIndex);
	}

	public String getNString(int columnIndex) throws SQLException {
		return getString(columnIndex);
	}

	public Object getObject(int columnIndex) throws SQLException {
		// Returns the raw stored object with no conversion.
		return getValue(columnIndex);
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		// The type map is ignored.
		return getValue(columnIndex);
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value;
		if (type == String.class) {
			value = getString(columnIndex);
		} else if (type == Integer.class) {
			// getNumber runs first only to detect null, so the boxed result can be null; the typed
			// getter then reads the cell again, and a string "42" asked for as Integer gives 42.
			value = getNumber(columnIndex) == null ? null : getInt(columnIndex);
		} else if (type == Long.class) {
			value = getNumber(columnIndex) == null ? null : getLong(columnIndex);
		} else if (type == Double.class) {
			value = getNumber(columnIndex) == null ? null : getDouble(columnIndex);
		} else if (type == BigDecimal.class) {
			value = getBigDecimal(columnIndex);
		} else if (type == Boolean.class) {
			// Checks the raw value for null first, since getBoolean would turn null into false.
			value = getValue(columnIndex) == null ? null : getBoolean(columnIndex);
		} else if (type == Date.class) {
			value = getDate(columnIndex);
		} else if (type == Time.class) {
			value = getTime(columnIndex);
		} else if (type == Timestamp.class) {
			value = getTimestamp(columnIndex);
		} else {
			// Any other class gets the raw value, so an Integer cell asked for as Short.class
			// fails the instance test below and throws.
			value = getValue(columnIndex);
		}
		if (value == null || type.isInstance(value)) {
			// Class.cast of null returns null, so SQL NULL comes back as null for every requested
			// type.
			return type.cast(value);
		}
		throw new SQLException(JDBCMessage.get().getMessage("error.typeconvert", value, type.getName()));
	}

	public URL getURL(int columnIndex) throws SQLException {
		String s = getString(columnIndex);
		try {
			// The text goes to the java.net.URL constructor; a malformed value is rethrown as
			// SQLException with the original cause attached.
			return s == null ? null : new URL(s);
		} catch (MalformedURLException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public Array getArray(int columnIndex) throws SQLException {
		// Array, LOB, Ref, RowId and XML getters always throw, whatever the column holds.
		throw notSupported("getArray(int)");
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		throw notSupported("getBlob(int)");
	}

	public Clob getClob(int columnIndex) throws SQLException {
		throw notSupported("getClob(int)");
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		throw notSupported("getNClob(int)");
	}

	public Ref getRef(int columnIndex) throws SQLException {
		throw notSupported("getRef(int)");
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		throw notSupported("getRowId(int)");
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		throw notSupported("getSQLXML(int)");
	}

	public int getRow() throws SQLException {
		checkClosed();
		// Answers 0 both before the first row and after the end.
		return afterLast ? 0 : rowNo;
	}

	public boolean isBeforeFirst() throws SQLException {
		checkClosed();
		// For an empty set this is true before next() and false afterwards, because afterLast is
		// set while rowNo stays 0.
		return rowNo == 0 && !afterLast;
	}

	public boolean isAfterLast() throws SQLException {
		checkClosed();
		// Needs rowNo > 0, so an empty set never reports being after the last row.
		return afterLast && rowNo > 0;
	}

	public boolean isFirst() throws SQLException {
		checkClosed();
		// rowNo is counted across batches, so only the very first row of the whole set counts, not
		// the first of each batch.
		return rowNo == 1 && !afterLast;
	}

	public boolean isLast() throws SQLException {
		// The position and scroll methods below throw, leaving next() as the only way to move.
		throw notSupported("isLast()");
	}

	public void beforeFirst() throws SQLException {
		throw notSupported("beforeFirst()");
	}

	public void afterLast() throws SQLException {
		throw notSupported("afterLast()");
	}

	public boolean first() throws SQLException {
		throw notSupported("first()");
	}

	public boolean last() throws SQLException {
		throw notSupported("last()");
	}

	public boolean absolute(int row) throws SQLException {
		throw notSupported("absolute(int)");
	}

	public boolean relative(int rows) throws SQLException {
		throw notSupported("relative(int)");
	}

	public boolean previous() throws SQLException {
		throw notSupported("previous()");
	}

	public void setFetchDirection(int direction) throws SQLException {
		// FETCH_FORWARD is accepted and does nothing; any other direction throws.
		if (direction != FETCH_FORWARD) {
			throw notSupported("setFetchDirection(int)");
		}
	}

	public int getFetchDirection() throws SQLException {
		return FETCH_FORWARD;
	}

	public void setFetchSize(int rows) throws SQLException {
		// Any value, including zero or a negative one, is stored without a check.
		this.fetchSize = rows;
	}

	public int getFetchSize() throws SQLException {
		return fetchSize;
	}

	public int getType() throws SQLException {
		// Fixed answers: forward-only, read-only, cursors closed at commit.
		return TYPE_FORWARD_ONLY;
	}

	public int getConcurrency() throws SQLException {
		return CONCUR_READ_ONLY;
	}

	public int getHoldability() throws SQLException {
		return CLOSE_CURSORS_AT_COMMIT;
	}

	public SQLWarning getWarnings() throws SQLException {
		// No warnings are ever gathered, so this is always null and clearWarnings has nothing to
		// clear.
		return null;
	}

	public void clearWarnings() throws SQLException {
	}

	public String getCursorName() throws SQLException {
		throw notSupported("getCursorName()");
	}

	public Statement getStatement() throws SQLException {
		return statement;
	}

	public boolean rowUpdated() throws SQLException {
		// With updates unsupported, rows never change, so these flags are always false.
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public void insertRow() throws SQLException {
		// Row changes and the insert row are unsupported, as is every update method below.
		throw notSupported("insertRow()");
	}

	public void updateRow() throws SQLException {
		throw notSupported("updateRow()");
	}

	public void deleteRow() throws SQLException {
		throw notSupported("deleteRow()");
	}

	public void refreshRow() throws SQLException {
		throw notSupported("refreshRow()");
	}

	public void cancelRowUpdates() throws SQLException {
		throw notSupported("cancelRowUpdates()");
	}

	public void moveToInsertRow() throws SQLException {
		throw notSupported("moveToInsertRow()");
	}

	public void moveToCurrentRow() throws SQLException {
		throw notSupported("moveToCurrentRow()");
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Answers only for types this object itself is an instance of, which includes the
		// java.sql.ResultSet interface and any subclass.
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException("Not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public Array getArray(String columnLabel) throws SQLException {
		// findColumn runs before the delegate, so an unknown label reports an invalid column even
		// for getters that would throw not-supported anyway.
		return getArray(findColumn(columnLabel));
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getAsciiStream(findColumn(columnLabel));
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getBigDecimal(findColumn(columnLabel), scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getBinaryStream(findColumn(columnLabel));
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return getBlob(findColumn(columnLabel));
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return getBytes(findColumn(columnLabel));
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getCharacterStream(findColumn(columnLabel));
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return getClob(findColumn(columnLabel));
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDate(findColumn(columnLabel), cal);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getNCharacterStream(findColumn(columnLabel));
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return getNClob(findColumn(columnLabel));
	}

	public String getNString(String columnLabel) throws SQLException {
		return getNString(findColumn(columnLabel));
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// Label resolution happens once here; the index form then applies the same class-based
		// conversion.
		return getObject(findColumn(columnLabel), type);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		// The map is passed along but ignored by the index form.
		return getObject(findColumn(columnLabel), map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return getRef(findColumn(columnLabel));
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return getRowId(findColumn(columnLabel));
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getSQLXML(findColumn(columnLabel));
	}

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getTime(findColumn(columnLabel), cal);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getTimestamp(findColumn(columnLabel), cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public URL getURL(String columnLabel) throws SQLException {
		return getURL(findColumn(columnLabel));
	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getUnicodeStream(findColumn(columnLabel));
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		// Update methods throw at once without resolving the label, so an unknown column name
		// still gives the not-supported error.
		throw notSupported("updateArray(String, Array)");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		throw notSupported("updateArray(int, Array)");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw notSupported("updateAsciiStream(String, InputStream, int)");
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw notSupported("updateAsciiStream(String, InputStream, long)");
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw notSupported("updateAsciiStream(String, InputStream)");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw notSupported("updateAsciiStream(int, InputStream, int)");
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw notSupported("updateAsciiStream(int, InputStream, long)");
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		throw notSupported("updateAsciiStream(int, InputStream)");
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		throw notSupported("updateBigDecimal(String, BigDecimal)");
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		throw notSupported("updateBigDecimal(int, BigDecimal)");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		throw notSupported("updateBinaryStream(String, InputStream, int)");
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw notSupported("updateBinaryStream(String, InputStream, long)");
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw notSupported("updateBinaryStream(String, InputStream)");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		throw notSupported("updateBinaryStream(int, InputStream, int)");
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw notSupported("updateBinaryStream(int, InputStream, long)");
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		throw notSupported("updateBinaryStream(int, InputStream)");
	}

	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		throw notSupported("updateBlob(String, InputStream, long)");
	}

	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		throw notSupported("updateBlob(String, InputStream)");
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		throw notSupported("updateBlob(String, Blob)");
	}

	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		throw notSupported("updateBlob(int, InputStream, long)");
	}

	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		throw notSupported("updateBlob(int, InputStream)");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw notSupported("updateBlob(int, Blob)");
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		throw notSupported("updateBoolean(String, boolean)");
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		throw notSupported("updateBoolean(int, boolean)");
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		throw notSupported("updateByte(String, byte)");
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		throw notSupported("updateByte(int, byte)");
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		throw notSupported("updateBytes(String, byte[])");
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		throw notSupported("updateBytes(int, byte[])");
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		throw notSupported("updateCharacterStream(String, Reader, int)");
	}

	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw notSupported("updateCharacterStream(String, Reader, long)");
	}

	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw notSupported("updateCharacterStream(String, Reader)");
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		throw notSupported("updateCharacterStream(int, Reader, int)");
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw notSupported("updateCharacterStream(int, Reader, long)");
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw notSupported("updateCharacterStream(int, Reader)");
	}

	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		throw notSupported("updateClob(String, Reader, long)");
	}

	public void updateClob(String columnLabel, Reader x) throws SQLException {
		throw notSupported("updateClob(String, Reader)");
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		throw notSupported("updateClob(String, Clob)");
	}

	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		throw notSupported("updateClob(int, Reader, long)");
	}

	public void updateClob(int columnIndex, Reader x) throws SQLException {
		throw notSupported("updateClob(int, Reader)");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw notSupported("updateClob(int, Clob)");
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		throw notSupported("updateDate(String, Date)");
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		throw notSupported("updateDate(int, Date)");
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		throw notSupported("updateDouble(String, double)");
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		throw notSupported("updateDouble(int, double)");
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		throw notSupported("updateFloat(String, float)");
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		throw notSupported("updateFloat(int, float)");
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		throw notSupported("updateInt(String, int)");
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		throw notSupported("updateInt(int, int)");
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		throw notSupported("updateLong(String, long)");
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		throw notSupported("updateLong(int, long)");
	}

	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		throw notSupported("updateNCharacterStream(String, Reader, long)");
	}

	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		throw notSupported("updateNCharacterStream(String, Reader)");
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw notSupported("updateNCharacterStream(int, Reader, long)");
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		throw notSupported("updateNCharacterStream(int, Reader)");
	}

	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		throw notSupported("updateNClob(String, Reader, long)");
	}

	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		throw notSupported("updateNClob(String, Reader)");
	}

	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		throw notSupported("updateNClob(String, NClob)");
	}

	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		throw notSupported("updateNClob(int, Reader, long)");
	}

	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		throw notSupported("updateNClob(int, Reader)");
	}

	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		throw notSupported("updateNClob(int, NClob)");
	}

	public void updateNString(String columnLabel, String x) throws SQLException {
		throw notSupported("updateNString(String, String)");
	}

	public void updateNString(int columnIndex, String x) throws SQLException {
		throw notSupported("updateNString(int, String)");
	}

	public void updateNull(String columnLabel) throws SQLException {
		throw notSupported("updateNull(String)");
	}

	public void updateNull(int columnIndex) throws SQLException {
		throw notSupported("updateNull(int)");
	}

	public void updateObject(String columnLabel, Object x, int length) throws SQLException {
		throw notSupported("updateObject(String, Object, int)");
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		throw notSupported("updateObject(String, Object)");
	}

	public void updateObject(int columnIndex, Object x, int length) throws SQLException {
		throw notSupported("updateObject(int, Object, int)");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw notSupported("updateObject(int, Object)");
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		throw notSupported("updateRef(String, Ref)");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw notSupported("updateRef(int, Ref)");
	}


	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw notSupported("updateRowId(String, RowId)");
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		throw notSupported("updateRowId(int, RowId)");
	}

	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		throw notSupported("updateSQLXML(String, SQLXML)");
	}

	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		throw notSupported("updateSQLXML(int, SQLXML)");
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		throw notSupported("updateShort(String, short)");
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		throw notSupported("updateShort(int, short)");
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		throw notSupported("updateString(String, String)");
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		throw notSupported("updateString(int, String)");
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		throw notSupported("updateTime(String, Time)");
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		throw notSupported("updateTime(int, Time)");
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		throw notSupported("updateTimestamp(String, Timestamp)");
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		throw notSupported("updateTimestamp(int, Timestamp)");
	}
}
