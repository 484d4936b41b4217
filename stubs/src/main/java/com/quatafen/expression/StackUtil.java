// Stand-in for the missing calculation engine: lookups on the compute stack of a context (the
// current members of the loops being calculated, innermost first).
package com.quatafen.expression;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;

public final class StackUtil {
	private StackUtil() {
	}

	private static ComputeStack getStack(Context ctx) {
		return ctx == null ? null : ctx.getComputeStack();
	}

	/**
	 * The innermost loop.
	 */
	public static Current getTopCurrent(Context ctx) {
		ComputeStack stack = getStack(ctx);
		if (stack != null) {
			for (int i = 0, n = stack.size(); i < n; ++i) {
				Object obj = stack.get(i);
				if (obj instanceof Current) {
					return (Current) obj;
				}
			}
		}
		throw new RQException("no sequence is being looped (~, # or a field used outside a loop)");
	}

	/**
	 * The loop over the given sequence.
	 */
	public static Current getCurrent(Context ctx, Object seq) {
		ComputeStack stack = getStack(ctx);
		if (stack != null) {
			for (int i = 0, n = stack.size(); i < n; ++i) {
				Object obj = stack.get(i);
				if (obj instanceof Current && ((Current) obj).getSequence() == seq) {
					return (Current) obj;
				}
			}
		}
		throw new RQException("the sequence is not being looped");
	}

	public static Object getCurrentElement(Context ctx) {
		return getTopCurrent(ctx).getCurrent();
	}

	public static void setCurrentElement(Context ctx, Object value) {
		Current current = getTopCurrent(ctx);
		current.getSequence().set(current.getCurrentIndex(), value);
	}

	public static int getCurrentSeq(Context ctx) {
		return getTopCurrent(ctx).getCurrentIndex();
	}

	private static BaseRecord recordOf(Object obj) {
		if (obj instanceof Current) {
			Current current = (Current) obj;
			if (current.getCurrentIndex() < 1) {
				return null;
			}
			obj = current.getCurrent();
		}
		return obj instanceof BaseRecord ? (BaseRecord) obj : null;
	}

	/**
	 * Looks for the field in the current records, innermost first; puts its value in found[0].
	 */
	public static boolean findField(Context ctx, String name, Object[] found) {
		ComputeStack stack = getStack(ctx);
		if (stack == null) {
			return false;
		}
		for (int i = 0, n = stack.size(); i < n; ++i) {
			BaseRecord r = recordOf(stack.get(i));
			if (r != null) {
				int f = r.getFieldIndex(name);
				if (f >= 0) {
					found[0] = r.getNormalFieldValue(f);
					return true;
				}
			}
		}
		return false;
	}

	public static boolean setField(Context ctx, String name, Object value) {
		ComputeStack stack = getStack(ctx);
		if (stack == null) {
			return false;
		}
		for (int i = 0, n = stack.size(); i < n; ++i) {
			BaseRecord r = recordOf(stack.get(i));
			if (r != null) {
				int f = r.getFieldIndex(name);
				if (f >= 0) {
					r.setNormalFieldValue(f, value);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Calculates the expression with the record as the current object.
	 */
	public static Object calculate(BaseRecord r, Expression exp, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();
		stack.push(r);
		try {
			return exp.calculate(ctx);
		} finally {
			stack.pop();
		}
	}

	/**
	 * The node's value for every member of the innermost loop.
	 */
	public static IArray calculateAll(Node node, Context ctx) {
		return calculateAll(node, ctx, null, true);
	}

	/**
	 * The node's value for the members of the innermost loop whose sign in signArray is sign
	 * (all members without signArray); null for the others.
	 */
	public static IArray calculateAll(Node node, Context ctx, IArray signArray, boolean sign) {
		Current current = getTopCurrent(ctx);
		int save = current.getCurrentIndex();
		int len = current.length();
		ObjectArray result = new ObjectArray(len);
		try {
			for (int i = 1; i <= len; ++i) {
				if (signArray != null && signArray.isTrue(i) != sign) {
					result.push(null);
				} else {
					current.setCurrent(i);
					result.push(node.calculate(ctx));
				}
			}
		} finally {
			if (save > 0) {
				current.setCurrent(save);
			}
		}
		return result;
	}
}
