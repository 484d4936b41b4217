// Stand-in for the missing calculation engine: conversion of scripts written in Excel cells.
package com.quatafen.excel;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.util.CellSetUtil;

public class ExcelApi {
	/**
	 * Script text copied from Excel (rows on lines, cells separated by tabs) to a cell set.
	 * @param trim remove blank rows at the end
	 */
	public static PgmCellSet excelSplToCellSet(String spl, boolean trim) {
		String text = spl == null ? "" : spl;
		if (trim) {
			while (text.endsWith("\n") || text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
		}
		return CellSetUtil.toPgmCellSet(text);
	}
}
