// Stand-in for the missing calculation engine: a filter on columns of a composite table, evaluated block by
// block. The stand-in reads no composite tables; filters keep their columns only.
package com.quatafen.dw;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Node;

public abstract class IFilter extends Node implements Comparable<IFilter> {
	protected ColumnMetaData column; // the filtered column, null when the filter has several
	protected int priority; // filters of smaller priority are evaluated first
	public int colCount = 1; // number of columns the filter reads

	protected IFilter() {
	}

	protected IFilter(ColumnMetaData column, int priority) {
		this.column = column;
		this.priority = priority;
	}

	public ColumnMetaData getColumn() {
		return column;
	}

	public List<ColumnMetaData> getColumns() {
		List<ColumnMetaData> list = new ArrayList<ColumnMetaData>();
		if (column != null) list.add(column);
		return list;
	}

	public boolean isSameColumn(IFilter other) {
		return column != null && column == other.column;
	}

	public int compareTo(IFilter other) {
		return Integer.compare(priority, other.priority);
	}

	public void initExp() {
	}

	public void deepOptimize(Context ctx) {
	}

	/**
	 * Whether the current block's value range can hold matching values: negative when it cannot,
	 * 0 when it is not known (the stand-in always answers 0).
	 */
	public int isValueRangeMatch(Context ctx) {
		return 0;
	}

	protected static RQException unsupported() {
		return new RQException("composite table filters are not supported by the stand-in engine");
	}

	public Object calculate(Context ctx) {
		throw unsupported();
	}

	public IArray calculateAll(Context ctx) {
		throw unsupported();
	}

	/** The filter result combined (and) with the result of the filters before. */
	public IArray calculateAnd(Context ctx, IArray leftResult) {
		IArray result = calculateAll(ctx);
		BoolArray and = new BoolArray(result.size());
		for (int i = 1, n = result.size(); i <= n; ++i) and.pushBool(leftResult.isTrue(i) && result.isTrue(i));
		return and;
	}
}
