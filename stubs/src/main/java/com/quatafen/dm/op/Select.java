// Stand-in for the missing calculation engine: keeps the records for which the filter is true
// (option c: only the first unbroken run of matches; with a pipe the others go down the pipe).
package com.quatafen.dm.op;

import com.quatafen.array.ArrayUtil;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Select extends Operation {
	protected Expression fltExp;
	protected String opt;
	protected IPipe pipe;
	protected boolean isContinuous; // option c
	protected boolean isFound; // with c: a match has been seen
	private boolean isEnded; // with c: the run of matches has ended

	public Select(Function function, Expression fltExp, String opt, IPipe pipe) {
		super(function);
		this.fltExp = fltExp;
		this.opt = opt;
		this.pipe = pipe;
		isContinuous = opt != null && opt.indexOf('c') != -1;
	}

	public Expression getFilterExpression() {
		return fltExp;
	}

	public boolean isDecrease() {
		return true;
	}

	public Operation duplicate(Context ctx) {
		return new Select(function, dupExpression(fltExp, ctx), opt, pipe);
	}

	public Sequence process(Sequence seq, Context ctx) {
		int len = seq.length();
		Sequence result = new Sequence(len);
		Sequence other = pipe == null ? null : new Sequence();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			for (int i = 1; i <= len; ++i) {
				boolean match = false;
				if (!isEnded) {
					current.setCurrent(i);
					match = ArrayUtil.isTrue(fltExp.calculate(ctx));
					if (isContinuous) {
						if (match) {
							isFound = true;
						} else if (isFound) {
							isEnded = true;
						}
					}
				}
				if (match) {
					result.add(seq.getMem(i));
				} else if (other != null) {
					other.add(seq.getMem(i));
				}
			}
		} finally {
			stack.pop();
		}
		if (other != null && other.length() > 0) pipe.push(other, ctx);
		return result.length() == 0 ? null : result;
	}
}
