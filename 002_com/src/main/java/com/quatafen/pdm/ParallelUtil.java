/*
 * Runs calc, derive, newTable and select over a pure table on several threads. Each entry point
 * strips the m option and asks getSegments for row ranges. It falls back to the table's own method
 * when there are fewer than two ranges or when other options remain that the split does not allow.
 * Otherwise each range becomes a subset with its own expression copies and its own Context, is
 * submitted to the shared ThreadPool, and the job results are joined in range order, so rows keep
 * their order.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.thread.MultithreadUtil;
import com.quatafen.thread.ThreadPool;

/**
 * 纯序表的多线程计算（@m选项）：把纯序表按行分成若干段，
 * 每段用一个任务计算，再按段的顺序合并结果
 *
 */
public final class ParallelUtil {
	private ParallelUtil() {
	}

	/**
	 * 去掉m选项
	 */
	private static String removeM(String opt) {
		if (opt == null) {
			return null;
		}
		// Every 'm' is removed, not only the first; e.g. "mv" gives "v", and "m" alone gives null,
		// so callers see no options.
		String s = opt.replace("m", "");
		return s.length() == 0 ? null : s;
	}

	/**
	 * 选项中除了allowed中的字母还有别的选项时不分段计算
	 */
	private static boolean onlyOptions(String opt, String allowed) {
		// No options counts as allowed. With allowed "" any leftover letter forces the
		// single-threaded path; select allows only v and i.
		if (opt == null) {
			return true;
		}
		for (int i = 0, len = opt.length(); i < len; ++i) {
			if (allowed.indexOf(opt.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 计算分段，返回各段的起始位置和结束位置（包含），段数不超过1时返回null
	 */
	private static int[][] getSegments(PureTable table) {
		int len = table.length();
		int threads = Runtime.getRuntime().availableProcessors();
		// There is at most one segment per processor, and the divisor sets how many rows a segment
		// needs; fewer than two segments means no split, so null is returned.
		int count = Math.min(threads, len / MultithreadUtil.SINGLE_PROSS_COUNT);
		if (count < 2) {
			return null;
		}

		int[][] segs = new int[count][2];
		int avg = len / count;
		int start = 1;
		for (int i = 0; i < count; ++i) {
			// Each segment takes avg rows and the last takes the remainder; e.g. len 10 and count
			// 3 give [1,3], [4,6], [7,10].
			int end = (i == count - 1) ? len : start + avg - 1;
			segs[i][0] = start;
			segs[i][1] = end;
			start = end + 1;
		}
		return segs;
	}

	/**
	 * 按段的顺序连接纯序表
	 */
	private static PureTable concat(PureTable[] tables, DataStruct ds) {
		int total = 0;
		for (PureTable t : tables) {
			total += t.length();
		}

		int fcount = ds.getFieldCount();
		IArray[] arrays = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			// The column array is made from the first non-empty table's column, so its type
			// follows that column; empty tables are skipped, and if all are empty the column stays
			// null.
			IArray array = null;
			for (PureTable t : tables) {
				if (t.length() == 0) {
					continue;
				}
				IArray col = t.getColDatas()[f];
				if (array == null) {
					array = col.newInstance(total);
				}
				array.addAll(col);
			}
			arrays[f] = array;
		}

		// With no rows the null columns are never used, and an empty table with only the data
		// structure is returned.
		if (total == 0) {
			return new PureTable(ds);
		}
		return new PureTable(ds, arrays);
	}

	/**
	 * 按段的顺序连接结果：都是纯序表时结果为纯序表，否则为序列
	 */
	private static Sequence concat(Sequence[] results) {
		// A single result that is not a pure table turns the whole result into a plain sequence,
		// filled by addAll in segment order.
		boolean isPure = true;
		int total = 0;
		for (Sequence seq : results) {
			total += seq.length();
			if (!(seq instanceof PureTable)) {
				isPure = false;
			}
		}

		if (isPure) {
			PureTable[] tables = new PureTable[results.length];
			System.arraycopy(results, 0, tables, 0, results.length);
			// The first table's data structure is used for the joined table.
			return concat(tables, tables[0].dataStruct());
		}

		Sequence result = new Sequence(total);
		for (Sequence seq : results) {
			result.addAll(seq);
		}
		return result;
	}

	/**
	 * 多线程计算表达式
	 */
	public static Sequence calc(PureTable table, Expression exp, Context ctx) {
		int[][] segs = getSegments(table);
		if (segs == null) {
			// With too few rows the expression is computed directly on the whole table, with no
			// option.
			return table.calc(exp, null, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		ArrayCalcJob[] jobs = new ArrayCalcJob[segs.length];
		for (int i = 0; i < segs.length; ++i) {
			PureTable sub = table.getSubset(segs[i][0], segs[i][1]);
			// Each job gets its own expression from newExpression and its own Context, so
			// concurrent jobs share neither.
			jobs[i] = new ArrayCalcJob(sub, exp.newExpression(ctx), new Context(ctx));
			pool.submit(jobs[i]);
		}

		// The result array takes its type from the first segment's result and is sized for the
		// whole table; later segments are appended in order.
		IArray result = null;
		for (ArrayCalcJob job : jobs) {
			IArray array = job.getResult();
			if (result == null) {
				result = array.newInstance(table.length());
			}
			result.addAll(array);
		}
		return new Sequence(result);
	}

	/**
	 * 多线程派生新字段
	 */
	public static Table derive(PureTable table, DataStruct newDs, Expression[] exps, String opt, Context ctx) {
		String option = removeM(opt);
		int[][] segs = getSegments(table);
		// Derive is split only when no option other than m was given.
		if (segs == null || !onlyOptions(option, "")) {
			return table.derive(newDs, exps, option, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		DeriveJob[] jobs = new DeriveJob[segs.length];
		for (int i = 0; i < segs.length; ++i) {
			PureTable sub = table.getSubset(segs[i][0], segs[i][1]);
			jobs[i] = new DeriveJob(sub, newDs, newExpressions(exps, ctx), option, new Context(ctx));
			pool.submit(jobs[i]);
		}

		Table[] results = new Table[jobs.length];
		for (int i = 0; i < jobs.length; ++i) {
			results[i] = jobs[i].getResult();
		}

		Sequence result = concat(results);
		// A pure result is already a table; otherwise the rows are copied into a new Table that
		// uses the first segment's data structure.
		if (result instanceof Table) {
			return (Table)result;
		}
		Table table2 = new Table(results[0].dataStruct(), result.length());
		table2.addAll(result);
		return table2;
	}

	/**
	 * 多线程产生新纯序表
	 */
	public static PureTable newTable(PureTable table, DataStruct ds, Expression[] exps, String opt, Context ctx) {
		String option = removeM(opt);
		int[][] segs = getSegments(table);
		if (segs == null || !onlyOptions(option, "")) {
			return table.newTable(ds, exps, option, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		NewTableJob[] jobs = new NewTableJob[segs.length];
		for (int i = 0; i < segs.length; ++i) {
			PureTable sub = table.getSubset(segs[i][0], segs[i][1]);
			jobs[i] = new NewTableJob(sub, ds, newExpressions(exps, ctx), option, new Context(ctx));
			pool.submit(jobs[i]);
		}

		PureTable[] results = new PureTable[jobs.length];
		for (int i = 0; i < jobs.length; ++i) {
			results[i] = jobs[i].getResult();
		}
		// Segment tables are joined with the ds passed in, so even a result with no rows keeps
		// that structure.
		return concat(results, ds);
	}

	/**
	 * 多线程过滤
	 */
	public static Object select(PureTable table, Expression exp, String opt, Context ctx) {
		String option = removeM(opt);
		int[][] segs = getSegments(table);
		// Only the v and i options may come with a split select.
		if (segs == null || !onlyOptions(option, "vi")) {
			return table.select(exp, option, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		SelectJob[] jobs = new SelectJob[segs.length];
		for (int i = 0; i < segs.length; ++i) {
			PureTable sub = table.getSubset(segs[i][0], segs[i][1]);
			jobs[i] = new SelectJob(sub, exp.newExpression(ctx), option, new Context(ctx));
			pool.submit(jobs[i]);
		}
		// The result is a pure table when every segment gave one, and a plain sequence otherwise.
		return concat(getResults(jobs));
	}

	/**
	 * 多线程按字段值过滤
	 */
	public static Object select(PureTable table, Expression[] fltExps, Object[] vals, String opt, Context ctx) {
		String option = removeM(opt);
		int[][] segs = getSegments(table);
		if (segs == null || !onlyOptions(option, "vi")) {
			return table.select(fltExps, vals, option, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		SelectJob[] jobs = new SelectJob[segs.length];
		for (int i = 0; i < segs.length; ++i) {
			PureTable sub = table.getSubset(segs[i][0], segs[i][1]);
			jobs[i] = new SelectJob(sub, newExpressions(fltExps, ctx), vals, option, new Context(ctx));
			pool.submit(jobs[i]);
		}
		return concat(getResults(jobs));
	}

	/**
	 * Results are gathered in job order, which is segment order.
	 */
	private static Sequence[] getResults(SelectJob[] jobs) {
		Sequence[] results = new Sequence[jobs.length];
		for (int i = 0; i < jobs.length; ++i) {
			results[i] = jobs[i].getResult();
		}
		return results;
	}

	private static Expression[] newExpressions(Expression[] exps, Context ctx) {
		if (exps == null) {
			return null;
		}
		Expression[] result = new Expression[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			// Null entries stay null, so each position still lines up with the input array.
			result[i] = exps[i] == null ? null : exps[i].newExpression(ctx);
		}
		return result;
	}
}
