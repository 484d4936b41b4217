/*
 * Static helpers for arithmetic, equality, ordering and roots over int, long and double values,
 * each of which may be given as a primitive or as a boxed Integer, Long or Double. The compiler
 * picks the overload from the static types of the arguments, and the class holds no state. Null
 * handling depends on the operation: equals returns false, compare sorts null first, mul and div
 * return null, and add and sub treat a missing operand as zero unless both are missing. Results
 * widen: integer-only inputs give Long, any double operand gives Double, and div always gives
 * Double. The two sqrt forms take Object and throw RQException, with a localized message from
 * EngineMessage, when an argument is not a Number.
 */
package com.quatafen.compile.runtime;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;

import java.util.Date;

/**
 * Has no fields, so every result depends only on the arguments. The overloads are listed in a
 * fixed pattern, primitive/boxed, boxed/primitive and then boxed/boxed, for each operation.
 */
public class MathLib {
	/**
	 * 返回所有开方后的结果为Double类型
	 */
	static public Double sqrt(Object v1) {
		// Any Number subclass is accepted and converted with doubleValue, so sqrt(9) gives 3.0,
		// and a negative input such as sqrt(-1) gives NaN as Math.sqrt defines.
		if( v1 instanceof Number){
			return Math.sqrt(((Number)v1).doubleValue());
		}else if(v1 == null){
			return null;
		}
		// Any other type, including a numeric String such as "9", is not parsed. The localized
		// message is looked up by key and prefixed with the function name.
		MessageManager mm = EngineMessage.get();
		throw new RQException("sqrt" + mm.getMessage("function.paramTypeError"));
	}

	/**
	 * @param v1
	 *            数字： 底数
	 * @param v2
	 *            数字： 指数
	 * @return 返回底数的指数次方根(开方后的结果为Double类型)
	 * 
	 */
	static public Double sqrt(Object v1, Object v2) {
		// Nulls are checked before types, so a null argument reports function.invalidParam rather
		// than function.paramTypeError.
		if ( v1==null || v2==null ) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sqrt" + mm.getMessage("function.invalidParam"));
		}

		Object n1 = v1;
		if( !(n1 instanceof Number) ) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sqrt" + mm.getMessage("function.paramTypeError"));
		}

		Object n2 = v2;
		if( !(n2 instanceof Number) ) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sqrt" + mm.getMessage("function.paramTypeError"));
		}
		// The root is taken by raising to the reciprocal of the degree: sqrt(8, 3) gives dn2 =
		// 0.333…, and pow(8, 0.333…) ≈ 2.0, which may differ from 2 in the last bits because 1/3
		// is rounded. A degree of 0 does not throw: 1/0.0 is Infinity, and that is passed to
		// Math.pow.
		double dn2 = 1/((Number)n2).doubleValue();
		// Math.pow returns NaN for a negative base with a non-integer exponent, so sqrt(-8, 3)
		// yields NaN rather than -2.
		return Math.pow(((Number)n1).doubleValue(), dn2);
	}

	/**
	 * In every equals overload a null operand makes the result false, so two nulls are never
	 * equal. In this form the Integer is unboxed before comparing.
	 */
	public static boolean equals(int d1, Integer d2) {
		if (d2 == null) {
			return false;
		}
		// Comparing an int with an Integer unboxes the Integer, so this compares values, not
		// references.
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(int d1, Long d2) {
		if (d2 == null) {
			return false;
		}
		// The Long is unboxed and the int is widened to long, so equals(5, 5L) is true.
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(int d1, Double d2) {
		if (d2 == null) {
			return false;
		}
		// Double.compare is used instead of ==, so here NaN equals NaN while 0.0 and -0.0 are
		// unequal. An int widens to double exactly.
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(long d1, Integer d2) {
		if (d2 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(long d1, Long d2) {
		if (d2 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(long d1, Double d2) {
		if (d2 == null) {
			return false;
		}
		// A long widened to double is rounded above 2^53, so 9007199254740993L compares equal to
		// the double 9007199254740992.0.
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(double d1, Integer d2) {
		if (d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(double d1, Long d2) {
		if (d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(double d1, Double d2) {
		if (d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Integer d1, int d2) {
		if (d1 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Integer d1, long d2) {
		if (d1 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Integer d1, double d2) {
		if (d1 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With both operands boxed, == would compare object references. Unboxing through intValue is
	 * what makes two separate Integer objects holding 1000 equal.
	 */
	public static boolean equals(Integer d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		if (d1.intValue() == d2.intValue()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Integer d1, Long d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		// The int is widened to long for the comparison, so Integer 7 equals Long 7.
		if (d1.intValue() == d2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Integer d1, Double d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, int d2) {
		if (d1 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, long d2) {
		if (d1 == null) {
			return false;
		}
		if (d1 == d2) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, double d2) {
		if (d1 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		if (d1.longValue() == d2.intValue()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, Long d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		// Both operands are unboxed with longValue for the same reason as the Integer pair: == on
		// two Long objects compares identity.
		if (d1.longValue() == d2.longValue()) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Long d1, Double d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, int d2) {
		if (d1 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, long d2) {
		if (d1 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, double d2) {
		if (d1 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		// The Integer is unboxed and widened to double before Double.compare, so Double 3.0 equals
		// Integer 3.
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, Long d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean equals(Double d1, Double d2) {
		if (d1 == null || d2 == null) {
			return false;
		}
		// Both operands unbox to double. As elsewhere, NaN matches NaN and -0.0 does not match
		// 0.0.
		if (Double.compare(d1, d2) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * In every compare overload null sorts before any number: a null right operand returns 1 and a
	 * null left operand returns -1. Otherwise the sign of the result comes from the library
	 * compare after widening.
	 */
	public static int compare(int d1, Integer d2) {
		if (d2 == null) {
			return 1;
		}
		return Integer.compare(d1, d2);
	}

	public static int compare(int d1, Long d2) {
		if (d2 == null) {
			return 1;
		}
		// The int is widened to long before Long.compare, so mixed widths are ordered by value.
		return Long.compare(d1, d2);
	}

	public static int compare(int d1, Double d2) {
		if (d2 == null) {
			return 1;
		}
		// Double.compare orders -0.0 below 0.0 and puts NaN above every other value, including
		// positive infinity, so compare(1, NaN) is negative.
		return Double.compare(d1, d2);
	}

	public static int compare(long d1, Integer d2) {
		if (d2 == null) {
			return 1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(long d1, Long d2) {
		if (d2 == null) {
			return 1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(long d1, Double d2) {
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(double d1, Integer d2) {
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(double d1, Long d2) {
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(double d1, Double d2) {
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Integer d1, int d2) {
		if (d1 == null) {
			return -1;
		}
		return Integer.compare(d1, d2);
	}

	public static int compare(Integer d1, long d2) {
		if (d1 == null) {
			return -1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Integer d1, double d2) {
		if (d1 == null) {
			return -1;
		}
		return Double.compare(d1, d2);
	}

	/**
	 * When both operands are boxed, d1 is checked first, so compare(null, null) returns -1, not 0.
	 * Two nulls therefore never compare as equal.
	 */
	public static int compare(Integer d1, Integer d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Integer.compare(d1, d2);
	}

	public static int compare(Integer d1, Long d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Integer d1, Double d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Long d1, int d2) {
		if (d1 == null) {
			return -1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Long d1, long d2) {
		if (d1 == null) {
			return -1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Long d1, double d2) {
		if (d1 == null) {
			return -1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Long d1, Integer d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Long d1, Long d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Long.compare(d1, d2);
	}

	public static int compare(Long d1, Double d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, int d2) {
		if (d1 == null) {
			return -1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, long d2) {
		if (d1 == null) {
			return -1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, double d2) {
		if (d1 == null) {
			return -1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, Integer d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, Long d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	public static int compare(Double d1, Double d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}
		return Double.compare(d1, d2);
	}

	/**
	 * Uses the same null-first rule as the numeric overloads. Non-null dates are ordered by their
	 * epoch milliseconds from getTime.
	 */
	public static int compare(Date d1, Date d2) {
		if (d1 == null) {
			return -1;
		}
		if (d2 == null) {
			return 1;
		}

		long thisTime = d1.getTime();
		long anotherTime = d2.getTime();
		// The three-way test returns exactly -1, 0 or 1 without narrowing the long difference of
		// the two times to int.
		return (thisTime < anotherTime ? -1 : (thisTime == anotherTime ? 0 : 1));
	}

	/**
	 * In every mul overload a null operand gives null, unlike add and sub, which treat null as
	 * zero. Integer-only inputs produce a Long.
	 */
	public static Long mul(int d1, Integer d2) {
		if (d2 == null) {
			return null;
		} else {
			// Casting to long before multiplying keeps the full product: 100000 * 100000 gives
			// 10000000000 instead of the int wraparound value 1410065408.
			return Long.valueOf((long) d1 * d2);
		}
	}

	public static Long mul(int d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			// Because d2 is a Long, the product is computed in long arithmetic. Overflow beyond
			// the long range wraps as Java long multiplication does.
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(int d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			// Any double operand makes the product a double, so IEEE results such as Infinity or
			// NaN are returned as they are.
			return Double.valueOf(d1 * d2);
		}
	}

	public static Long mul(long d1, Integer d2) {
		if (d2 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Long mul(long d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(long d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(double d1, Integer d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(double d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(double d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Long mul(Integer d1, int d2) {
		if (d1 == null) {
			return null;
		} else {
			return Long.valueOf((long) d1 * d2);
		}
	}

	public static Long mul(Integer d1, long d2) {
		if (d1 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(Integer d1, double d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Long mul(Long d1, int d2) {
		if (d1 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Long mul(Long d1, long d2) {
		if (d1 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(Long d1, double d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, int d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, long d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, double d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	/**
	 * Both Integers are unboxed, and the cast on d1 makes the multiplication long, so two large
	 * ints do not wrap at 32 bits.
	 */
	public static Long mul(Integer d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Long.valueOf((long) d1 * d2);
		}
	}

	public static Long mul(Integer d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(Integer d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Long mul(Long d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	/**
	 * Both operands unbox to long. The product wraps silently if it leaves the long range.
	 */
	public static Long mul(Long d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Long.valueOf(d1 * d2);
		}
	}

	public static Double mul(Long d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	public static Double mul(Double d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 * d2);
		}
	}

	/**
	 * In every add overload a null operand counts as zero: add(5, null) returns 5L. Only when both
	 * operands are boxed and both are null is the result null.
	 */
	public static Long add(int d1, Integer d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			// The cast widens before adding: 2147483647 + 1 gives 2147483648L rather than wrapping
			// to -2147483648.
			return Long.valueOf((long) d1 + d2);
		}
	}

	public static Long add(int d1, Long d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(int d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Long add(long d1, Integer d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Long add(long d1, Long d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(long d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(double d1, Integer d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(double d1, Long d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(double d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Long add(Integer d1, int d2) {
		if (d1 == null) {
			return Long.valueOf((long) d2);
		} else {
			return Long.valueOf((long) d1 + d2);
		}
	}

	public static Long add(Integer d1, long d2) {
		if (d1 == null) {
			// A null d1 returns the primitive d2, autoboxed to Long.
			return d2;
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(Integer d1, double d2) {
		if (d1 == null) {
			return d2;
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Long add(Long d1, int d2) {
		if (d1 == null) {
			return Long.valueOf((long) d2);
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Long add(Long d1, long d2) {
		if (d1 == null) {
			return d2;
		} else {
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(Long d1, double d2) {
		if (d1 == null) {
			return d2;
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, int d2) {
		if (d1 == null) {
			return Double.valueOf((double) d2);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, long d2) {
		if (d1 == null) {
			return Double.valueOf((double) d2);
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, double d2) {
		if (d1 == null) {
			return d2;
		} else {
			return Double.valueOf(d1 + d2);
		}
	}

	/**
	 * There are four cases: null + null is null, null + 3 is 3L, 3 + null is 3L, and 2 + 3 is 5L.
	 * Each non-null path widens to long before adding.
	 */
	public static Long add(Integer d1, Integer d2) {
		if (d1 == null) {
			if (d2 == null)
				return null;
			return Long.valueOf((long) d2);
		} else {
			if (d2 == null)
				return Long.valueOf((long) d1);
			return Long.valueOf((long) d1 + d2);
		}
	}

	public static Long add(Integer d1, Long d2) {
		if (d1 == null) {
			// When d1 is null, d2 is returned as is, so when both are null the result is null
			// without a separate check.
			return d2;
		} else {
			if (d2 == null)
				return Long.valueOf((long) d1);
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(Integer d1, Double d2) {
		if (d1 == null) {
			return d2;
		} else {
			if (d2 == null)
				return Double.valueOf((double) d1);
			return Double.valueOf(d1 + d2);
		}
	}

	public static Long add(Long d1, Integer d2) {
		if (d1 == null) {
			if (d2 == null)
				return null;
			return Long.valueOf((long) d2);
		} else {
			// With d2 missing, the same Long object d1 is returned rather than a new one.
			if (d2 == null)
				return d1;
			return Long.valueOf(d1 + d2);
		}
	}

	public static Long add(Long d1, Long d2) {
		if (d1 == null) {
			return d2;
		} else {
			if (d2 == null)
				return d1;
			return Long.valueOf(d1 + d2);
		}
	}

	public static Double add(Long d1, Double d2) {
		if (d1 == null) {
			return d2;
		} else {
			if (d2 == null)
				return Double.valueOf((double) d1);
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, Integer d2) {
		if (d1 == null) {
			if (d2 == null)
				return null;
			return Double.valueOf((double) d2);
		} else {
			if (d2 == null)
				return d1;
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, Long d2) {
		if (d1 == null) {
			if (d2 == null)
				return null;
			return Double.valueOf((double) d2);
		} else {
			if (d2 == null)
				return d1;
			return Double.valueOf(d1 + d2);
		}
	}

	public static Double add(Double d1, Double d2) {
		if (d1 == null) {
			// With both operands Double, a missing one returns the other object directly, and two
			// nulls give null.
			return d2;
		} else {
			if (d2 == null)
				return d1;
			return Double.valueOf(d1 + d2);
		}
	}

	/**
	 * In every sub overload a null operand counts as zero: sub(5, null) gives 5 and sub(null, 5)
	 * gives -5. Only a boxed pair with both null gives null.
	 */
	public static Long sub(int d1, Integer d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			// Widening d1 before subtracting keeps the exact result: -2147483648 - 1 gives
			// -2147483649L.
			return Long.valueOf((long) d1 - d2);
		}
	}

	public static Long sub(int d1, Long d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Double sub(int d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Long sub(long d1, Integer d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Long sub(long d1, Long d2) {
		if (d2 == null) {
			return Long.valueOf(d1);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Double sub(long d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(double d1, Integer d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(double d1, Long d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(double d1, Double d2) {
		if (d2 == null) {
			return Double.valueOf(d1);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Long sub(Integer d1, int d2) {
		if (d1 == null) {
			// A missing minuend makes the result the negation of d2, as in 0 - d2.
			return Long.valueOf(-d2);
		} else {
			return Long.valueOf((long) d1 - d2);
		}
	}

	public static Long sub(Integer d1, long d2) {
		if (d1 == null) {
			return Long.valueOf(-d2);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Double sub(Integer d1, double d2) {
		if (d1 == null) {
			return Double.valueOf(-d2);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Long sub(Long d1, int d2) {
		if (d1 == null) {
			return Long.valueOf(-d2);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Long sub(Long d1, long d2) {
		if (d1 == null) {
			return Long.valueOf(-d2);
		} else {
			return Long.valueOf(d1 - d2);
		}
	}

	public static Double sub(Long d1, double d2) {
		if (d1 == null) {
			return Double.valueOf(-d2);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, int d2) {
		if (d1 == null) {
			return Double.valueOf(-d2);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, long d2) {
		if (d1 == null) {
			return Double.valueOf(-d2);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, double d2) {
		if (d1 == null) {
			return Double.valueOf(-d2);
		} else {
			return Double.valueOf(d1 - d2);
		}
	}

	/**
	 * d2 is tested first, and both null gives null. Examples: sub(7, null) is 7L, sub(null, 7) is
	 * -7L, and sub(9, 4) is 5L.
	 */
	public static Long sub(Integer d1, Integer d2) {
		if (d2 == null) {
			return (d1 == null) ? null : Long.valueOf(d1.intValue());
		} else {
			if (d1 == null)
				return Long.valueOf(-d2);
			return Long.valueOf((long) d1 - d2);
		}
	}

	public static Long sub(Integer d1, Long d2) {
		if (d2 == null) {
			return (d1 == null) ? null : Long.valueOf(d1.intValue());
		} else {
			if (d1 == null)
				return Long.valueOf(-d2);
			// Because d2 is a Long, d1.intValue() - d2 is evaluated in long arithmetic.
			return Long.valueOf(d1.intValue() - d2);
		}
	}

	public static Double sub(Integer d1, Double d2) {
		if (d2 == null) {
			return (d1 == null) ? null : Double.valueOf(d1.intValue());
		} else {
			if (d1 == null)
				return Double.valueOf(-d2);
			return Double.valueOf(d1.intValue() - d2);
		}
	}

	public static Long sub(Long d1, Integer d2) {
		if (d2 == null) {
			// Both branches of the conditional yield d1, so the existing object, or null, is
			// returned unchanged.
			return (d1 == null) ? null : d1;
		} else {
			if (d1 == null)
				return Long.valueOf(-d2);
			return Long.valueOf(d1 - d2);
		}
	}

	public static Long sub(Long d1, Long d2) {
		if (d2 == null) {
			return (d1 == null) ? null : d1;
		} else {
			if (d1 == null)
				return Long.valueOf(-d2);
			return Long.valueOf(d1 - d2);
		}
	}

	public static Double sub(Long d1, Double d2) {
		if (d2 == null) {
			// The Long is converted to a Double so that the return type holds even when nothing is
			// subtracted.
			return (d1 == null) ? null : Double.valueOf(d1.longValue());
		} else {
			if (d1 == null)
				return Double.valueOf(-d2);
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, Integer d2) {
		if (d2 == null) {
			return (d1 == null) ? null : d1;
		} else {
			if (d1 == null)
				return Double.valueOf(-d2);
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, Long d2) {
		if (d2 == null) {
			return (d1 == null) ? null : d1;
		} else {
			if (d1 == null)
				return Double.valueOf(-d2);
			return Double.valueOf(d1 - d2);
		}
	}

	public static Double sub(Double d1, Double d2) {
		if (d2 == null) {
			return (d1 == null) ? null : d1;
		} else {
			if (d1 == null)
				return Double.valueOf(-d2);
			return Double.valueOf(d1 - d2);
		}
	}

	/**
	 * In every div overload a null operand gives null and the result is always a Double. The cast
	 * makes the division floating-point, so 7 / 2 gives 3.5, not 3.
	 */
	public static Double div(int d1, Integer d2) {
		if (d2 == null) {
			return null;
		} else {
			// A zero divisor does not throw, because double division yields Infinity for 1 / 0 and
			// NaN for 0 / 0.
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(int d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(int d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			// A Double operand already makes the division floating-point, so no cast is needed
			// here.
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(long d1, Integer d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(long d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(long d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(double d1, Long d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(double d1, Double d2) {
		if (d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Integer d1, int d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Integer d1, long d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Integer d1, double d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Long d1, int d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Long d1, long d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Long d1, double d2) {
		if (d1 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	/**
	 * Casting the unboxed Integer to double before dividing keeps the fraction: 1 / 4 gives 0.25.
	 */
	public static Double div(Integer d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Integer d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Integer d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Long d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Long d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			// Both Longs become double before dividing. Values above 2^53 are rounded by that
			// conversion.
			return Double.valueOf((double) d1 / d2);
		}
	}

	public static Double div(Long d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Double d1, Integer d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Double d1, Long d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	public static Double div(Double d1, Double d2) {
		if (d1 == null || d2 == null) {
			return null;
		} else {
			return Double.valueOf(d1 / d2);
		}
	}

	/**
	 * Null is passed through. For non-null input the sign is flipped in int arithmetic and
	 * returned as Integer.
	 */
	public static Integer negate(Integer d1) {
		if (d1 != null)
			return Integer.valueOf(-d1);
		return null;
	}

	/**
	 * Null is passed through. Otherwise Number.intValue narrows the value, so a Double 3.9 becomes
	 * 3 and -3.9 becomes -3, truncating toward zero.
	 */
	@SuppressWarnings("boxing")
	public static Integer toInteger(Number i) {
		if (i == null) {
			return null;
		}
		return i.intValue();
	}

	/**
	 * Null is passed through. Otherwise Number.longValue is used, so a Double 2.5 becomes 2 and an
	 * Integer widens without change.
	 */
	@SuppressWarnings("boxing")
	public static Long toLong(Number i) {
		if (i == null) {
			return null;
		}
		return i.longValue();
	}
}
