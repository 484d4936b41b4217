// Stand-in for the missing calculation engine: joins code tables to each record by key and adds
// the named values of the matching code record as new fields (option i: drop unmatched records).
package com.quatafen.dm.op;

import java.util.ArrayList;
import java.util.HashMap;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Join extends Operation {
	private String fname;
	private Expression[][] exps; // key expressions on the records
	private Sequence[] codes;
	private Expression[][] dataExps; // key expressions on the code records, null: primary key
	private Expression[][] newExps; // calculated on the matching code record
	private String[][] newNames;
	private String opt;
	private ArrayList<HashMap<Sequence, Integer>> indexes;

	public Join(Function function, String fname, Expression[][] exps, Sequence[] codes,
			Expression[][] dataExps, Expression[][] newExps, String[][] newNames, String opt) {
		super(function);
		this.fname = fname;
		this.exps = exps;
		this.codes = codes;
		this.dataExps = dataExps;
		this.newExps = newExps;
		this.newNames = newNames;
		this.opt = opt;
	}

	public boolean isDecrease() {
		return opt != null && opt.indexOf('i') != -1;
	}

	public Operation duplicate(Context ctx) {
		return new Join(function, fname, dupExpressions(exps, ctx), codes, dupExpressions(dataExps, ctx),
				dupExpressions(newExps, ctx), newNames, opt);
	}

	private static Object[] calc(Expression[] exps, Current current, int i, Context ctx) {
		current.setCurrent(i);
		Object[] vals = new Object[exps.length];
		for (int k = 0; k < exps.length; ++k) vals[k] = exps[k].calculate(ctx);
		return vals;
	}

	private void prepare(Context ctx) {
		if (indexes != null) return;
		indexes = new ArrayList<HashMap<Sequence, Integer>>();
		ComputeStack stack = ctx.getComputeStack();
		for (int c = 0; c < codes.length; ++c) {
			HashMap<Sequence, Integer> map = new HashMap<Sequence, Integer>();
			Sequence code = codes[c];
			if (code != null) {
				Current current = new Current(code);
				stack.push(current);
				try {
					for (int i = 1, n = code.length(); i <= n; ++i) {
						Object[] key;
						if (dataExps != null && dataExps[c] != null) {
							key = calc(dataExps[c], current, i, ctx);
						} else {
							Object pk = ((BaseRecord)code.getMem(i)).getPKValue();
							key = pk instanceof Sequence ? ((Sequence)pk).toArray() : new Object[] {pk};
						}
						Sequence k = new Sequence(key);
						if (!map.containsKey(k)) map.put(k, i);
					}
				} finally {
					stack.pop();
				}
			}
			indexes.add(map);
		}
	}

	public Sequence process(Sequence seq, Context ctx) {
		prepare(ctx);
		int len = seq.length();
		if (len == 0) return null;
		DataStruct srcDs = ((BaseRecord)seq.getMem(1)).dataStruct();
		ArrayList<String> fields = new ArrayList<String>();
		for (String f : srcDs.getFieldNames()) fields.add(f);
		for (int c = 0; c < newExps.length; ++c) {
			for (int k = 0; k < newExps[c].length; ++k) {
				String name = newNames != null && newNames[c] != null ? newNames[c][k] : null;
				fields.add(name != null && name.length() > 0 ? name : newExps[c][k].getFieldName());
			}
		}
		Table result = new Table(new DataStruct(fields.toArray(new String[fields.size()])), len);
		int srcCount = srcDs.getFieldCount();
		boolean dropUnmatched = isDecrease();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			for (int i = 1; i <= len; ++i) {
				BaseRecord r = (BaseRecord)seq.getMem(i);
				Object[] vals = new Object[fields.size()];
				for (int f = 0; f < srcCount; ++f) vals[f] = r.getNormalFieldValue(f);
				int q = srcCount;
				boolean keep = true;
				for (int c = 0; c < codes.length && keep; ++c) {
					Integer pos = codes[c] == null ? null : indexes.get(c).get(new Sequence(calc(exps[c], current, i, ctx)));
					if (pos == null) {
						keep = !dropUnmatched;
						q += newExps[c].length;
						continue;
					}
					Current cc = new Current(codes[c]);
					stack.push(cc);
					try {
						Object[] nv = calc(newExps[c], cc, pos, ctx);
						System.arraycopy(nv, 0, vals, q, nv.length);
						q += nv.length;
					} finally {
						stack.pop();
					}
				}
				if (keep) result.newLast(vals);
			}
		} finally {
			stack.pop();
		}
		return result.length() == 0 ? null : result;
	}
}
