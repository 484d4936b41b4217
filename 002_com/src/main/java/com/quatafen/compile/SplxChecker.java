/*
 * Analyses a cell script loaded through CellSetUtil2. It first warns about cells whose values may
 * never be referenced, then executes the script and prints the slowest cells. searchVar collects
 * cells whose top expression is a plain value, and searchVar2 collects cells referenced by other
 * cells or by return and if statement text. checkUnused reports the first set minus the second.
 * Because statistic executes the script, check runs it only after the static scan.
 */
package com.quatafen.compile;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Node;
import com.quatafen.expression.fn.Func;
import com.quatafen.expression.fn.Output;
import com.quatafen.expression.mfn.sequence.Insert;
import com.quatafen.expression.mfn.sequence.Run;
import com.quatafen.expression.operator.AddAssign;
import com.quatafen.expression.operator.Assign;
import com.quatafen.expression.operator.DivideAssign;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.expression.operator.ISectAssign;
import com.quatafen.expression.operator.IntDivideAssign;
import com.quatafen.expression.operator.ModAssign;
import com.quatafen.expression.operator.MultiplyAssign;
import com.quatafen.expression.operator.SubtractAssign;
import com.quatafen.expression.operator.UnionAssign;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 脚本分析程序
 * 
 *
 */
public class SplxChecker {
	/**
	 * True marks a cell whose top node is an assignment, function call, output or .run/.insert
	 * call; such cells are left out of the unused-cell candidates.
	 */
	private static boolean filterNode(Node node) {
		if (node instanceof Assign) { // X=
			return true;
		} else if (node instanceof AddAssign) { // X+=
			return true;
		} else if (node instanceof SubtractAssign) { // X-=
			return true;
		} else if (node instanceof DivideAssign) { // X/=
			return true;
		} else if (node instanceof IntDivideAssign) { // X\=
			return true;
		} else if (node instanceof MultiplyAssign) { // X*=
			return true;
		} else if (node instanceof ModAssign) { // X%=
			return true;
		} else if (node instanceof ISectAssign) { // X&=
			return true;
		} else if (node instanceof UnionAssign) { // X|=
			return true;
		} else if (node instanceof Func) { // 函数
			return true;
		} else if (node instanceof Output) { // 输出
			return true;
		} else if (node instanceof DotOperator) {
			// A dot expression counts only when its right side is Run or Insert, so any other
			// member call still counts as a value cell.
			Node right = node.getRight();
			if (right == null) {
				return false;
			} else {
				if (right instanceof Run) { // run
					return true;
				}
				if (right instanceof Insert) { // insert
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Scans row by row and adds each value-producing cell once, named by col2varName so the names
	 * match those built by cell2Name.
	 */
	private static void searchVar(PgmCellSet2 cellSet, List<String> vars) {
		if (cellSet == null || vars == null)
			return;
		int col = cellSet.getColCount();
		int row = cellSet.getRowCount();
		for (int r = 1; r <= row; r++) {
			for (int c = 1; c <= col; c++) {
				String name = MethodMaker.col2varName(c, r);
				PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
				// 跳过类型位含4或8的格子
				if ((cell.getType() & 4) != 0)
					continue;
				if ((cell.getType() & 8) != 0)
					continue;
				// Cells that have no parsed expression or no text cannot be candidates and are
				// skipped.
				Expression exp = cell.getExpression();
				String expStr = cell.getExpString();
				if (exp == null || expStr == null)
					continue;

				Node node = exp.getHome();
				if (!filterNode(node)) {
					if (!vars.contains(name))
						vars.add(name);
				}
			}
		}
	}

	/**
	 * Builds the same name form as searchVar, so the two lists can be compared as plain strings.
	 */
	private static String cell2Name(INormalCell cel) {
		int c = cel.getCol();
		int r = cel.getRow();
		return MethodMaker.col2varName(c, r);
	}

	/**
	 * Parses the statement text on its own and keeps only the used names that resolve to a cell;
	 * fields and parameters that are not cells are dropped.
	 */
	private static void searchVar2_(PgmCellSet2 cellSet, List<String> vars, String s) {
		Expression sexp = new Expression(s);
		List<String> vlist = new ArrayList<String>();
		sexp.getUsedFields(new Context(), vlist);

		for (String str : vlist) {
			INormalCell cel = cellSet.getCell(str);
			if (cel == null)
				continue;
			String v = cell2Name(cel);
			if (!vars.contains(v))
				vars.add(v);
		}
	}

	/**
	 * The return and if prefixes are tested before the null-expression skip, because such cells
	 * carry text but no parsed expression and would otherwise contribute nothing. Every other cell
	 * contributes the cells its expression uses.
	 */
	private static void searchVar2(PgmCellSet2 cellSet, List<String> vars) {
		if (cellSet == null || vars == null)
			return;
		int col = cellSet.getColCount();
		int row = cellSet.getRowCount();
		for (int r = 1; r <= row; r++) {
			for (int c = 1; c <= col; c++) {
				PgmNormalCell cell = cellSet.getPgmNormalCell(r, c);
				Expression exp = cell.getExpression();
				String expStr = cell.getExpString();
				if (exp == null && (expStr != null && expStr.startsWith("return "))) {
					String s = expStr.substring("return ".length());
					searchVar2_(cellSet, vars, s);
				} else if (exp == null && (expStr != null && expStr.startsWith("if "))) {
					String s = expStr.substring("if ".length());
					searchVar2_(cellSet, vars, s);
				} else if (exp == null || expStr == null)
					continue;
				else {
					List<INormalCell> list = new ArrayList<INormalCell>();
					exp.getUsedCells(list);
					for (INormalCell cel : list) {
						String var = cell2Name(cel);
						if (!vars.contains(var))
							vars.add(var);
					}
				}
			}
		}
	}

	private static void checkUnused(PgmCellSet2 cellSet) {
		List<String> vars = new ArrayList<String>();
		List<String> vars2 = new ArrayList<String>();
		searchVar(cellSet, vars);
		searchVar2(cellSet, vars2);

		// 循环var，对比var2
		for (String var : vars) {
			if (vars2.contains(var))
				continue;
			// The result is only a heuristic, because references that appear neither in cell
			// expressions nor in return or if text are not seen.
			System.out.println("Warning: The cell [" + var + "] maybe never used.");
		}
	}

	/**
	 * Formats a ratio as a percentage; for example, 0.1234 with two fraction digits prints as
	 * 12.34% in the default locale's notation.
	 */
	private static String getPercentFormat(double d, int IntegerDigits, int FractionDigits) {
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMaximumIntegerDigits(IntegerDigits);
		nf.setMinimumFractionDigits(FractionDigits);
		return nf.format(d);
	}

	/**
	 * initTimes must run before execute so the per-cell times are recorded; the times array is
	 * indexed [row][col] from 1.
	 */
	private static void statistic(PgmCellSet2 cellSet) {
		cellSet.initTimes();
		cellSet.execute();

		long[][] times = cellSet.getTimes();
		int colSize = cellSet.getColCount();
		int rowSize = cellSet.getRowCount();

		long total = 0;

		String[] fields = new String[] { "name", "value", "ratio" };
		DataStruct ds = new DataStruct(fields);
		Table table = new Table(ds);

		for (int col = 1; col <= colSize; col++) {
			for (int row = 1; row <= rowSize; row++) {
				long value = times[row][col];
				total += value;
			}
		}

		// Each cell becomes one record holding its name, its time and its share of the total. If
		// the total is 0 the ratio is NaN, which fails the greater-than-0.1 test, so no cell is
		// printed.
		for (int col = 1; col <= colSize; col++) {
			for (int row = 1; row <= rowSize; row++) {
				long value = times[row][col];
				BaseRecord rec = table.newLast();
				rec.setNormalFieldValue(0, MethodMaker.col2varName(col, row));
				rec.setNormalFieldValue(1, value);
				rec.setNormalFieldValue(2, ((double) value) / total);
			}
		}

		// 排序
		Expression exp = new Expression("value");
		table.sort(exp, null, "zo", new Context());

		// Only the first eight records after sorting are examined, and only those above 10% are
		// printed. For example, 150 ms out of a 1000 ms total prints "[name] 150 ms 15.00%".
		int len = table.length() > 8 ? 8 : table.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord rec = table.getRecord(i);
			double r = (Double) rec.getNormalFieldValue(2);
			if (r > 0.1) {
				String name = (String) rec.getNormalFieldValue(0);
				long t = (Long) rec.getNormalFieldValue(1);
				System.out.println("[" + name + "] " + t + " ms " + getPercentFormat(r, 2, 2));
			}
		}

		System.out.println("Total time is " + total + " ms");
	}

	/**
	 * 检测脚本合法性
	 * 
	 * @param file 脚本文件
	 */
	public static void check(String file) {
		try {
			PgmCellSet2 cellSet = CellSetUtil2.readCellSet(file);
			// 查找未使用的格子
			checkUnused(cellSet);
			// 统计时间
			statistic(cellSet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
