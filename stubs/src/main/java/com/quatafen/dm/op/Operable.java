// Stand-in for the missing calculation engine: something operations can be attached to (a cursor
// or a pseudo table); each call adds one operation and returns the same object. A cursor of pure
// tables (IPureCursor) takes the pure-table operations of pdm.op.
package com.quatafen.dm.op;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.Gather;
import com.quatafen.pdm.IPureCursor;

public abstract class Operable {
	public abstract Operable addOperation(Operation op, Context ctx);

	public Operable select(Function function, Expression fltExp, String opt, Context ctx) {
		if (this instanceof IPureCursor) {
			// a cursor of pure tables takes the pure-table operation
			return addOperation(new com.quatafen.pdm.op.Select(function, fltExp, opt), ctx);
		}
		return addOperation(new Select(function, fltExp, opt, null), ctx);
	}

	public Operable newTable(Function function, Expression[] newExps, String[] names, String opt, Context ctx) {
		if (this instanceof IPureCursor) {
			return addOperation(new com.quatafen.pdm.op.New(function, newExps, names, opt), ctx);
		}
		return addOperation(new New(function, newExps, names, opt), ctx);
	}

	public Operable join(Function function, String fname, Expression[][] exps, Sequence[] codes,
			Expression[][] dataExps, Expression[][] newExps, String[][] newNames, String opt, Context ctx) {
		return addOperation(new Join(function, fname, exps, codes, dataExps, newExps, newNames, opt), ctx);
	}

	/**
	 * Joins the records of other cursors by key. The stand-in reads the other cursors whole and
	 * joins them like code tables.
	 */
	public Operable pjoin(Function function, Expression[] srcKeyExps, Expression[] srcNewExps, String[] srcNewNames,
			ICursor[] cursors, String[] options, Expression[][] keyExps, Expression[][] newExps,
			String[][] newNames, String opt, Context ctx) {
		if (srcNewExps != null) {
			throw new RQException("pjoin with new fields of the source is not supported by the stand-in engine");
		}
		int count = cursors.length;
		Sequence[] codes = new Sequence[count];
		Expression[][] exps = new Expression[count][];
		for (int i = 0; i < count; ++i) {
			Sequence data = cursors[i].fetch();
			codes[i] = data == null ? new Sequence(0) : data;
			exps[i] = srcKeyExps;
		}
		return addOperation(new Join(function, null, exps, codes, keyExps, newExps, newNames, opt), ctx);
	}

	/** Groups adjacent records with equal values of exps into sequences. */
	public Operable group(Function function, Expression[] exps, String opt, Context ctx) {
		return addOperation(new AdjacentGroup(function, exps), ctx);
	}

	/**
	 * Groups adjacent records with equal values of exps and makes one record per group of the
	 * keys and the aggregates newExps (aggregate functions).
	 */
	public Operable group(Function function, Expression[] exps, String[] names, Expression[] newExps,
			String[] newNames, String opt, Context ctx) {
		return addOperation(new AdjacentGroups(function, exps, names, newExps, newNames), ctx);
	}

	private static class AdjacentGroups extends Operation {
		private Expression[] exps;
		private Gather[] gathers;
		private DataStruct ds;
		private Object[] key; // key of the open group
		private Object[] vals; // aggregates of the open group

		AdjacentGroups(Function function, Expression[] exps, String[] names, Expression[] newExps, String[] newNames) {
			super(function);
			this.exps = exps;
			int keyCount = exps.length, valCount = newExps == null ? 0 : newExps.length;
			String[] fields = new String[keyCount + valCount];
			gathers = new Gather[valCount];
			for (int i = 0; i < keyCount; ++i) {
				fields[i] = names != null && names[i] != null ? names[i] : exps[i].getFieldName();
			}
			for (int i = 0; i < valCount; ++i) {
				fields[keyCount + i] = newNames != null && newNames[i] != null ? newNames[i] : newExps[i].getFieldName();
				if (!(newExps[i].getHome() instanceof Gather)) {
					throw new RQException(newExps[i] + ": only aggregate functions are supported in group by the stand-in engine");
				}
				gathers[i] = (Gather)newExps[i].getHome();
			}
			ds = new DataStruct(fields);
		}

		private void close(Table result) {
			Object[] row = new Object[key.length + vals.length];
			System.arraycopy(key, 0, row, 0, key.length);
			for (int v = 0; v < vals.length; ++v) {
				Object val = vals[v];
				if (gathers[v].needFinish()) {
					IArray col = new ObjectArray(1);
					col.push(val);
					val = gathers[v].finish(col).get(1);
				}
				row[key.length + v] = val;
			}
			result.newLast(row);
		}

		public Sequence process(Sequence seq, Context ctx) {
			if (key == null) {
				for (Gather g : gathers) g.prepare(ctx);
			}
			Table result = new Table(ds);
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(seq);
			stack.push(current);
			try {
				for (int i = 1, len = seq.length(); i <= len; ++i) {
					current.setCurrent(i);
					Object[] k = new Object[exps.length];
					for (int q = 0; q < k.length; ++q) k[q] = exps[q].calculate(ctx);
					if (key != null && ArrayUtil.isEquals(k, key)) {
						for (int v = 0; v < vals.length; ++v) vals[v] = gathers[v].gather(vals[v], ctx);
					} else {
						if (key != null) close(result);
						key = k;
						vals = new Object[gathers.length];
						for (int v = 0; v < vals.length; ++v) vals[v] = gathers[v].gather(ctx);
					}
				}
			} finally {
				stack.pop();
			}
			return result.length() == 0 ? null : result;
		}

		public Sequence finish(Context ctx) {
			if (key == null) return null;
			Table result = new Table(ds);
			close(result);
			key = null;
			return result;
		}
	}

	private static class AdjacentGroup extends Operation {
		private Expression[] exps;
		private Sequence group; // the last group, still open
		private Object[] groupKey;

		AdjacentGroup(Function function, Expression[] exps) {
			super(function);
			this.exps = exps;
		}

		public Sequence process(Sequence seq, Context ctx) {
			Sequence result = new Sequence();
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(seq);
			stack.push(current);
			try {
				for (int i = 1, len = seq.length(); i <= len; ++i) {
					current.setCurrent(i);
					Object[] key = new Object[exps.length];
					for (int k = 0; k < key.length; ++k) key[k] = exps[k].calculate(ctx);
					if (group == null || !ArrayUtil.isEquals(key, groupKey)) {
						if (group != null) result.add(group);
						group = new Sequence();
						groupKey = key;
					}
					group.add(seq.getMem(i));
				}
			} finally {
				stack.pop();
			}
			return result.length() == 0 ? null : result;
		}

		public Sequence finish(Context ctx) {
			if (group == null) return null;
			Sequence result = new Sequence(1);
			result.add(group);
			group = null;
			return result;
		}
	}
}
