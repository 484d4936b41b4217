// Stand-in for the missing calculation engine: value conversion, comparison and arithmetic on plain Java values.
package com.quatafen.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.quatafen.common.Escape;
import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.resources.EngineMessage;

public class Variant {
	private static final int T_INT = 1, T_LONG = 2, T_DECIMAL = 3, T_DOUBLE = 4;

	// ---------- type names and truth ----------

	/** Localised name of the value's type, for messages. */
	public static String getDataType(Object o) {
		String name;
		if (o == null) {
			name = "Null";
		} else if (o instanceof String) {
			name = "String";
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			name = "Integer";
		} else if (o instanceof Long || o instanceof BigInteger) {
			name = "Long";
		} else if (o instanceof Double || o instanceof Float) {
			name = "Double";
		} else if (o instanceof BigDecimal) {
			name = "Decimal";
		} else if (o instanceof java.sql.Time) {
			name = "Time";
		} else if (o instanceof java.sql.Timestamp) {
			name = "DateTime";
		} else if (o instanceof Date) {
			name = "Date";
		} else if (o instanceof Boolean) {
			name = "Boolean";
		} else if (o instanceof byte[]) {
			name = "Blob";
		} else if (o instanceof Sequence) {
			name = "Sequence";
		} else {
			return o.getClass().getSimpleName();
		}
		return EngineMessage.get().getMessage("DataType." + name);
	}

	/** null and false are false, every other value is true. */
	public static boolean isTrue(Object o) {
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		return o != null;
	}

	public static boolean isFalse(Object o) {
		return !isTrue(o);
	}

	public static boolean canConvertToString(Object o) {
		return o == null || o instanceof String || o instanceof Number || o instanceof Date
				|| o instanceof Boolean;
	}

	// ---------- comparison ----------

	public static boolean isEquals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null) {
			return false;
		}
		if (a instanceof Number && b instanceof Number) {
			return compareNumber((Number) a, (Number) b) == 0;
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).getTime() == ((Date) b).getTime();
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a.equals(b);
	}

	/** Compares two values; null is the smallest. */
	public static int compare(Object a, Object b) {
		return compare(a, b, true);
	}

	/**
	 * @param nullMin true: null is smaller than every value; false: null is larger
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b, boolean nullMin) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return nullMin ? -1 : 1;
		}
		if (b == null) {
			return nullMin ? 1 : -1;
		}
		if (a instanceof Number && b instanceof Number) {
			return compareNumber((Number) a, (Number) b);
		}
		if (a instanceof String && b instanceof String) {
			int c = ((String) a).compareTo((String) b);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		if (a instanceof Date && b instanceof Date) {
			long x = ((Date) a).getTime(), y = ((Date) b).getTime();
			return x < y ? -1 : (x > y ? 1 : 0);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			byte[] x = (byte[]) a, y = (byte[]) b;
			int n = Math.min(x.length, y.length);
			for (int i = 0; i < n; i++) {
				if (x[i] != y[i]) {
					return x[i] < y[i] ? -1 : 1;
				}
			}
			return x.length == y.length ? 0 : (x.length < y.length ? -1 : 1);
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			int c = ((Comparable) a).compareTo(b);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		throw new RQException(EngineMessage.get().getMessage("Variant2.illCompare", a, b, getDataType(a),
				getDataType(b)));
	}

	public static int compareArrays(Object[] a, Object[] b, int count) {
		for (int i = 0; i < count; i++) {
			int c = compare(a[i], b[i], true);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static int compareNumber(Number a, Number b) {
		switch (numberType(a, b)) {
		case T_INT:
		case T_LONG:
			long x = a.longValue(), y = b.longValue();
			return x < y ? -1 : (x > y ? 1 : 0);
		case T_DECIMAL:
			return toDecimal(a).compareTo(toDecimal(b));
		default:
			return Double.compare(a.doubleValue(), b.doubleValue());
		}
	}

	// ---------- arithmetic ----------

	private static int numberType(Number n) {
		if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
			return T_INT;
		}
		if (n instanceof Long) {
			return T_LONG;
		}
		if (n instanceof BigDecimal || n instanceof BigInteger) {
			return T_DECIMAL;
		}
		return T_DOUBLE;
	}

	private static int numberType(Number a, Number b) {
		int x = numberType(a), y = numberType(b);
		if (x == T_DOUBLE || y == T_DOUBLE) {
			return T_DOUBLE;
		}
		return Math.max(x, y);
	}

	private static BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		}
		if (numberType(n) == T_DOUBLE) {
			return new BigDecimal(n.doubleValue());
		}
		return BigDecimal.valueOf(n.longValue());
	}

	private static Number fromLong(long v) {
		if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			return Integer.valueOf((int) v);
		}
		return Long.valueOf(v);
	}

	public static Number addNum(Number a, Number b) {
		switch (numberType(a, b)) {
		case T_INT:
			return fromLong(a.longValue() + b.longValue());
		case T_LONG:
			return Long.valueOf(a.longValue() + b.longValue());
		case T_DECIMAL:
			return toDecimal(a).add(toDecimal(b));
		default:
			return Double.valueOf(a.doubleValue() + b.doubleValue());
		}
	}

	private static Number subtractNum(Number a, Number b) {
		switch (numberType(a, b)) {
		case T_INT:
			return fromLong(a.longValue() - b.longValue());
		case T_LONG:
			return Long.valueOf(a.longValue() - b.longValue());
		case T_DECIMAL:
			return toDecimal(a).subtract(toDecimal(b));
		default:
			return Double.valueOf(a.doubleValue() - b.doubleValue());
		}
	}

	private static Number multiplyNum(Number a, Number b) {
		switch (numberType(a, b)) {
		case T_INT:
			return fromLong(a.longValue() * b.longValue());
		case T_LONG:
			return Long.valueOf(a.longValue() * b.longValue());
		case T_DECIMAL:
			return toDecimal(a).multiply(toDecimal(b));
		default:
			return Double.valueOf(a.doubleValue() * b.doubleValue());
		}
	}

	/** Sum of two values: numbers, text joined to text, or a date moved by a number of days. null leaves the other value. */
	public static Object add(Object a, Object b) {
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		if (a instanceof Number && b instanceof Number) {
			return addNum((Number) a, (Number) b);
		}
		if (a instanceof String && b instanceof String) {
			return (String) a + (String) b;
		}
		if (a instanceof Date && b instanceof Number) {
			return elapse((Date) a, ((Number) b).intValue(), null);
		}
		if (a instanceof Number && b instanceof Date) {
			return elapse((Date) b, ((Number) a).intValue(), null);
		}
		throw illegal(a, b, "Variant2.illAdd");
	}

	/** Difference: numbers, a date less a number of days, or the days between two dates. */
	public static Object subtract(Object a, Object b) {
		if (b == null) {
			return a;
		}
		if (a == null) {
			return negate(b);
		}
		if (a instanceof Number && b instanceof Number) {
			return subtractNum((Number) a, (Number) b);
		}
		if (a instanceof Date && b instanceof Number) {
			return elapse((Date) a, -((Number) b).intValue(), null);
		}
		if (a instanceof Date && b instanceof Date) {
			return Long.valueOf(dayInterval((Date) b, (Date) a));
		}
		throw illegal(a, b, "Variant2.illSubtract");
	}

	public static Object multiply(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Number && b instanceof Number) {
			return multiplyNum((Number) a, (Number) b);
		}
		throw illegal(a, b, "Variant2.illMultiply");
	}

	/** Quotient; integers divide to a decimal result (Double), decimals stay BigDecimal. */
	public static Object divide(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof Number && b instanceof Number) {
			Number x = (Number) a, y = (Number) b;
			if (numberType(x, y) == T_DECIMAL) {
				BigDecimal d = toDecimal(y);
				if (d.signum() == 0) {
					throw new RQException(EngineMessage.get().getMessage("Variant2.divideByZero"));
				}
				return toDecimal(x).divide(d, 16, RoundingMode.HALF_UP).stripTrailingZeros();
			}
			return Double.valueOf(x.doubleValue() / y.doubleValue());
		}
		throw illegal(a, b, "Variant2.illDivide");
	}

	public static Object negate(Object a) {
		if (a == null) {
			return null;
		}
		if (a instanceof Number) {
			switch (numberType((Number) a)) {
			case T_INT:
				return fromLong(-((Number) a).longValue());
			case T_LONG:
				return Long.valueOf(-((Number) a).longValue());
			case T_DECIMAL:
				return toDecimal((Number) a).negate();
			default:
				return Double.valueOf(-((Number) a).doubleValue());
			}
		}
		if (a instanceof Boolean) {
			return Boolean.valueOf(!((Boolean) a).booleanValue());
		}
		throw new RQException("negate of " + getDataType(a) + " is not supported by the stand-in engine");
	}

	public static Object abs(Object a) {
		if (a == null) {
			return null;
		}
		if (a instanceof Number) {
			return compareNumber((Number) a, Integer.valueOf(0)) < 0 ? negate(a) : a;
		}
		throw new RQException(getDataType(a) + EngineMessage.get().getMessage("Variant2.illAbs"));
	}

	public static Object square(Object a) {
		if (a == null) {
			return null;
		}
		return multiply(a, a);
	}

	private static RQException illegal(Object a, Object b, String key) {
		return new RQException(getDataType(a) + EngineMessage.get().getMessage("Variant2.with") + getDataType(b)
				+ EngineMessage.get().getMessage(key));
	}

	// ---------- dates ----------

	private static Date sameKind(Date src, long time) {
		if (src instanceof java.sql.Timestamp) {
			return new java.sql.Timestamp(time);
		}
		if (src instanceof java.sql.Time) {
			return new java.sql.Time(time);
		}
		if (src instanceof java.sql.Date) {
			return new java.sql.Date(time);
		}
		return new Date(time);
	}

	/**
	 * Moves a date by n units; opt null or "" means days, otherwise y (years), q (quarters), m (months),
	 * s (seconds), ms (milliseconds).
	 */
	public static Date elapse(Date date, int n, String opt) {
		if (date == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		if (opt == null || opt.length() == 0) {
			c.add(Calendar.DATE, n);
		} else if (opt.indexOf("ms") != -1) {
			c.add(Calendar.MILLISECOND, n);
		} else if (opt.indexOf('y') != -1) {
			c.add(Calendar.YEAR, n);
		} else if (opt.indexOf('q') != -1) {
			c.add(Calendar.MONTH, n * 3);
		} else if (opt.indexOf('m') != -1) {
			c.add(Calendar.MONTH, n);
		} else if (opt.indexOf('s') != -1) {
			c.add(Calendar.SECOND, n);
		} else {
			c.add(Calendar.DATE, n);
		}
		return sameKind(date, c.getTimeInMillis());
	}

	public static Date dayElapse(Calendar calendar, Date date, int n) {
		if (date == null) {
			return null;
		}
		calendar.setTime(date);
		calendar.add(Calendar.DATE, n);
		return sameKind(date, calendar.getTimeInMillis());
	}

	/** Whole days from d1 to d2 (calendar days, local time). */
	public static long dayInterval(Date d1, Date d2) {
		return dayNumber(d2) - dayNumber(d1);
	}

	private static long dayNumber(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		long ms = c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		return Math.floorDiv(ms, 86400000L);
	}

	// ---------- text ----------

	public static String format(Object value, String fmt) {
		if (value == null) {
			return null;
		}
		if (fmt == null || fmt.length() == 0) {
			return toString(value);
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(fmt).format((Date) value);
		}
		if (value instanceof Number) {
			return new DecimalFormat(fmt).format(value);
		}
		return toString(value);
	}

	/** Display text of a value; null gives "". */
	public static String toString(Object o) {
		if (o == null) {
			return "";
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof java.sql.Timestamp) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
		}
		if (o instanceof java.sql.Time) {
			return new SimpleDateFormat("HH:mm:ss").format((Date) o);
		}
		if (o instanceof java.sql.Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
		}
		if (o instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) o);
		}
		if (o instanceof BigDecimal) {
			return ((BigDecimal) o).toPlainString();
		}
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return Long.toString((long) d) + ".0";
			}
			return o.toString();
		}
		if (o instanceof byte[]) {
			StringBuilder sb = new StringBuilder();
			for (byte b : (byte[]) o) {
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		}
		if (o instanceof Sequence) {
			Sequence seq = (Sequence) o;
			StringBuilder sb = new StringBuilder("[");
			for (int i = 1, n = seq.length(); i <= n; i++) {
				if (i > 1) {
					sb.append(',');
				}
				Object m = seq.getMem(i);
				sb.append(m instanceof String ? Escape.addEscAndQuote((String) m) : toString(m));
			}
			return sb.append(']').toString();
		}
		return o.toString();
	}

	/** A number of the text (Integer, Long, BigDecimal for long digits, Double), or null when it is no number. */
	public static Number parseNumber(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		int len = s.length();
		if (len == 0) {
			return null;
		}
		int i = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 1 : 0;
		if (i == len) {
			return null;
		}
		boolean digitsOnly = true;
		for (int k = i; k < len; k++) {
			char c = s.charAt(k);
			if (c < '0' || c > '9') {
				digitsOnly = false;
				break;
			}
		}
		try {
			if (digitsOnly) {
				if (len - i <= 18) {
					return fromLong(Long.parseLong(s));
				}
				return new BigDecimal(s);
			}
			char first = s.charAt(i);
			if ((first < '0' || first > '9') && first != '.') {
				return null;
			}
			char last = s.charAt(len - 1);
			if ((last < '0' || last > '9') && last != '.') {
				return null;
			}
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd", "HH:mm:ss" };

	private static Date parseDate(String s) {
		for (int k = 0; k < DATE_FORMATS.length; k++) {
			String f = DATE_FORMATS[k];
			if (s.length() != f.length() && k != 0) {
				continue;
			}
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			try {
				Date d = sdf.parse(s);
				if (!sdf.format(d).equals(s) && k != 0) {
					continue;
				}
				if (k <= 1) {
					return new java.sql.Timestamp(d.getTime());
				} else if (k == 2) {
					return new java.sql.Date(d.getTime());
				} else {
					return new java.sql.Time(d.getTime());
				}
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Number, boolean, date or time of the text; any other text is returned as it is. */
	public static Object parseDirect(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		if (t.length() == 0) {
			return s;
		}
		Number n = parseNumber(t);
		if (n != null) {
			return n;
		}
		if (t.equals("true")) {
			return Boolean.TRUE;
		}
		if (t.equals("false")) {
			return Boolean.FALSE;
		}
		Date d = parseDate(t);
		if (d != null) {
			return d;
		}
		return s;
	}

	public static Object parse(String s) {
		return parse(s, true);
	}

	/**
	 * Value of a constant text: null, numbers, true/false, dates, [a,b,...] sequences and quoted strings.
	 * @param removeQuote true: a quoted string gives its text without quotes and escapes; false: it stays as written
	 */
	public static Object parse(String s, boolean removeQuote) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		int len = t.length();
		if (len == 0) {
			return s;
		}
		if (t.equals("null")) {
			return null;
		}
		char c = t.charAt(0);
		if ((c == '"' || c == '\'') && len > 1 && t.charAt(len - 1) == c
				&& com.quatafen.common.Sentence.scanQuotation(t, 0) == len - 1) {
			return removeQuote ? Escape.removeEscAndQuote(t) : t;
		}
		if (c == '[' && t.charAt(len - 1) == ']'
				&& com.quatafen.common.Sentence.scanBracket(t, 0) == len - 1) {
			Sequence seq = new Sequence();
			String body = t.substring(1, len - 1);
			if (body.trim().length() > 0) {
				com.quatafen.common.ArgumentTokenizer at = new com.quatafen.common.ArgumentTokenizer(body);
				while (at.hasMoreTokens()) {
					seq.add(parse(at.nextToken(), true));
				}
			}
			return seq;
		}
		return parseDirect(s);
	}
}
