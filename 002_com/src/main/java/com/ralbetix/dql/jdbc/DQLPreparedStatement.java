/*
 * DQLPreparedStatement binds positional parameter values into a zero-based list and runs the
 * stored query text with that list through the inherited dqlQuery, keeping the returned result
 * set. Each value setter writes slot parameterIndex-1 and pads any gap with nulls, so parameters
 * can be bound in any order. Stream, Blob and Clob setters read the whole content into a byte
 * array or String at bind time, so only plain values reach the list. execute() and executeQuery()
 * both store their result in resultSet, which getMetaData later reads. The String overloads of
 * execute and executeQuery replace the query text and drop all earlier bindings before running.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.jdbc.JDBCMessage;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.common.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class DQLPreparedStatement extends DQLStatement implements PreparedStatement {
	/**
	 * Query text handed to dqlQuery on every execution; set by the constructor and replaced by the
	 * execute(String) and executeQuery(String) overloads.
	 */
	private String sqlText;
	/**
	 * Slot i holds the value for placeholder i+1, and slots that were skipped hold null; this list
	 * is passed as is to dqlQuery.
	 */
	protected ArrayList<Object> parameters = new ArrayList<Object>();
	
	public DQLPreparedStatement(DQLConnection con,String sql) {
		super(con);
		JDBCUtil.log("DQLPreparedStatement-0");
		sqlText = sql;
	}
	
	public ArrayList<Object> getParameters() {
		JDBCUtil.log("DQLPreparedStatement-1");
		return parameters;
	}

	/**
	 * Replaces the list reference itself, so later setters and clearParameters change the caller's
	 * list, and the caller's later changes reach the next execution.
	 */
	public void setParameters(ArrayList<Object> parameters) {
		JDBCUtil.log("DQLPreparedStatement-2");
		this.parameters = parameters;
	}
	
	@Override
	public java.sql.ResultSet executeQuery(String sql) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-3");
		if (con.isClosed()) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		}
		// Text starting with ">" is rejected before sqlText or parameters change, so the statement
		// keeps its previous query and bindings after this error.
		if (sql.startsWith(">")) {
			throw new SQLException(JDBCMessage.get().getMessage("error.cantreturnrs"));
		}
		// The text is replaced before the bindings are cleared, so values bound for the old text
		// are never sent with the new one.
		sqlText = sql;
		parameters.clear();
		return executeQuery();
	}
	
	@Override
	public boolean execute(String sql) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-4");
		if (con.isClosed()) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		}
		sqlText = sql;
		parameters.clear();
		return execute();
	}

	@Override
	public boolean execute() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-5");
		if (con.isClosed()) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		}
		// The result goes into the shared resultSet field, and true is returned no matter what the
		// query produced.
		resultSet = dqlQuery(sqlText, parameters);
		return true;
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-6");
		if (con.isClosed()) {
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		}
		// The same resultSet field that execute() fills is returned, so getMetaData describes
		// whichever of the two ran last.
		resultSet = dqlQuery(sqlText, parameters);
		return resultSet;
	}
	

	@Override
	public int executeUpdate() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-7");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "executeUpdate()"));
		}
		return 0;
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-8");
		// Every setter uses this pattern. With 5 values bound and parameterIndex 2, 5 > 1 holds
		// and slot 1 is overwritten. With 1 value bound and parameterIndex 4, nulls are added
		// until the size is 3, and then add(3, x) puts x in slot 3. A parameterIndex of 0 gives
		// set(-1, x), which throws IndexOutOfBoundsException.
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			// The padding stops at size parameterIndex-1, so the add below appends at the end of
			// the list rather than shifting any existing value.
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-9");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setAsciiStream(int parameterIndex, InputStream x, int length)"));
		}
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-10");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-11");
		try {
			// The array always has exactly length elements. Reads repeat until it is full or the stream ends.
			byte[] bs = new byte[length];
			// If the stream ends early, for example after 3 of 10 bytes, the last 7 bytes stay
			// zero and all 10 are stored. A negative length makes the array allocation throw
			// before any read.
			for (int n = 0, r; n < length && (r = x.read(bs, n, length - n)) != -1; n += r) {}
			if (parameters.size() > (parameterIndex - 1)) {
				parameters.set(parameterIndex - 1, bs);
			} else {
				while (parameters.size() < (parameterIndex - 1)) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, bs);
			}
		} catch (IOException e) {
			// The IOException is kept as the cause, so callers see only SQLException from this
			// setter.
			throw new SQLException(e.getMessage(),e);
		}
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-12");
		// Blob positions start at 1, so this copies the full content from its first byte. The long
		// length is narrowed to int for the call.
		byte[] bs = x.getBytes(1, (int)x.length());
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, bs);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, bs);
		}
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-13");
		if (parameters.size() > (parameterIndex - 1)) {
			// The primitive is boxed so the list holds a Boolean object; the other primitive
			// setters below do the same with their wrapper types.
			parameters.set(parameterIndex - 1, Boolean.valueOf(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, Boolean.valueOf(x));
		}
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-14");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, Byte.valueOf(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, Byte.valueOf(x));
		}
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-15");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-16");
		try {
			// As with setBinaryStream above, reads repeat until a buffer of exactly length chars is
			// full or the reader ends, and the string is built from the whole buffer.
			char[] cs = new char[length];
			for (int n = 0, r; n < length && (r = reader.read(cs, n, length - n)) != -1; n += r) {}
			// The String always has length chars, because it is built from the whole array however
			// many were read.
			String s = new String(cs);
			if (parameters.size() > (parameterIndex - 1)) {
				parameters.set(parameterIndex - 1, new String(s));
			} else {
				while (parameters.size() < (parameterIndex - 1)) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, s);
			}
		} catch (IOException e) {
			throw new SQLException(e.getMessage(),e);
		}
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-17");
		// The Clob is turned into a String now, so the value bound is its content at the time of
		// this call.
		String s = JDBCUtil.clobToString(x);
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, s);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, s);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-18");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-19");
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-20");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, new Double(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Double(x));
		}
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-21");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, new Float(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Float(x));
		}
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-21");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, new Integer(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Integer(x));
		}
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-22");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, new Long(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Long(x));
		}
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-23");
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-24");
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-25");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-26");
		// The target SQL type is not used, and the value is stored exactly as in the two-argument
		// form.
		setObject(parameterIndex, x);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-27");
		// The scale or length is dropped here, and the call then goes through the three-argument
		// overload to the plain setObject.
		setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-28");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-29");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, new Short(x));
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, new Short(x));
		}
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-30");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-31");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-32");
		// The Calendar is not used, and the Time is stored unchanged through the two-argument
		// setter.
		setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-33");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-34");
		// As with setTime above, the Calendar is ignored and the Timestamp is stored unchanged.
		setTimestamp(parameterIndex, x);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-35");
		if (parameters.size() > (parameterIndex - 1)) {
			parameters.set(parameterIndex - 1, x);
		} else {
			while (parameters.size() < (parameterIndex - 1)) {
				parameters.add(null);
			}
			parameters.add(parameterIndex - 1, x);
		}
	}

	@Override
	public void addBatch() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-36");
	}

	@Override
	public void clearParameters() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-37");
		// After clearing, binding parameterIndex 3 alone pads slots 0 and 1 with nulls again.
		parameters.clear();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-38");
		// No query has run yet, so there is no result to describe and null is returned.
		if (resultSet == null) {
			return null;
		} else {
			// Metadata comes from the result of the last execute or executeQuery, not from parsing
			// sqlText.
			return resultSet.getMetaData();
		}
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-39");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "getParameterMetaData()"));
		}
		return null;
	}

	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-40");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setUnicodeStream(int parameterIndex, InputStream x, int length)"));
		}
	}
	
	

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-43");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setAsciiStream(int parameterIndex, InputStream x)"));
		}
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-44");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setAsciiStream(int parameterIndex, InputStream x, long length)"));
		}
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-45");
		try {
			// The whole stream is read to its end before anything is bound; a null stream is
			// stored as an empty byte array.
			byte[] bs = this.readBytes(x);
			if (parameters.size() > (parameterIndex - 1)) {
				parameters.set(parameterIndex - 1, bs);
			} else {
				while (parameters.size() < (parameterIndex - 1)) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, bs);
			}
		} catch (Exception e) {
			// Any failure while reading, checked or unchecked, is rethrown as SQLException with
			// the original as its cause.
			throw new SQLException(e.getMessage(),e);
		}
	}
	
	/**
	 * The stream is read in 65536-byte chunks, and each read copies only its len bytes, so a short
	 * final read adds no trailing zeros. For example, 70000 bytes arrive as 65536 and then 4464
	 * and return a 70000-byte array.
	 */
	private byte[] readBytes(InputStream is) throws Exception {
        if (is == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[65536];
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int len = 0;
            while((len = is.read(bytes)) != -1) {
                baos.write(bytes, 0, len);
            }
        } finally {
            if (baos != null) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                    // after the finally block below.
                    baos.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // The input stream is never closed here, so closing it stays with the caller.
        return baos.toByteArray();
    }

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-46");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setBinaryStream(int parameterIndex, InputStream x, long length)"));
		}
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-47");
		// Delegating gives this overload the same behaviour as setBinaryStream, including an empty
		// array for a null stream.
		setBinaryStream(parameterIndex, inputStream);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-48");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setBlob(int parameterIndex, InputStream inputStream, long length)"));
		}
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-49");
		try {
			// Unlike the byte version, a null reader returns null, so null is what gets stored in
			// this slot.
			String s = this.readString(reader);
			if (parameters.size() > (parameterIndex - 1)) {
				parameters.set(parameterIndex - 1, s);
			} else {
				while (parameters.size() < (parameterIndex - 1)) {
					parameters.add(null);
				}
				parameters.add(parameterIndex - 1, s);
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage(),e);
		}
	}

	/**
	 * The reader is read in 65536-char chunks until read returns -1, and each write copies only
	 * the chars actually read.
	 */
	private String readString(Reader reader) throws Exception {
        if (reader == null) {
            return null;
        }
        char[] chars = new char[65536];
        StringWriter writer = null;
        try {
            writer = new StringWriter();
            int len = 0;
            while((len = reader.read(chars)) != -1) {
                writer.write(chars, 0, len);
            }
        } finally {
            if (writer != null) {
                try {
                    // Closing a StringWriter has no effect, so its buffer can still be read after
                    // this.
                    writer.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // The text comes from the writer's backing buffer, holding everything read, and the reader
        // stays open for the caller.
        return writer.getBuffer().toString();
    }

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-50");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setCharacterStream(int parameterIndex, Reader reader, long length)"));
		}
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-51");
		// A Clob given as a Reader is bound as a plain String through the same full read as
		// setCharacterStream.
		setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-52");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setClob(int parameterIndex, Reader reader, long length)"));
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-53");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNCharacterStream(int parameterIndex, Reader value)"));
		}
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-54");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNCharacterStream(int parameterIndex, Reader value, long length)"));
		}
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-55");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNClob(int parameterIndex, NClob value)"));
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-56");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNClob(int parameterIndex, Reader reader)"));
		}
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-57");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNClob(int parameterIndex, Reader reader, long length)"));
		}
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-58");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setNString(int parameterIndex, String value)"));
		}
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-59");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setRowId(int parameterIndex, RowId x)"));
		}
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		JDBCUtil.log("DQLPreparedStatement-60");
		if (clearWarnings == false) {
			Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setSQLXML(int parameterIndex, SQLXML xmlObject)"));
		}
	}
}
