// Stand-in for the missing calculation engine: helpers that the engine runs on several threads;
// the stand-in runs them on the calling thread.
package com.quatafen.thread;

import java.util.Arrays;
import java.util.Comparator;

import com.quatafen.array.ArrayUtil;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;

public class MultithreadUtil {
	/** Below this many members work is done on one thread. */
	public static int SINGLE_PROSS_COUNT = 20480;

	/** Sorts vals[fromIndex..toIndex-1] in the engine's value order. */
	public static void sort(Object[] vals, int fromIndex, int toIndex) {
		sort(vals, fromIndex, toIndex, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return ArrayUtil.compare(o1, o2);
			}
		});
	}

	public static void sort(Object[] vals, int fromIndex, int toIndex, Comparator<Object> c) {
		Arrays.sort(vals, fromIndex, toIndex, c);
	}

	/** Runs the assignments over the members of seq. */
	public static void run(Sequence seq, Expression[] assignExps, Expression[] exps, Context ctx) {
		seq.run(assignExps, exps, ctx);
	}
}
