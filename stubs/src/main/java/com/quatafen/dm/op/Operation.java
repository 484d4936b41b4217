// Stand-in for the missing calculation engine: one step applied to each batch of records that
// passes through a cursor or pseudo table.
package com.quatafen.dm.op;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public abstract class Operation {
	protected Function function; // the function that made the operation, may be null

	public Operation() {
	}

	public Operation(Function function) {
		this.function = function;
	}

	public Function getFunction() {
		return function;
	}

	/** Processes one batch and returns what goes on, null for nothing. */
	public abstract Sequence process(Sequence seq, Context ctx);

	/** Called after the last batch; returns what the operation still holds, null for nothing. */
	public Sequence finish(Context ctx) {
		return null;
	}

	/** Whether the operation can drop records. */
	public boolean isDecrease() {
		return false;
	}

	/** A copy for use in another context (another thread). */
	public Operation duplicate(Context ctx) {
		throw new RQException(getClass().getSimpleName() + ".duplicate is not supported by the stand-in engine");
	}

	/** The stand-in's expressions keep no state between calls, so they are shared. */
	public static Expression dupExpression(Expression exp, Context ctx) {
		return exp;
	}

	public static Expression[] dupExpressions(Expression[] exps, Context ctx) {
		return exps == null ? null : exps.clone();
	}

	public static Expression[][] dupExpressions(Expression[][] exps, Context ctx) {
		if (exps == null) return null;
		Expression[][] result = new Expression[exps.length][];
		for (int i = 0; i < exps.length; ++i) result[i] = dupExpressions(exps[i], ctx);
		return result;
	}
}
