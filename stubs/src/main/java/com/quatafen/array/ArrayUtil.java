// Stand-in for the missing calculation engine: value comparison, arithmetic and array helpers.
package com.quatafen.array;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Relation;

public class ArrayUtil {
	private static boolean isIntegral(Object o) {
		return o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte;
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal)n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger)n);
		if (isIntegral(n)) return BigDecimal.valueOf(n.longValue());
		return BigDecimal.valueOf(n.doubleValue());
	}

	private static boolean isBig(Object o) {
		return o instanceof BigDecimal || o instanceof BigInteger;
	}

	/** Orders null first; numbers by value, strings, dates, booleans, other comparables of one class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object o1, Object o2) {
		if (o1 == o2) return 0;
		if (o1 == null) return -1;
		if (o2 == null) return 1;
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isIntegral(o1) && isIntegral(o2)) {
				return Long.compare(((Number)o1).longValue(), ((Number)o2).longValue());
			} else if (isBig(o1) || isBig(o2)) {
				return toBigDecimal((Number)o1).compareTo(toBigDecimal((Number)o2));
			} else {
				return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
			}
		}
		if (o1 instanceof String && o2 instanceof String) {
			int c = ((String)o1).compareTo((String)o2);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		if (o1 instanceof Date && o2 instanceof Date) {
			return Long.compare(((Date)o1).getTime(), ((Date)o2).getTime());
		}
		if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
			int c = ((Comparable)o1).compareTo(o2);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		throw new RQException(o1 + " and " + o2 + " cannot be compared");
	}

	/** Like compare, but values that cannot be compared are unequal instead of an error. */
	public static boolean isEquals(Object o1, Object o2) {
		if (o1 == o2) return true;
		if (o1 == null || o2 == null) return false;
		if (o1 instanceof Number && o2 instanceof Number) return compare(o1, o2) == 0;
		if (o1 instanceof Date && o2 instanceof Date) return ((Date)o1).getTime() == ((Date)o2).getTime();
		if (o1 instanceof Object[] && o2 instanceof Object[]) {
			Object[] a = (Object[])o1, b = (Object[])o2;
			if (a.length != b.length) return false;
			for (int i = 0; i < a.length; ++i) {
				if (!isEquals(a[i], b[i])) return false;
			}
			return true;
		}
		return o1.equals(o2);
	}

	/** Hash that agrees with isEquals for numbers of different classes. */
	public static int hashCode(Object o) {
		if (o == null) return 0;
		if (o instanceof Number) {
			if (isIntegral(o)) {
				long v = ((Number)o).longValue();
				return (int)(v ^ (v >>> 32));
			}
			double d = ((Number)o).doubleValue();
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.0E18) {
				long v = (long)d;
				return (int)(v ^ (v >>> 32));
			}
			long bits = Double.doubleToLongBits(d);
			return (int)(bits ^ (bits >>> 32));
		}
		if (o instanceof Date) {
			long v = ((Date)o).getTime();
			return (int)(v ^ (v >>> 32));
		}
		if (o instanceof Object[]) {
			int h = 1;
			for (Object x : (Object[])o) h = 31 * h + hashCode(x);
			return h;
		}
		return o.hashCode();
	}

	public static boolean isTrue(Object o) {
		if (o instanceof Boolean) return ((Boolean)o).booleanValue();
		return o != null;
	}

	/** Applies a Relation constant to a comparison result. */
	public static boolean matches(int cmp, int relation) {
		if (relation == Relation.EQUAL) return cmp == 0;
		if (relation == Relation.GREATER) return cmp > 0;
		if (relation == Relation.GREATER_EQUAL) return cmp >= 0;
		if (relation == Relation.LESS) return cmp < 0;
		if (relation == Relation.LESS_EQUAL) return cmp <= 0;
		if (relation == Relation.NOT_EQUAL) return cmp != 0;
		throw new RQException("relation " + relation + " is not supported by the stand-in engine");
	}

	/** Evaluates one relation between two values, including AND and OR by truth value. */
	public static boolean calcRelation(Object o1, Object o2, int relation) {
		if (relation == Relation.AND) return isTrue(o1) && isTrue(o2);
		if (relation == Relation.OR) return isTrue(o1) || isTrue(o2);
		if (relation == Relation.EQUAL) return isEquals(o1, o2);
		if (relation == Relation.NOT_EQUAL) return !isEquals(o1, o2);
		return matches(compare(o1, o2), relation);
	}

	private static Number narrow(long v, Object o1, Object o2) {
		if ((o1 == null || o1 instanceof Integer) && (o2 == null || o2 instanceof Integer)
				&& v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			return Integer.valueOf((int)v);
		}
		return Long.valueOf(v);
	}

	private static Date addDays(Date d, long days) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.add(Calendar.DATE, (int)days);
		Date r = (Date)d.clone();
		r.setTime(c.getTimeInMillis());
		return r;
	}

	public static Object add(Object o1, Object o2) {
		if (o1 == null) return o2;
		if (o2 == null) return o1;
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isIntegral(o1) && isIntegral(o2)) {
				return narrow(((Number)o1).longValue() + ((Number)o2).longValue(), o1, o2);
			} else if (isBig(o1) || isBig(o2)) {
				return toBigDecimal((Number)o1).add(toBigDecimal((Number)o2));
			}
			return ((Number)o1).doubleValue() + ((Number)o2).doubleValue();
		}
		if (o1 instanceof Date && o2 instanceof Number) return addDays((Date)o1, ((Number)o2).longValue());
		if (o2 instanceof Date && o1 instanceof Number) return addDays((Date)o2, ((Number)o1).longValue());
		if (o1 instanceof String || o2 instanceof String) return o1.toString() + o2.toString();
		throw new RQException(o1 + " and " + o2 + " cannot be added");
	}

	public static Object subtract(Object o1, Object o2) {
		if (o2 == null) return o1;
		if (o1 == null) return negate(o2);
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isIntegral(o1) && isIntegral(o2)) {
				return narrow(((Number)o1).longValue() - ((Number)o2).longValue(), o1, o2);
			} else if (isBig(o1) || isBig(o2)) {
				return toBigDecimal((Number)o1).subtract(toBigDecimal((Number)o2));
			}
			return ((Number)o1).doubleValue() - ((Number)o2).doubleValue();
		}
		if (o1 instanceof Date && o2 instanceof Number) return addDays((Date)o1, -((Number)o2).longValue());
		if (o1 instanceof Date && o2 instanceof Date) {
			return (((Date)o1).getTime() - ((Date)o2).getTime()) / 86400000L;
		}
		throw new RQException(o1 + " and " + o2 + " cannot be subtracted");
	}

	public static Object multiply(Object o1, Object o2) {
		if (o1 == null || o2 == null) return null;
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isIntegral(o1) && isIntegral(o2)) {
				return narrow(((Number)o1).longValue() * ((Number)o2).longValue(), o1, o2);
			} else if (isBig(o1) || isBig(o2)) {
				return toBigDecimal((Number)o1).multiply(toBigDecimal((Number)o2));
			}
			return ((Number)o1).doubleValue() * ((Number)o2).doubleValue();
		}
		throw new RQException(o1 + " and " + o2 + " cannot be multiplied");
	}

	public static Object divide(Object o1, Object o2) {
		if (o1 == null || o2 == null) return null;
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isBig(o1) || isBig(o2)) {
				return toBigDecimal((Number)o1).divide(toBigDecimal((Number)o2), java.math.MathContext.DECIMAL128);
			}
			return ((Number)o1).doubleValue() / ((Number)o2).doubleValue();
		}
		if (o1 instanceof String || o2 instanceof String) return o1.toString() + o2.toString();
		throw new RQException(o1 + " and " + o2 + " cannot be divided");
	}

	public static Object mod(Object o1, Object o2) {
		if (o1 == null || o2 == null) return null;
		if (o1 instanceof Number && o2 instanceof Number) {
			if (isIntegral(o1) && isIntegral(o2)) {
				long b = ((Number)o2).longValue();
				long r = ((Number)o1).longValue() % b;
				if (r < 0) r += Math.abs(b);
				return narrow(r, o1, o2);
			}
			double b = ((Number)o2).doubleValue();
			double r = ((Number)o1).doubleValue() % b;
			if (r < 0) r += Math.abs(b);
			return r;
		}
		throw new RQException(o1 + " and " + o2 + " have no remainder");
	}

	public static Object intDivide(Object o1, Object o2) {
		if (o1 == null || o2 == null) return null;
		if (o1 instanceof Number && o2 instanceof Number) {
			return narrow(((Number)o1).longValue() / ((Number)o2).longValue(), o1, o2);
		}
		throw new RQException(o1 + " and " + o2 + " cannot be divided");
	}

	public static Object negate(Object o) {
		if (o == null) return null;
		if (o instanceof Integer) return -((Integer)o).intValue();
		if (o instanceof Long || o instanceof Short || o instanceof Byte) return -((Number)o).longValue();
		if (o instanceof BigDecimal) return ((BigDecimal)o).negate();
		if (o instanceof BigInteger) return ((BigInteger)o).negate();
		if (o instanceof Number) return -((Number)o).doubleValue();
		throw new RQException(o + " cannot be negated");
	}

	public static Object abs(Object o) {
		if (o == null) return null;
		return compare(o, Integer.valueOf(0)) < 0 ? negate(o) : o;
	}

	public static long toLong(Object o) {
		if (o instanceof Number) return ((Number)o).longValue();
		if (o instanceof Date) return ((Date)o).getTime();
		if (o instanceof Boolean) return ((Boolean)o) ? 1 : 0;
		if (o == null) return 0;
		throw new RQException(o + " is not a number");
	}

	public static double toDouble(Object o) {
		if (o instanceof Number) return ((Number)o).doubleValue();
		if (o == null) return 0;
		throw new RQException(o + " is not a number");
	}

	/** An empty array whose type suits the given value. */
	public static IArray newArray(Object value, int capacity) {
		if (value instanceof Integer) return new IntArray(capacity);
		if (value instanceof Long) return new LongArray(capacity);
		if (value instanceof Double) return new DoubleArray(capacity);
		if (value instanceof String) return new StringArray(capacity);
		if (value instanceof Date) return new DateArray(capacity);
		if (value instanceof Boolean) return new BoolArray(capacity);
		return new ObjectArray(capacity);
	}

	/** Copies the values into the narrowest array type that holds all of them. */
	public static IArray toPure(IArray array) {
		int size = array.size();
		Class<?> type = null;
		for (int i = 1; i <= size; ++i) {
			Object o = array.get(i);
			if (o == null) continue;
			if (type == null) {
				type = o.getClass();
			} else if (type != o.getClass()) {
				if (Date.class.isAssignableFrom(type) && o instanceof Date) continue;
				type = Object.class;
				break;
			}
		}
		Object sample = null;
		if (type == Integer.class) sample = 0;
		else if (type == Long.class) sample = 0L;
		else if (type == Double.class) sample = 0d;
		else if (type == String.class) sample = "";
		else if (type == Boolean.class) sample = Boolean.FALSE;
		else if (type != null && Date.class.isAssignableFrom(type)) sample = new Date();
		IArray result = newArray(sample, size);
		for (int i = 1; i <= size; ++i) result.push(array.get(i));
		return result;
	}

	/** Compares members start..end of datas with null; the result holds size values. */
	public static BoolArray calcRelationNull(Object[] datas, int start, int end, int size, int relation) {
		BoolArray result = new BoolArray(size);
		for (int i = 1, q = start; i <= size; ++i, ++q) {
			Object v = q <= end && q < datas.length ? datas[q] : null;
			result.pushBool(calcRelation(v, null, relation));
		}
		return result;
	}

	/** Combines the comparison of members 1..size with null into result (and / or). */
	public static void calcRelationsNull(Object[] datas, int size, int relation, BoolArray result, boolean isAnd) {
		for (int i = 1; i <= size; ++i) {
			boolean b = calcRelation(datas[i], null, relation);
			if (isAnd) {
				if (result.isTrue(i) && !b) result.set(i, false);
			} else if (!result.isTrue(i) && b) {
				result.set(i, true);
			}
		}
	}

	/**
	 * Positions in src of the members of array, each taken once; null when one is missing.
	 * Option 'i' requires increasing positions.
	 */
	public static Object pos(IArray src, IArray array, String opt) {
		boolean inc = opt != null && opt.indexOf('i') != -1;
		int n = src.size();
		boolean[] used = new boolean[n + 1];
		Sequence result = new Sequence(array.size());
		int from = 1;
		for (int i = 1, len = array.size(); i <= len; ++i) {
			Object v = array.get(i);
			int found = 0;
			for (int j = inc ? from : 1; j <= n; ++j) {
				if (!used[j] && isEquals(src.get(j), v)) {
					found = j;
					break;
				}
			}
			if (found == 0) return null;
			used[found] = true;
			from = found + 1;
			result.add(found);
		}
		return result;
	}
}
