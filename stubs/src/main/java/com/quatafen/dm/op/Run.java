// Stand-in for the missing calculation engine: calculates an expression for each record (for
// its side effects) and passes the records on unchanged.
package com.quatafen.dm.op;

import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Run extends Operation {
	protected Expression exp;

	public Run(Expression exp) {
		this(null, exp);
	}

	public Run(Function function, Expression exp) {
		super(function);
		this.exp = exp;
	}

	public Operation duplicate(Context ctx) {
		return new Run(function, dupExpression(exp, ctx));
	}

	public Sequence process(Sequence seq, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			for (int i = 1, len = seq.length(); i <= len; ++i) {
				current.setCurrent(i);
				exp.calculate(ctx);
			}
		} finally {
			stack.pop();
		}
		return seq;
	}
}
