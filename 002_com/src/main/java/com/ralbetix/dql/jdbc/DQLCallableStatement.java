/*
 * Meets the CallableStatement interface on top of DQLPreparedStatement without adding any state.
 * Each method first hands JDBCUtil.log its own tag, from DQLCallableStatement-0 in the constructor
 * to -113 in wasNull, then takes one of two paths. The out-parameter getters throw the
 * SQLException that noOutParameter builds, while registerOutParameter and the setters keyed by
 * parameter name pass their signature to notImplemented and return normally. The signature strings
 * become the text of both kinds of message, so a wrong string names the wrong method in the log or
 * exception.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.common.Logger;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * CallableStatement for DQL text. DQL has no stored procedures, so the call runs like a prepared
 * statement: out parameters and named parameters are not supported. Registering an out parameter
 * or setting a named parameter stores nothing and at most writes a debug message; reading an out
 * parameter throws.
 */
public class DQLCallableStatement extends DQLPreparedStatement implements CallableStatement {

	/**
	 * The text goes to DQLPreparedStatement as is; tag 0 is passed to JDBCUtil.log only after the
	 * superclass constructor has run.
	 */
	public DQLCallableStatement(DQLConnection con, String sql) {
		super(con, sql);
		JDBCUtil.log("DQLCallableStatement-0");
	}

	// 没有实现的方法只记录调试信息
	private void notImplemented(String method) {
		// While the clearWarnings field is true the call returns silently; otherwise the text
		// built from key error.methodnotimpl and the signature goes to Logger.debug, and neither a
		// warning nor an exception reaches the caller.
		if (!clearWarnings) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", method)); // $NON-NLS-1$
		}
	}

	// 没有输出参数可读
	private SQLException noOutParameter(String method) {
		// Builds the exception without throwing it, so each getter can end with throw
		// noOutParameter(...) and still compile without a return statement; it uses the same
		// error.methodnotimpl key, with the signature filled in.
		return new SQLException(JDBCMessage.get().getMessage("error.methodnotimpl", method)); // $NON-NLS-1$
	}


	@Override
	public Array getArray(String parameterName) throws SQLException {
		// The name is never looked up, so even an unknown name gets this exception rather than a
		// lookup error.
		JDBCUtil.log("DQLCallableStatement-1");
		throw noOutParameter("getArray(String)");
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		// The tag is handed over before the throw, so tag 2 is recorded on every call although the
		// caller only sees the exception.
		JDBCUtil.log("DQLCallableStatement-2");
		throw noOutParameter("getArray(int)");
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-3");
		// No value is converted: the exception comes before any type is involved, so every getter
		// fails the same way whatever it returns.
		throw noOutParameter("getBigDecimal(String)");
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		// The scale of this deprecated JDBC form is never read; the call fails as
		// getBigDecimal(int) does, only with tag 4 and its own signature.
		JDBCUtil.log("DQLCallableStatement-4");
		throw noOutParameter("getBigDecimal(int, int)");
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-5");
		throw noOutParameter("getBigDecimal(int)");
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		// The name form and getBlob(int) differ only in tag, 6 or 7, and in the signature text of
		// the exception.
		JDBCUtil.log("DQLCallableStatement-6");
		throw noOutParameter("getBlob(String)");
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-7");
		throw noOutParameter("getBlob(int)");
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		// A boolean result has no way to say there is no value, so the throw is the only outcome
		// and no default false can be mistaken for data.
		JDBCUtil.log("DQLCallableStatement-8");
		throw noOutParameter("getBoolean(String)");
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-9");
		throw noOutParameter("getBoolean(int)");
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		// Tags follow the order of the methods in the class: getByte(String) is 10 and
		// getByte(int) is 11.
		JDBCUtil.log("DQLCallableStatement-10");
		throw noOutParameter("getByte(String)");
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-11");
		throw noOutParameter("getByte(int)");
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		// No byte array is made or returned; the caller gets the exception before anything is
		// allocated.
		JDBCUtil.log("DQLCallableStatement-12");
		throw noOutParameter("getBytes(String)");
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-13");
		throw noOutParameter("getBytes(int)");
	}

	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		// No Reader is opened, so there is nothing for the caller to close on this path.
		JDBCUtil.log("DQLCallableStatement-14");
		throw noOutParameter("getCharacterStream(String)");
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-15");
		throw noOutParameter("getCharacterStream(int)");
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		// No Clob object is created, so nothing needs freeing after the exception.
		JDBCUtil.log("DQLCallableStatement-16");
		throw noOutParameter("getClob(String)");
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-17");
		throw noOutParameter("getClob(int)");
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-18");
		throw noOutParameter("getDate(String, Calendar)");
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-19");
		throw noOutParameter("getDate(String)");
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-20");
		throw noOutParameter("getDate(int, Calendar)");
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		// The index is never checked, so 0 or a negative index gets this same exception instead of
		// an out-of-range error.
		JDBCUtil.log("DQLCallableStatement-21");
		throw noOutParameter("getDate(int)");
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		// getDouble and getFloat have no numeric default to hand back, so each throws with its own
		// signature.
		JDBCUtil.log("DQLCallableStatement-22");
		throw noOutParameter("getDouble(String)");
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-23");
		throw noOutParameter("getDouble(int)");
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-24");
		throw noOutParameter("getFloat(String)");
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-25");
		throw noOutParameter("getFloat(int)");
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		// getInt(String) and getInt(int) carry tags 26 and 27; the tag is how the log tells them
		// apart.
		JDBCUtil.log("DQLCallableStatement-26");
		throw noOutParameter("getInt(String)");
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-27");
		throw noOutParameter("getInt(int)");
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		// Same pattern for getLong: 28 for the name form, 29 for the index form.
		JDBCUtil.log("DQLCallableStatement-28");
		throw noOutParameter("getLong(String)");
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-29");
		throw noOutParameter("getLong(int)");
	}

	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		// The N forms for national character data take the same path as their plain counterparts.
		JDBCUtil.log("DQLCallableStatement-30");
		throw noOutParameter("getNCharacterStream(String)");
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-31");
		throw noOutParameter("getNCharacterStream(int)");
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		// getNClob, like getClob, creates no object and throws with its own tag.
		JDBCUtil.log("DQLCallableStatement-32");
		throw noOutParameter("getNClob(String)");
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-33");
		throw noOutParameter("getNClob(int)");
	}

	@Override
	public String getNString(String parameterName) throws SQLException {
		// getNString by name is tag 34 and by index 35; both throw before any string exists.
		JDBCUtil.log("DQLCallableStatement-34");
		throw noOutParameter("getNString(String)");
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-35");
		throw noOutParameter("getNString(int)");
	}

	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		// The call throws before anything is cast to T, so no ClassCastException can come from
		// here.
		JDBCUtil.log("DQLCallableStatement-36");
		throw noOutParameter("getObject(String, Class<T>)");
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
		// The type map is never read, so custom mappings passed in have no effect on the outcome.
		JDBCUtil.log("DQLCallableStatement-37");
		throw noOutParameter("getObject(String, Map<String, Class<?>>)");
	}

	@Override
	public Object getObject(String parameterName) throws SQLException {
		// getObject(String) is tag 38; the three index forms of getObject follow as 39 to 41.
		JDBCUtil.log("DQLCallableStatement-38");
		throw noOutParameter("getObject(String)");
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-39");
		throw noOutParameter("getObject(int, Class<T>)");
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
		// As with the name form, the map argument is not read before the throw.
		JDBCUtil.log("DQLCallableStatement-40");
		throw noOutParameter("getObject(int, Map<String, Class<?>>)");
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-41");
		throw noOutParameter("getObject(int)");
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException {
		// getRef and getRowId, tags 42 to 45, fail the same way for name and index.
		JDBCUtil.log("DQLCallableStatement-42");
		throw noOutParameter("getRef(String)");
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-43");
		throw noOutParameter("getRef(int)");
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-44");
		throw noOutParameter("getRowId(String)");
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-45");
		throw noOutParameter("getRowId(int)");
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		// No SQLXML object is created for either form, so there is nothing to free.
		JDBCUtil.log("DQLCallableStatement-46");
		throw noOutParameter("getSQLXML(String)");
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-47");
		throw noOutParameter("getSQLXML(int)");
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		// getShort, like getByte, has no default value and throws with tag 48 or 49.
		JDBCUtil.log("DQLCallableStatement-48");
		throw noOutParameter("getShort(String)");
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-49");
		throw noOutParameter("getShort(int)");
	}

	@Override
	public String getString(String parameterName) throws SQLException {
		// getString by name is tag 50 and by index 51; neither reads anything from a result.
		JDBCUtil.log("DQLCallableStatement-50");
		throw noOutParameter("getString(String)");
	}

	@Override
	public String getString(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-51");
		throw noOutParameter("getString(int)");
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		// As with getDate, the Calendar is not read because the throw comes first.
		JDBCUtil.log("DQLCallableStatement-52");
		throw noOutParameter("getTime(String, Calendar)");
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-53");
		throw noOutParameter("getTime(String)");
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-54");
		throw noOutParameter("getTime(int, Calendar)");
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-55");
		throw noOutParameter("getTime(int)");
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		// The timestamp getters, tags 56 to 59, follow the same pattern as getDate and getTime.
		JDBCUtil.log("DQLCallableStatement-56");
		throw noOutParameter("getTimestamp(String, Calendar)");
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-57");
		throw noOutParameter("getTimestamp(String)");
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-58");
		throw noOutParameter("getTimestamp(int, Calendar)");
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-59");
		throw noOutParameter("getTimestamp(int)");
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		// getURL by name and by index, tags 60 and 61, are the last getters; from tag 62 on,
		// methods return instead of throwing.
		JDBCUtil.log("DQLCallableStatement-60");
		throw noOutParameter("getURL(String)");
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-61");
		throw noOutParameter("getURL(int)");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-62");
		// Returns normally and keeps neither sqlType nor typeName, so a caller that registers and
		// executes fails only later, at the first out-parameter get.
		notImplemented("registerOutParameter(String, int, String)");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-63");
		// The scale is not kept either; a later getBigDecimal(String) still throws.
		notImplemented("registerOutParameter(String, int, int)");
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-64");
		notImplemented("registerOutParameter(String, int)");
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-65");
		// parameterIndex is not range-checked here; every index is accepted and nothing is stored
		// for it.
		notImplemented("registerOutParameter(int, int, String)");
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-66");
		// The scale is dropped with the rest; a later getBigDecimal(int) still throws.
		notImplemented("registerOutParameter(int, int, int)");
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-67");
		// The plain two-argument form also stores nothing, so wasNull and the getters keep
		// behaving as if nothing was registered.
		notImplemented("registerOutParameter(int, int)");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-68");
		// The setters keyed by name use tags 68 to 112 and store nothing; the stream x is neither
		// read nor closed here.
		notImplemented("setAsciiStream(String, InputStream, int)");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-69");
		// The length, int or long, is not compared with the stream in any form of setAsciiStream.
		notImplemented("setAsciiStream(String, InputStream, long)");
	}

	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-70");
		notImplemented("setAsciiStream(String, InputStream)");
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-71");
		// The value x is dropped without a null check or any conversion.
		notImplemented("setBigDecimal(String, BigDecimal)");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-72");
		// As with the ASCII streams, the binary stream is left unread and open for its owner.
		notImplemented("setBinaryStream(String, InputStream, int)");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-73");
		notImplemented("setBinaryStream(String, InputStream, long)");
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-74");
		notImplemented("setBinaryStream(String, InputStream)");
	}

	@Override
	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-75");
		// Neither the stream nor the length is read; the caller still owns the stream.
		notImplemented("setBlob(String, InputStream, long)");
	}

	@Override
	public void setBlob(String parameterName, InputStream x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-76");
		notImplemented("setBlob(String, InputStream)");
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-77");
		// The Blob is neither read nor freed; whoever made it still manages it.
		notImplemented("setBlob(String, Blob)");
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-78");
		// Primitive values such as this boolean are dropped just like objects, with no exception.
		notImplemented("setBoolean(String, boolean)");
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-79");
		notImplemented("setByte(String, byte)");
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-80");
		// The array x is not kept, so the caller's later changes to it have no effect.
		notImplemented("setBytes(String, byte[])");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-81");
		// The Reader x is left untouched, still at its current position.
		notImplemented("setCharacterStream(String, Reader, int)");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-82");
		notImplemented("setCharacterStream(String, Reader, long)");
	}

	@Override
	public void setCharacterStream(String parameterName, Reader x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-83");
		notImplemented("setCharacterStream(String, Reader)");
	}

	@Override
	public void setClob(String parameterName, Reader x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-84");
		// The Clob setters by name, tags 84 to 86, accept a Reader or a Clob and keep neither.
		notImplemented("setClob(String, Reader, long)");
	}

	@Override
	public void setClob(String parameterName, Reader x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-85");
		notImplemented("setClob(String, Reader)");
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-86");
		notImplemented("setClob(String, Clob)");
	}

	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-87");
		// Neither the date nor the Calendar is read.
		notImplemented("setDate(String, Date, Calendar)");
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-88");
		notImplemented("setDate(String, Date)");
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-89");
		// setDouble and setFloat by name both return after the debug message alone.
		notImplemented("setDouble(String, double)");
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-90");
		notImplemented("setFloat(String, float)");
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-91");
		// No index is derived from the name, so the value does not reach any numbered parameter
		// either.
		notImplemented("setInt(String, int)");
	}

	@Override
	public void setLong(String parameterName, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-92");
		// The second argument goes nowhere; the call returns after the debug message.
		notImplemented("setLong(String, long)");
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-93");
		// The N stream setters keep the Reader no more than the plain ones do.
		notImplemented("setNCharacterStream(String, Reader, long)");
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-94");
		notImplemented("setNCharacterStream(String, Reader)");
	}

	@Override
	public void setNClob(String parameterName, Reader x, long length) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-95");
		// The NClob setters by name, tags 95 to 97, accept a Reader or an NClob and keep neither.
		notImplemented("setNClob(String, Reader, long)");
	}

	@Override
	public void setNClob(String parameterName, Reader x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-96");
		notImplemented("setNClob(String, Reader)");
	}

	@Override
	public void setNClob(String parameterName, NClob x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-97");
		notImplemented("setNClob(String, NClob)");
	}

	@Override
	public void setNString(String parameterName, String x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-98");
		// setNString by name, tag 98, drops the string like setString does.
		notImplemented("setNString(String, String)");
	}

	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-99");
		// No NULL is recorded for the name; sqlType and typeName are not checked.
		notImplemented("setNull(String, int, String)");
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-100");
		// Same for the two-argument form, tag 100.
		notImplemented("setNull(String, int)");
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-101");
		// No conversion to targetSqlType and no rounding to scale is tried.
		notImplemented("setObject(String, Object, int, int)");
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-102");
		notImplemented("setObject(String, Object, int)");
	}

	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-103");
		// An object of any class is accepted and dropped without an exception.
		notImplemented("setObject(String, Object)");
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-104");
		// setRowId and setSQLXML by name, tags 104 and 105, drop their argument the same way.
		notImplemented("setRowId(String, RowId)");
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-105");
		notImplemented("setSQLXML(String, SQLXML)");
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-106");
		notImplemented("setShort(String, short)");
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-107");
		// Strings set by name are dropped like every other named value; tag 107.
		notImplemented("setString(String, String)");
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-108");
		// Neither the time nor the Calendar is read.
		notImplemented("setTime(String, Time, Calendar)");
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-109");
		notImplemented("setTime(String, Time)");
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-110");
		// The timestamp setters, tags 110 and 111, ignore both the value and the Calendar.
		notImplemented("setTimestamp(String, Timestamp, Calendar)");
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-111");
		notImplemented("setTimestamp(String, Timestamp)");
	}

	@Override
	public void setURL(String parameterName, URL x) throws SQLException {
		JDBCUtil.log("DQLCallableStatement-112");
		// setURL, tag 112, is the last setter by name; the URL is not parsed or kept.
		notImplemented("setURL(String, URL)");
	}

	@Override
	public boolean wasNull() throws SQLException {
		// Unlike the getters this does not throw; it hands over tag 113 and returns false.
		JDBCUtil.log("DQLCallableStatement-113");
		// No out parameter is ever read, so the last read value was never SQL NULL.
		return false;
	}
}
