// Stand-in for the missing calculation engine: conversion of scripts written in Excel cells.
package com.quatafen.excel;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.util.CellSetUtil;

public class ExcelApi {
	/**
	 * Script text of an Excel formula (rows on lines, cells separated by tabs) to a cell set; a
	 * text written as an Excel string (in double quotes, a quote in it doubled) is taken out of
	 * its quotes first.
	 * @param trim remove blank rows at the end
	 */
	public static PgmCellSet excelSplToCellSet(String spl, boolean trim) {
		String text = spl == null ? "" : spl;
		String quoted = text.trim();
		if (quoted.length() >= 2 && quoted.startsWith("\"") && quoted.endsWith("\"")) {
			text = quoted.substring(1, quoted.length() - 1).replace("\"\"", "\"");
		}
		if (trim) {
			while (text.endsWith("\n") || text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
		}
		return CellSetUtil.toPgmCellSet(text);
	}
}
