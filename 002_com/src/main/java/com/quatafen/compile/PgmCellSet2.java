/*
 * A cell set in which newCell makes every cell a TimedCell. Each TimedCell's expression wraps the
 * real one and adds the milliseconds each calculate takes into the times table. copy builds such a
 * set from an ordinary cell set. initTimes must run before any time is kept, and getTimes reads
 * the totals.
 */
package com.quatafen.compile;

import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;

/**
 * 可统计各格计算用时（毫秒）的网格，供脚本分析程序使用。
 * 调用initTimes后开始统计，getTimes按[行][列]返回累计用时。
 */
public class PgmCellSet2 extends PgmCellSet {
	private long[][] times;

	public PgmCellSet2() {
	}

	public PgmCellSet2(int rowCount, int colCount) {
		super(rowCount, colCount);
	}

	/**
	 * 复制网格的格子、参数和上下文
	 * @param src 源网格
	 * @return PgmCellSet2
	 */
	public static PgmCellSet2 copy(PgmCellSet src) {
		int rowCount = src.getRowCount();
		int colCount = src.getColCount();
		PgmCellSet2 pcs = new PgmCellSet2(rowCount, colCount);
		pcs.setName(src.getName());
		pcs.setContext(src.getContext());
		pcs.setParamList(src.getParamList());
		// Rows and columns are 1-based; expression text, tips and constant values are copied.
		for (int r = 1; r <= rowCount; r++) {
			for (int c = 1; c <= colCount; c++) {
				PgmNormalCell srcCell = src.getPgmNormalCell(r, c);
				PgmNormalCell cell = pcs.getPgmNormalCell(r, c);
				cell.setExpString(srcCell.getExpString());
				cell.setTip(srcCell.getTip());
				if (srcCell.isConstCell()) {
					cell.setValue(srcCell.getValue());
				}
			}
		}
		for (int c = 1; c <= colCount; c++) {
			pcs.getColCell(c).setWidth(src.getColCell(c).getWidth());
		}
		return pcs;
	}

	public NormalCell newCell(int row, int col) {
		return new TimedCell(this, row, col);
	}

	/**
	 * 清空并开始统计用时
	 */
	public void initTimes() {
		// One extra row and column let times[r][c] be read with the 1-based cell position; calling
		// it again clears all totals.
		times = new long[getRowCount() + 1][getColCount() + 1];
	}

	/**
	 * @return 各格的累计用时，按[行][列]取，下标从1开始；未调用initTimes时为null
	 */
	public long[][] getTimes() {
		return times;
	}

	private void addTime(int row, int col, long time) {
		long[][] times = this.times;
		// Nothing is kept before initTimes, or for a cell outside the size the table had at that
		// call.
		if (times != null && row < times.length && col < times[row].length) {
			times[row][col] += time;
		}
	}

	/**
	 * 计算时记录用时的格子
	 */
	private static class TimedCell extends PgmNormalCell {
		private Expression base;
		private Expression timed;

		public TimedCell(PgmCellSet2 cs, int row, int col) {
			super(cs, row, col);
		}

		public Expression getExpression() {
			Expression exp = super.getExpression();
			if (exp == null) {
				return null;
			}
			// The wrapper is rebuilt only when the cell's expression object changes, so repeated
			// runs reuse it.
			if (exp != base) {
				base = exp;
				timed = new TimedExpression(exp, this);
			}
			return timed;
		}
	}

	private static class TimedExpression extends Expression {
		private TimedCell cell;

		public TimedExpression(Expression exp, TimedCell cell) {
			// The wrapper is built on the same home node, so it calculates what the wrapped
			// expression would.
			super(exp.getHome());
			this.cell = cell;
		}

		public Object calculate(Context ctx) {
			long start = System.currentTimeMillis();
			try {
				return super.calculate(ctx);
			} finally {
				// Measured in finally so a failing calculation is timed too; the clock counts
				// milliseconds, so a short calculation can add 0.
				long time = System.currentTimeMillis() - start;
				((PgmCellSet2)cell.getCellSet()).addTime(cell.getRow(), cell.getCol(), time);
			}
		}
	}
}
