/*
 * Builds every number on the wire from readInt and writeInt: a long is two ints with the high half
 * first, a double is the long of its bits, and strings and byte arrays are an int length then the
 * bytes. writeValue picks a type code from the Java class of the value and readValue maps each
 * code back, so the two tables must change together. Some values come back as a different class
 * than was written. writeTable is built on writeRowData, which is built on writeValue.
 */
package com.quatafen.server.odbc;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 服务器和非Java客户端之间按字节传送数据的编码
 * 整数为4字节高位在前；串为字节数加UTF-8字节，null的字节数为-1；
 * 行数据为值个数加各个值，值由类型字节和值的内容构成；
 * 表为字段个数、字段名、行数和各行的行数据，没有数据时只写-1。
 */
public class DataTypes {
	/**
	 * Written as one byte before each value; readValue and writeValue must use the same codes.
	 */
	public static final byte TYPE_NULL = 0;
	public static final byte TYPE_INT = 1;
	public static final byte TYPE_LONG = 2;
	public static final byte TYPE_DOUBLE = 3;
	public static final byte TYPE_STRING = 4;
	public static final byte TYPE_BOOLEAN = 5;
	public static final byte TYPE_DATE = 6;
	public static final byte TYPE_TIME = 7;
	public static final byte TYPE_TIMESTAMP = 8;
	public static final byte TYPE_DECIMAL = 9;
	public static final byte TYPE_BYTES = 10;

	/**
	 * Used for every string and for the text of decimals.
	 */
	private static final String CHARSET = "UTF-8";

	private DataTypes() {
	}

	/**
	 * read returns -1 at end of stream; turning that into EOFException keeps callers from taking
	 * -1 as a byte.
	 */
	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * One read may return fewer bytes than asked, so this loops until the array is full and throws
	 * EOFException if the stream ends first.
	 */
	private static void readFully(InputStream in, byte[] bytes) throws IOException {
		int pos = 0;
		while (pos < bytes.length) {
			int n = in.read(bytes, pos, bytes.length - pos);
			if (n < 0) {
				throw new EOFException();
			}
			pos += n;
		}
	}

	/**
	 * 读4字节整数，高位在前
	 */
	public static int readInt(InputStream in) throws IOException {
		int b1 = readByte(in);
		int b2 = readByte(in);
		int b3 = readByte(in);
		int b4 = readByte(in);
		// Each byte is 0..255, so nothing sign-extends; bytes FF FF FF FE give -2.
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	/**
	 * 写4字节整数，高位在前
	 */
	public static void writeInt(OutputStream out, int v) throws IOException {
		// High byte first: 258 is sent as 00 00 01 02.
		out.write((v >>> 24) & 0xFF);
		out.write((v >>> 16) & 0xFF);
		out.write((v >>> 8) & 0xFF);
		out.write(v & 0xFF);
	}

	private static long readLong(InputStream in) throws IOException {
		// The mask keeps a negative half from filling the upper 32 bits with ones; without it
		// 4294967295, whose low int is -1, would come back as -1.
		long high = readInt(in) & 0xFFFFFFFFL;
		long low = readInt(in) & 0xFFFFFFFFL;
		return (high << 32) | low;
	}

	private static void writeLong(OutputStream out, long v) throws IOException {
		// The cast keeps only the low 32 bits, so the second call sends the low half.
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	private static byte[] readBytes(InputStream in) throws IOException {
		// A negative length means null was written; 0 gives an empty array, which stays distinct
		// from null.
		int len = readInt(in);
		if (len < 0) {
			return null;
		}
		byte[] bytes = new byte[len];
		readFully(in, bytes);
		return bytes;
	}

	private static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
		if (bytes == null) {
			writeInt(out, -1);
		} else {
			writeInt(out, bytes.length);
			out.write(bytes);
		}
	}

	/**
	 * 读串
	 */
	public static String readString(InputStream in) throws IOException {
		byte[] bytes = readBytes(in);
		return bytes == null ? null : new String(bytes, CHARSET);
	}

	/**
	 * 写串
	 */
	public static void writeString(OutputStream out, String str) throws IOException {
		// The length prefix counts UTF-8 bytes, not characters: "é" is sent with length 2.
		writeBytes(out, str == null ? null : str.getBytes(CHARSET));
	}

	private static Object readValue(InputStream in) throws IOException {
		// The type byte decides how the body is read; an unknown code throws IOException after
		// that byte has been consumed.
		int type = readByte(in);
		switch (type) {
		case TYPE_NULL:
			return null;
		case TYPE_INT:
			return Integer.valueOf(readInt(in));
		case TYPE_LONG:
			return Long.valueOf(readLong(in));
		case TYPE_DOUBLE:
			// Sent as the 8-byte bit pattern, so -0.0 and NaN come back as they went.
			return Double.valueOf(Double.longBitsToDouble(readLong(in)));
		case TYPE_STRING:
			return readString(in);
		case TYPE_BOOLEAN:
			// Any non-zero byte reads as true.
			return Boolean.valueOf(readByte(in) != 0);
		case TYPE_DATE:
			// Milliseconds since the epoch, as getTime gave on write; a Timestamp loses anything
			// finer than a millisecond.
			return new java.sql.Date(readLong(in));
		case TYPE_TIME:
			return new java.sql.Time(readLong(in));
		case TYPE_TIMESTAMP:
			return new java.sql.Timestamp(readLong(in));
		case TYPE_DECIMAL:
			return new BigDecimal(readString(in));
		case TYPE_BYTES:
			return readBytes(in);
		default:
			throw new IOException("Unknown data type: " + type);
		}
	}

	private static void writeValue(OutputStream out, Object value) throws IOException {
		if (value == null) {
			out.write(TYPE_NULL);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Short and Byte share TYPE_INT, so they come back as Integer; Float likewise comes
			// back as Double.
			out.write(TYPE_INT);
			writeInt(out, ((Number) value).intValue());
		} else if (value instanceof Long) {
			out.write(TYPE_LONG);
			writeLong(out, ((Long) value).longValue());
		} else if (value instanceof Double || value instanceof Float) {
			out.write(TYPE_DOUBLE);
			writeLong(out, Double.doubleToLongBits(((Number) value).doubleValue()));
		} else if (value instanceof BigDecimal || value instanceof BigInteger) {
			// BigInteger goes as decimal text too and comes back as a BigDecimal with scale 0.
			out.write(TYPE_DECIMAL);
			writeString(out, value.toString());
		} else if (value instanceof Boolean) {
			out.write(TYPE_BOOLEAN);
			out.write(((Boolean) value).booleanValue() ? 1 : 0);
		} else if (value instanceof java.sql.Timestamp) {
			// Timestamp and Time are tested before java.util.Date because both extend it; a plain
			// java.util.Date is sent as TYPE_DATE and comes back as java.sql.Date.
			out.write(TYPE_TIMESTAMP);
			writeLong(out, ((java.util.Date) value).getTime());
		} else if (value instanceof java.sql.Time) {
			out.write(TYPE_TIME);
			writeLong(out, ((java.util.Date) value).getTime());
		} else if (value instanceof java.util.Date) {
			out.write(TYPE_DATE);
			writeLong(out, ((java.util.Date) value).getTime());
		} else if (value instanceof byte[]) {
			out.write(TYPE_BYTES);
			writeBytes(out, (byte[]) value);
		} else {
			// Any other class goes as its toString text and comes back as a String.
			out.write(TYPE_STRING);
			writeString(out, value.toString());
		}
	}

	/**
	 * 读一行数据
	 * @return 值数组，对方写的是null时返回null
	 */
	public static Object[] readRowData(InputStream in) throws IOException {
		// A negative count is the null row that writeRowData writes for a null array.
		int count = readInt(in);
		if (count < 0) {
			return null;
		}
		Object[] values = new Object[count];
		for (int i = 0; i < count; i++) {
			values[i] = readValue(in);
		}
		return values;
	}

	/**
	 * 写一行数据
	 * @param values 值数组，可以为null
	 */
	public static void writeRowData(OutputStream out, Object[] values) throws IOException {
		if (values == null) {
			writeInt(out, -1);
			return;
		}
		writeInt(out, values.length);
		for (Object value : values) {
			writeValue(out, value);
		}
	}

	/**
	 * 写表：字段个数、字段名、行数和各行数据；表为null时写-1
	 * @param table 序表或序列，序列的成员不是记录时按单值行写出
	 */
	public static void writeTable(OutputStream out, Sequence table) throws IOException {
		if (table == null) {
			writeInt(out, -1);
			return;
		}

		DataStruct ds = table.dataStruct();
		// With no data structure, or no names from it, the table is sent as one column named _1.
		String[] names = ds == null ? null : ds.getFieldNames();
		if (names == null) {
			writeInt(out, 1);
			writeString(out, "_1");
		} else {
			writeInt(out, names.length);
			for (String name : names) {
				writeString(out, name);
			}
		}

		// Members go out in order 1..len; a record sends all its field values, any other member a
		// one-value row under the _1 column.
		int len = table.length();
		writeInt(out, len);
		for (int i = 1; i <= len; i++) {
			Object obj = table.get(i);
			if (obj instanceof BaseRecord) {
				writeRowData(out, ((BaseRecord) obj).getFieldValues());
			} else {
				writeRowData(out, new Object[] { obj });
			}
		}
	}
}
