// Stand-in for the missing calculation engine: engine data type codes and text-to-value conversion.
package com.quatafen.common;

import java.math.BigDecimal;

public class Types {
	public static final byte DT_DEFAULT = 0;
	public static final byte DT_INT = 1;
	public static final byte DT_SHORT = 3;
	public static final byte DT_LONG = 4;
	public static final byte DT_FLOAT = 5;
	public static final byte DT_DOUBLE = 6;
	public static final byte DT_DECIMAL = 7;
	public static final byte DT_DATE = 8;
	public static final byte DT_TIME = 9;
	public static final byte DT_DATETIME = 10;
	public static final byte DT_STRING = 11;
	public static final byte DT_BOOLEAN = 12;
	public static final byte DT_BYTES = 62;

	/** Converts text to a value of the given type code; null text gives null. */
	public static Object getProperData(byte type, String str) {
		if (str == null) {
			return null;
		}
		String s = str.trim();
		switch (type) {
		case DT_STRING:
			return str;
		case DT_INT:
			return Integer.valueOf(s);
		case DT_SHORT:
			return Short.valueOf(s);
		case DT_LONG:
			return Long.valueOf(s);
		case DT_FLOAT:
			return Float.valueOf(s);
		case DT_DOUBLE:
			return Double.valueOf(s);
		case DT_DECIMAL:
			return new BigDecimal(s);
		case DT_BOOLEAN:
			return Boolean.valueOf(s);
		case DT_DATE:
			return java.sql.Date.valueOf(s);
		case DT_TIME:
			return java.sql.Time.valueOf(s);
		case DT_DATETIME:
			return java.sql.Timestamp.valueOf(s);
		default:
			return com.quatafen.util.Variant.parse(str);
		}
	}
}
