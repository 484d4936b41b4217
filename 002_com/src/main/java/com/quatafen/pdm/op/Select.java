/*
 * Filters a sequence by a condition, deferring to the general filter it extends unless the input
 * is a PureTable. For a PureTable there are three paths. The condition is evaluated row by row to
 * keep a contiguous run of true rows, or over all rows at once into a flag array, or split so that
 * kept rows are returned and rejected rows go to a pipe. An empty result is returned as null, and
 * finish only passes finish on to the pipe.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.IPipe;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;
import com.quatafen.util.Variant;

/**
 * 纯表的过滤运算
 */
public class Select extends com.quatafen.dm.op.Select {
	/**
	 * Set by the 'v' option; the result is then a new PureTable built from filtered columns rather
	 * than a Sequence of records.
	 */
	private boolean columnSelect; // 按列筛选，结果生成纯表
	
	public Select(Expression fltExp, String opt) {
		this(null, fltExp, opt, null);
	}

	public Select(Function function, Expression fltExp, String opt) {
		this(function, fltExp, opt, null);
	}
	
	public Select(Function function, Expression fltExp, String opt, IPipe pipe) {
		super(function, fltExp, opt, pipe);
		columnSelect = opt != null && opt.indexOf('v') != -1;
	}
	
	public Operation duplicate(Context ctx) {
		// The filter expression is duplicated for the new context, while function, options and
		// pipe are passed on unchanged.
		Expression dupExp = dupExpression(fltExp, ctx);
		return new Select(function, dupExp, opt, pipe);
	}
	
	public Sequence process(Sequence seq, Context ctx) {
		if (!(seq instanceof PureTable)) {
			return super.process(seq, ctx);
		}
		
		Sequence result;
		Expression exp = fltExp;
		PureTable table = (PureTable)seq;
		int len = table.length();
		
		// Continuous mode keeps only a run of true rows; isFound persists across calls, so a run
		// begun earlier continues from this input's first row.
		if (isContinuous) {
			result = new Sequence();
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(table);

			stack.push(current);
			try {
				if (isFound) { // 前面已经有结果
					for (int i = 1; i <= len; ++i) {
						current.setCurrent(i);
						Object obj = exp.calculate(ctx);
						if (Variant.isTrue(obj)) {
							result.add(current.getCurrent());
						} else {
							break;
						}
					}
				} else { // 前面没有结果
					// First skips rows until the condition holds, then takes the following rows
					// while it stays true; for example, flags F,T,T,F,T keep rows 2 and 3.
					int i; int q = 1;
					for (; q <= len; ++q) {
						current.setCurrent(q);
						Object obj = exp.calculate(ctx);
						if (Variant.isTrue(obj)) {
							isFound = true;
							result.add(current.getCurrent());
							break;
						}
					}

					for (i = q + 1; i <= len; ++i) {
						current.setCurrent(i);
						Object obj = exp.calculate(ctx);
						if (Variant.isTrue(obj)) {
							result.add(current.getCurrent());
						} else {
							break;
						}
					}
				}
			} finally {
				stack.pop();
			}
		} else if (pipe == null) {
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(table);

			stack.push(current);
			try {
				// One evaluation over all rows gives a flag per row, which drives both output
				// forms.
				IArray signArray = exp.calculateAll(ctx);
				if (columnSelect) {
					IArray[] colDatas = table.getColDatas();
					int fcount = colDatas.length;
					IArray[] resultDatas = new IArray[fcount];
					for (int f = 0; f < fcount; ++f) {
						resultDatas[f] = colDatas[f].select(signArray);
					}
					
					result = new PureTable(table.dataStruct(), resultDatas);
				} else {
					IArray mems = table.getMems();
					IArray resultArray = new ObjectArray(signArray.count());
					for (int i = 1; i <= len; ++i) {
						if (signArray.isTrue(i)) {
							resultArray.push(mems.get(i));
						}
					}
					
					result = new Sequence(resultArray);
				}
			} finally {
				stack.pop();
			}
		} else {
			// Each record's condition value is collected; true rows form the result, and the
			// negated flags select the remaining rows for the pipe.
			IArray match = table.calc(exp, ctx).getMems();
			
			// 查找保留的记录
			result = table.select(match);
			
			// 将其余记录推入管道
			match = match.not();
			Sequence other = table.select(match);
			if (other.length() != 0) {
				pipe.push(other, ctx);
			}
		}
		
		// null signals that this input yields no rows.
		if (result.length() == 0) {
			return null;
		} else {
			return result;
		}
	}
	
	public Sequence finish(Context ctx) {
		// Lets the pipe finish what it received; this operation has nothing of its own to emit.
		if (pipe != null) {
			pipe.finish(ctx);
		}
		
		return null;
	}
}
