// Stand-in for the missing calculation engine: replaces foreign-key field values by the code
// records they point to (option i: drop unmatched records; d: keep only unmatched ones).
package com.quatafen.dm.op;

import java.util.ArrayList;
import java.util.HashMap;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Switch extends Operation {
	private String[] fkNames;
	private String[] timeFkNames;
	private Sequence[] codes;
	private Expression[] exps; // key expression on the code records, null: primary key
	private Expression[] timeExps;
	private String opt;
	private ArrayList<HashMap<Sequence, Object>> indexes;

	public Switch(Function function, String[] fkNames, String[] timeFkNames, Sequence[] codes,
			Expression[] exps, Expression[] timeExps, String opt) {
		super(function);
		this.fkNames = fkNames;
		this.timeFkNames = timeFkNames;
		this.codes = codes;
		this.exps = exps;
		this.timeExps = timeExps;
		this.opt = opt;
	}

	public boolean isDecrease() {
		return opt != null && (opt.indexOf('i') != -1 || opt.indexOf('d') != -1);
	}

	public Operation duplicate(Context ctx) {
		return new Switch(function, fkNames, timeFkNames, codes, dupExpressions(exps, ctx),
				dupExpressions(timeExps, ctx), opt);
	}

	private void prepare(Context ctx) {
		if (indexes != null) return;
		if (timeFkNames != null) {
			throw new RQException("switch with time keys is not supported by the stand-in engine");
		}
		indexes = new ArrayList<HashMap<Sequence, Object>>();
		ComputeStack stack = ctx.getComputeStack();
		for (int c = 0; c < codes.length; ++c) {
			HashMap<Sequence, Object> map = new HashMap<Sequence, Object>();
			Sequence code = codes[c];
			Current current = new Current(code);
			stack.push(current);
			try {
				for (int i = 1, n = code.length(); i <= n; ++i) {
					Object key;
					if (exps != null && exps[c] != null) {
						current.setCurrent(i);
						key = exps[c].calculate(ctx);
					} else {
						key = ((BaseRecord)code.getMem(i)).getPKValue();
					}
					Sequence k = key instanceof Sequence ? (Sequence)key : new Sequence(new Object[] {key});
					if (!map.containsKey(k)) map.put(k, code.getMem(i));
				}
			} finally {
				stack.pop();
			}
			indexes.add(map);
		}
	}

	public Sequence process(Sequence seq, Context ctx) {
		prepare(ctx);
		boolean isect = opt != null && opt.indexOf('i') != -1;
		boolean diff = !isect && opt != null && opt.indexOf('d') != -1;
		Sequence result = new Sequence(seq.length());
		for (int i = 1, len = seq.length(); i <= len; ++i) {
			BaseRecord r = (BaseRecord)seq.getMem(i);
			boolean allFound = true;
			for (int c = 0; c < fkNames.length; ++c) {
				int f = r.getFieldIndex(fkNames[c]);
				if (f < 0) throw new RQException(fkNames[c] + ": no such field");
				Object v = r.getNormalFieldValue(f);
				Sequence k = v instanceof Sequence ? (Sequence)v : new Sequence(new Object[] {v});
				Object found = indexes.get(c).get(k);
				if (found == null) allFound = false;
				if (!diff) r.setNormalFieldValue(f, found);
			}
			if ((isect && allFound) || (diff && !allFound) || (!isect && !diff)) result.add(r);
		}
		return result.length() == 0 ? null : result;
	}
}
