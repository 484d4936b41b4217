// Stand-in for the missing calculation engine: join(A:F,x,...;B:G,y,...;...), the records of the sequences matched by their keys.
package com.quatafen.expression.fn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

/**
 * join(A:F,x,...;B:G,y,...;...): a table with the fields F,G,...; a record for every member a of A
 * and the members of B,... whose keys y,... equal a's keys x,...; @1 keeps the members of A
 * without a match (null in G), @f keeps the unmatched members of B,... too (null in F).
 */
public class Join extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException("join: a parameter is missing");
		}
		List<IParam> items = new ArrayList<IParam>();
		if (param.getType() == IParam.Semicolon) {
			for (int i = 0; i < param.getSubSize(); ++i) {
				items.add(param.getSub(i));
			}
		} else {
			items.add(param);
		}
		int count = items.size();
		String[] names = new String[count];
		Sequence[] seqs = new Sequence[count];
		Sequence[][] keys = new Sequence[count][];
		for (int i = 0; i < count; ++i) {
			IParam item = items.get(i);
			if (item == null) {
				throw new RQException("join: invalid parameter");
			}
			IParam head = item.getType() == IParam.Comma ? item.getSub(0) : item;
			Expression seqExp;
			if (head.getType() == IParam.Colon) {
				seqExp = head.getSub(0).getLeafExpression();
				names[i] = head.getSub(1).getLeafExpression().getIdentifierName();
			} else {
				seqExp = head.getLeafExpression();
				names[i] = seqExp.getIdentifierName();
			}
			Object o = seqExp.calculate(ctx);
			if (!(o instanceof Sequence)) {
				throw new RQException("join: " + seqExp + " is not a sequence");
			}
			seqs[i] = (Sequence) o;
			int keyCount = item.getType() == IParam.Comma ? item.getSubSize() - 1 : 0;
			Expression[] keyExps = new Expression[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyExps[k] = item.getSub(k + 1).getLeafExpression();
			}
			keys[i] = keyValues(seqs[i], keyExps, ctx);
		}
		for (int i = 1; i < count; ++i) {
			if (keys[i][0] != null && keys[0].length > 0 && keys[0][0] != null
					&& keys[i][0].length() != keys[0][0].length()) {
				throw new RQException("join: the numbers of keys differ");
			}
		}

		boolean left = option != null && option.indexOf('1') != -1;
		boolean full = option != null && option.indexOf('f') != -1;
		List<HashMap<Sequence, List<Integer>>> indexes = new ArrayList<HashMap<Sequence, List<Integer>>>();
		List<boolean[]> used = new ArrayList<boolean[]>();
		for (int i = 1; i < count; ++i) {
			HashMap<Sequence, List<Integer>> index = new HashMap<Sequence, List<Integer>>();
			for (int m = 1; m <= seqs[i].length(); ++m) {
				List<Integer> list = index.get(keys[i][m - 1]);
				if (list == null) {
					list = new ArrayList<Integer>();
					index.put(keys[i][m - 1], list);
				}
				list.add(m);
			}
			indexes.add(index);
			used.add(new boolean[seqs[i].length() + 1]);
		}

		Table result = new Table(new DataStruct(names));
		for (int a = 1; a <= seqs[0].length(); ++a) {
			List<Object[]> rows = new ArrayList<Object[]>();
			Object[] first = new Object[count];
			first[0] = seqs[0].getMem(a);
			rows.add(first);
			for (int i = 1; i < count && !rows.isEmpty(); ++i) {
				List<Integer> matches = indexes.get(i - 1).get(keys[0][a - 1]);
				List<Object[]> next = new ArrayList<Object[]>();
				for (Object[] row : rows) {
					if (matches == null) {
						if (left || full) {
							next.add(row);
						}
						continue;
					}
					for (int m : matches) {
						Object[] r = row.clone();
						r[i] = seqs[i].getMem(m);
						used.get(i - 1)[m] = true;
						next.add(r);
					}
				}
				rows = next;
			}
			for (Object[] row : rows) {
				result.newLast(row);
			}
		}
		if (full) {
			for (int i = 1; i < count; ++i) {
				boolean[] u = used.get(i - 1);
				for (int m = 1; m <= seqs[i].length(); ++m) {
					if (!u[m]) {
						Object[] row = new Object[count];
						row[i] = seqs[i].getMem(m);
						result.newLast(row);
					}
				}
			}
		}
		return result;
	}

	private static Sequence[] keyValues(Sequence seq, Expression[] exps, Context ctx) {
		int n = seq.length();
		Sequence[] values = new Sequence[n];
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			for (int m = 1; m <= n; ++m) {
				current.setCurrent(m);
				Object[] vals = new Object[exps.length];
				for (int k = 0; k < exps.length; ++k) {
					vals[k] = exps[k].calculate(ctx);
				}
				values[m - 1] = new Sequence(vals);
			}
		} finally {
			stack.pop();
		}
		return values;
	}
}
