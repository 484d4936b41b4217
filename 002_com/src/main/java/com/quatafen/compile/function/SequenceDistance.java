/*
 * Computes the Euclidean distance of two equal-length sequences, e.g. (1,2) and (4,6) give
 * sqrt(9+16) = 5.
 */
package com.quatafen.compile.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;

/**
 * 编译器用来替换dis(A,B)的函数SequenceDistance(A,B)：两个等长数列的欧氏距离。
 */
public class SequenceDistance extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length != 2 || !(v[0] instanceof Sequence) || !(v[1] instanceof Sequence)) {
			throw new RQException(name() + ": two sequences are expected");
		}
		Sequence a = (Sequence) v[0];
		Sequence b = (Sequence) v[1];
		// Equal lengths are required; two empty sequences give 0.
		if (a.length() != b.length()) {
			throw new RQException(name() + ": the sequences differ in length");
		}
		double sum = 0;
		for (int i = 1, n = a.length(); i <= n; ++i) {
			// Every element must be a Number; another type fails the cast and null fails on
			// doubleValue.
			double d = ((Number) a.get(i)).doubleValue() - ((Number) b.get(i)).doubleValue();
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
