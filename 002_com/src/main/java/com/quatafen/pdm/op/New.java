/*
 * Builds a new table whose fields are the given expressions evaluated over each incoming batch,
 * optionally after a row filter. process builds the result layout on the first call and reuses it
 * afterwards. PureTable batches are computed by the table itself. Other sequences are evaluated
 * column by column against a temporary table that exposes the source members and the columns
 * computed so far.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;

public class New extends Operation {
	private Expression[] newExps;
	private String[] names;
	private String opt;
	private DataStruct resultDs;
	private Select select; // 选出计算所需的行

	public New(Expression[] newExps, String[] names, String opt) {
		this(null, newExps, names, opt);
	}

	public New(Function function, Expression[] newExps, String[] names, String opt) {
		super(function);
		
		int colCount = newExps.length;
		// A null names array gives one empty slot per expression; process passes it to
		// getNewFieldNames before building the layout.
		if (names == null) {
			names = new String[colCount];
		}

		this.newExps = newExps;
		this.names = names;
		this.opt = opt;
	}

	/**
	 * The copy shares names and opt, gets its own expressions and builds its own layout on first
	 * use.
	 */
	public Operation duplicate(Context ctx) {
		Expression []dupExps = dupExpressions(newExps, ctx);
		return new New(function, dupExps, names, opt);
	}

	public void setSelect(Select select) {
		this.select = select;
	}

	public Sequence process(Sequence seq, Context ctx) {
		// resultDs marks that the layout is built, so later batches reuse the first batch's
		// layout.
		if (resultDs == null) {
			seq.getNewFieldNames(newExps, names, "new");
			resultDs = new DataStruct(names);
			DataStruct ds = seq.dataStruct();
			
			// 维持有序性
			if (ds != null && ds.getPrimary() != null) {
				String []keyNames = ds.getPrimary();
				int keyCount = keyNames.length;
				String []newKeyNames = new String[keyCount];
				
				int fcount = newExps.length;
				keyLoop:
				for (int i = 0; i < keyCount; ++i) {
					String keyName = keyNames[i];
					
					for (int f = 0; f < fcount; ++f) {
						String fname = newExps[f].getFieldName();
						if (keyName.equals(fname)) {
							newKeyNames[i] = names[f];
							continue keyLoop;
						}
					}
					
					newKeyNames = null;
					break;
				}
				
				if (newKeyNames != null) {
					resultDs.setPrimary(newKeyNames);
				}
			}
		}

		if (select != null) {
			if (seq instanceof PureTable) {
				// 结构化数据先进行过滤，可能过滤之后就全为false了
				PureTable table = (PureTable) seq;
				// The table applies the filter expression and the new expressions together instead
				// of taking the generic path below.
				return table.newTable(select.getFilterExpression(), resultDs, newExps, opt, ctx);
			} else {
				seq = select.process(seq, ctx);
				if (seq == null || seq.length() == 0) {
					return null;
				}
			}
		}

		if (seq instanceof PureTable) {
			return seq.newTable(resultDs, newExps, opt, ctx);
		}

		int fcount = resultDs.getFieldCount();
		IArray[] resultDatas = new IArray[fcount];
		PureTable result = new PureTable(resultDs, resultDatas);
		// Option 'o' is passed to reserve for every computed array.
		boolean refOrign = opt != null && opt.indexOf('o') != -1;

		// Column 0, named "~", holds the source members and column i+1 the i-th new field once
		// computed, so each expression can refer to fields computed before it.
		String[] tempFieldNames = new String[1 + fcount];
		tempFieldNames[0] = "~";
		System.arraycopy(resultDs.getFieldNames(), 0, tempFieldNames, 1, fcount);
		IArray[] tempArrays = new IArray [1 + fcount];
		tempArrays[0] = seq.getMems();
		PureTable tempTable = new PureTable(tempFieldNames, tempArrays);

		ComputeStack stack = ctx.getComputeStack();
		Current newCurrent = new Current(tempTable);
		stack.push(newCurrent);
		try {
			for (int i = 0; i < fcount; ++i) {
				IArray array = newExps[i].calculateAll(ctx);
				resultDatas[i] = array.reserve(refOrign);
				// The temporary table keeps the array as computed, while the result gets the
				// reserved one.
				tempArrays[1 + i] = array;
			}
		} finally {
			stack.pop();
		}

		return result;
	}
}
