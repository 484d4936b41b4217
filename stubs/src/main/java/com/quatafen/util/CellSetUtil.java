// Stand-in for the missing calculation engine: reading and writing script cell sets. The stand-in keeps
// every script as UTF-8 text, one row a line and the cells of a row separated by tabs; a cell's tip
// is kept on a line "#tip<tab>cell<tab>tip" after the rows. It writes no encrypted files.
package com.quatafen.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.RQException;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;

public class CellSetUtil {
	private static final String TIP_PREFIX = "#tip\t";

	public static PgmCellSet readPgmCellSet(InputStream in) throws IOException {
		return readPgmCellSet(in, null);
	}

	/** @param psw password of an encrypted file; the stand-in's files are never encrypted, so it is not used */
	public static PgmCellSet readPgmCellSet(InputStream in, String psw) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		String text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		return toPgmCellSet(text);
	}

	public static void writePgmCellSet(OutputStream os, PgmCellSet cs) throws IOException {
		os.write(toString(cs).getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	public static void writePgmCellSet(String fileName, PgmCellSet cs) throws IOException {
		OutputStream os = new FileOutputStream(fileName);
		try {
			writePgmCellSet(os, cs);
		} finally {
			os.close();
		}
	}

	/** Whether the script file is encrypted; the stand-in writes none. */
	public static boolean isEncrypted(String fileName) {
		return false;
	}

	/**
	 * A cell set of the text: one row a line, cells separated by tabs; lines
	 * "#tip<tab>cell<tab>tip" give the tips of cells and are no rows.
	 */
	public static PgmCellSet toPgmCellSet(String text) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ArrayList<String[]> tips = new ArrayList<String[]>();
		int colCount = 1;
		if (text != null && text.length() > 0) {
			String[] lines = text.split("\r\n|\n|\r", -1);
			int lineCount = lines.length;
			if (lineCount > 1 && lines[lineCount - 1].length() == 0) {
				lineCount--; // text ending with a line break
			}
			for (int i = 0; i < lineCount; i++) {
				if (lines[i].startsWith(TIP_PREFIX)) {
					String[] tip = lines[i].substring(TIP_PREFIX.length()).split("\t", 2);
					if (tip.length == 2) {
						tips.add(tip);
						continue;
					}
				}
				String[] cells = lines[i].split("\t", -1);
				rows.add(cells);
				colCount = Math.max(colCount, cells.length);
			}
		}
		int rowCount = Math.max(rows.size(), 1);
		PgmCellSet cs = new PgmCellSet(rowCount, colCount);
		for (int r = 0; r < rows.size(); r++) {
			String[] cells = rows.get(r);
			for (int c = 0; c < cells.length; c++) {
				if (cells[c].length() > 0) {
					cs.getPgmNormalCell(r + 1, c + 1).setExpString(cells[c]);
				}
			}
		}
		for (String[] tip : tips) {
			INormalCell cell = cs.getCell(tip[0].trim());
			if (cell == null) {
				throw new RQException("#tip: " + tip[0] + " is not a cell of the script");
			}
			((PgmNormalCell) cell).setTip(tip[1]);
		}
		return cs;
	}

	/** The text form of a cell set (see toPgmCellSet). */
	public static String toString(PgmCellSet cs) {
		StringBuilder sb = new StringBuilder();
		int rows = cs.getRowCount();
		int cols = cs.getColCount();
		for (int r = 1; r <= rows; r++) {
			if (r > 1) {
				sb.append('\n');
			}
			for (int c = 1; c <= cols; c++) {
				if (c > 1) {
					sb.append('\t');
				}
				PgmNormalCell cell = cs.getPgmNormalCell(r, c);
				String exp = cell == null ? null : cell.getExpString();
				if (exp != null) {
					sb.append(exp);
				}
			}
		}
		for (int r = 1; r <= rows; r++) {
			for (int c = 1; c <= cols; c++) {
				String tip = cs.getPgmNormalCell(r, c).getTip();
				if (tip != null && tip.length() > 0) {
					// a tip is kept on one line
					sb.append('\n').append(TIP_PREFIX).append(CellSet.getCellId(r, c)).append('\t');
					sb.append(tip.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' '));
				}
			}
		}
		return sb.toString();
	}

	/** Gives the cell set's parameters, in order, the values of the argument texts. */
	public static void putArgStringValue(PgmCellSet cs, String[] args) {
		if (args == null) {
			return;
		}
		ParamList pl = cs.getParamList();
		if (pl == null) {
			return;
		}
		int n = Math.min(pl.count(), args.length);
		for (int i = 0; i < n; i++) {
			Param p = pl.get(i);
			p.setValue(Variant.parse(args[i]));
		}
	}
}
