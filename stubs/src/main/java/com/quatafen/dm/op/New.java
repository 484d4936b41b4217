// Stand-in for the missing calculation engine: makes a new record of the named expressions for
// each record (option i: drop records where an expression is null).
package com.quatafen.dm.op;

import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class New extends Operation {
	private Expression[] newExps;
	private String[] names;
	private String opt;
	private DataStruct ds;

	public New(Expression[] newExps, String[] names, String opt) {
		this(null, newExps, names, opt);
	}

	public New(Function function, Expression[] newExps, String[] names, String opt) {
		super(function);
		this.newExps = newExps;
		this.names = names;
		this.opt = opt;
	}

	public boolean isDecrease() {
		return opt != null && opt.indexOf('i') != -1;
	}

	public Operation duplicate(Context ctx) {
		return new New(function, dupExpressions(newExps, ctx), names, opt);
	}

	private DataStruct getDataStruct() {
		if (ds == null) {
			String[] fields = new String[newExps.length];
			for (int i = 0; i < fields.length; ++i) {
				fields[i] = names != null && i < names.length && names[i] != null && names[i].length() > 0
						? names[i] : newExps[i].getFieldName();
			}
			ds = new DataStruct(fields);
		}
		return ds;
	}

	public Sequence process(Sequence seq, Context ctx) {
		boolean dropNull = isDecrease();
		int len = seq.length();
		Table result = new Table(getDataStruct(), len);
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			for (int i = 1; i <= len; ++i) {
				current.setCurrent(i);
				Object[] vals = new Object[newExps.length];
				boolean skip = false;
				for (int f = 0; f < vals.length; ++f) {
					vals[f] = newExps[f].calculate(ctx);
					if (dropNull && vals[f] == null) {
						skip = true;
						break;
					}
				}
				if (!skip) result.newLast(vals);
			}
		} finally {
			stack.pop();
		}
		return result;
	}
}
