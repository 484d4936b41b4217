/*
 * Implements j, which combines same-length column sequences into a PureTable. calculate evaluates
 * each expression once and builds one table. calculateAll evaluates each expression over the whole
 * current array and builds one table per row position. Column names come from the second part of
 * each parameter or else from the expression's field name.
 */
package com.quatafen.expression.fn;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

/**
 * j(f1,f2,...) 将同长度的多列合并成一个纯表
 *
 */
public class JTable extends Function {
	/**
	 * Only the parameters are optimized; the node itself is always kept, so j is recalculated on
	 * every evaluation.
	 */
	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		return this;
	}
	

	public Object calculate(Context ctx) {
		ParamInfo2 pi = ParamInfo2.parse(param, "j", true, false);
		
			Expression[] exps = pi.getExpressions1();
			String[] names = pi.getExpressionStrs2();
			
			int fcount = exps.length;
			IArray []arrays = new IArray[fcount];
			
			// Every column must match the length of the first; lengths 3 and 4 raise
			// paramCountNotMatch.
			int len = -1;
			for (int i = 0; i < fcount; ++i) {
				Object obj = exps[i].calculate(ctx);
				if (!(obj instanceof Sequence)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("j" + mm.getMessage("function.paramTypeError"));
				}
				
				Sequence seq = (Sequence)obj;
				if (i == 0) {
					len = seq.length();
				} else {
					if (seq.length() != len) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("j" + mm.getMessage("function.paramCountNotMatch"));
					}
				}
				
				arrays[i] = seq.getMems();
				if (names[i] == null) {
					names[i] = exps[i].getFieldName();
				}
			}
			
			return new PureTable(names, arrays);
	}

	public IArray calculateAll(Context ctx) {
		ParamInfo2 pi = ParamInfo2.parse(param, "j", true, false);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		
		int fcount = exps.length;
		IArray []valueArrays = new IArray[fcount];
		
		for (int f = 0; f < fcount; ++f) {
			valueArrays[f] = exps[f].calculateAll(ctx);
			if (names[f] == null) {
				names[f] = exps[f].getFieldName();
			}
		}
		// One DataStruct is shared by all tables produced for the rows.
		DataStruct ds = new DataStruct(names);
		// The row count is taken from the first column's value array; the other columns are read
		// at the same positions.
		int resultLen = valueArrays[0].size();
		IArray result = new ObjectArray(resultLen);
		for (int i = 1; i <= resultLen; ++i) {
			IArray[] arrays = new IArray[fcount];
			int len = -1;
			for (int f = 0; f < fcount; ++f) {
				Object obj = valueArrays[f].get(i);
				if (!(obj instanceof Sequence)) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("j" + mm.getMessage("function.paramTypeError"));
				}
				Sequence seq = (Sequence) obj;
				// Lengths are checked within each row only, so tables on different rows may have
				// different lengths.
				if (len == -1) {
					len = seq.length();
				} else {
					if (seq.length() != len) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("j" + mm.getMessage("function.paramCountNotMatch"));
					}
				}
				arrays[f] = seq.getMems();
			}
			PureTable table = new PureTable(ds, arrays);
			result.push(table);
		}
		
		return result;
	}
}
