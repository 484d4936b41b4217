// Stand-in for the missing calculation engine: cursor helpers (sorting, merge join, cursor over a table).
package com.quatafen.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;

public class CursorUtil {
	/**
	 * Joins tables on equal key values: exps[t] computes the keys of table t. The result has one field
	 * per table (names), holding that table's record or null.
	 * @param type 0: inner join, 1: left join (the first table leads), 2: full join
	 */
	public static Table mergeJoin(Sequence[] tables, Expression[][] exps, String[] names, int type, Context ctx) {
		int tcount = tables.length;
		TreeMap<Object[], List<Object>[]> groups = new TreeMap<Object[], List<Object>[]>(new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return Variant.compareArrays(a, b, a.length);
			}
		});
		for (int t = 0; t < tcount; t++) {
			Sequence seq = tables[t];
			int kcount = exps[t].length;
			Sequence[] keys = new Sequence[kcount];
			for (int k = 0; k < kcount; k++) {
				keys[k] = seq.calc(exps[t][k], ctx);
			}
			for (int i = 1, len = seq.length(); i <= len; i++) {
				Object[] key = new Object[kcount];
				for (int k = 0; k < kcount; k++) {
					key[k] = keys[k].getMem(i);
				}
				List<Object>[] g = groups.get(key);
				if (g == null) {
					@SuppressWarnings("unchecked")
					List<Object>[] ng = new List[tcount];
					g = ng;
					groups.put(key, g);
				}
				if (g[t] == null) {
					g[t] = new ArrayList<Object>();
				}
				g[t].add(seq.getMem(i));
			}
		}
		Table result = new Table(names);
		for (List<Object>[] g : groups.values()) {
			if (type == 0) {
				boolean all = true;
				for (int t = 0; t < tcount; t++) {
					if (g[t] == null) {
						all = false;
						break;
					}
				}
				if (!all) {
					continue;
				}
			} else if (type == 1 && g[0] == null) {
				continue;
			}
			addCombinations(result, g, 0, new Object[tcount]);
		}
		return result;
	}

	private static void addCombinations(Table result, List<Object>[] g, int t, Object[] row) {
		if (t == g.length) {
			result.newLast(row.clone());
			return;
		}
		if (g[t] == null) {
			row[t] = null;
			addCombinations(result, g, t + 1, row);
		} else {
			for (Object r : g[t]) {
				row[t] = r;
				addCombinations(result, g, t + 1, row);
			}
		}
	}

	/** Sorts the cursor's rows by the expressions (all in memory in the stand-in). */
	public static ICursor sortx(ICursor cs, Expression[] exps, Context ctx, int capacity, String opt) {
		Sequence data = cs.fetch();
		if (data == null) {
			data = new Sequence();
		}
		int[] orders = new int[exps.length];
		java.util.Arrays.fill(orders, 1);
		Sequence sorted = data.sort(exps, orders, null, opt, ctx);
		return new MemoryCursor(sorted);
	}

	/** A cursor over the table's rows; the stand-in reads them in one path. */
	public static ICursor cursor(Sequence table, int pathCount, String opt, Context ctx) {
		ICursor cs = new MemoryCursor(table);
		if (ctx != null) {
			cs.resetContext(ctx);
		}
		return cs;
	}
}
