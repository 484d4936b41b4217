// Stand-in for the missing calculation engine: a pseudo table over text files. The stand-in
// reads each file as text with a header row of field names, values separated by tabs (commas in
// .csv files); numbers and dates are recognised, an empty value is null. Columns with an
// expression are calculated from the record.
package com.quatafen.pseudo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import com.quatafen.common.RQException;
import com.quatafen.common.Types;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;

public class PseudoTable extends Pseudo {
	private PseudoDefination pd;
	private String option;
	private Table data; // the file contents, read on first use

	public PseudoTable(PseudoDefination pd, String option, Context ctx) {
		this.pd = pd;
		this.option = option;
		this.ctx = ctx;
	}

	/** A pseudo table from its definition record (see PseudoDefination). */
	public static PseudoTable create(Record rec, int parallelNum, String option, Context ctx) {
		return new PseudoTable(new PseudoDefination(rec), option, ctx);
	}

	public PseudoDefination getPd() {
		return pd;
	}

	public String getOption() {
		return option;
	}

	private List<String> fileNames() {
		List<String> names = new ArrayList<String>();
		Object file = pd.getFile();
		if (file instanceof Sequence) {
			Sequence s = (Sequence)file;
			for (int i = 1; i <= s.length(); ++i) names.add(String.valueOf(s.getMem(i)));
		} else if (file != null) {
			names.add(file.toString());
		}
		if (names.isEmpty()) throw new RQException("pseudo table " + pd.getName() + " has no file");
		return names;
	}

	private static Object parseValue(String s) {
		if (s.length() == 0) return null;
		try {
			if (s.matches("[-+]?\\d{1,18}")) {
				long v = Long.parseLong(s);
				return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object)(int)v : (Object)v;
			}
			if (s.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return Double.valueOf(s);
			if (s.matches("\\d{4}-\\d{2}-\\d{2}")) return java.sql.Date.valueOf(s);
			if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")) return java.sql.Timestamp.valueOf(s);
		} catch (IllegalArgumentException e) {
		}
		return s;
	}

	private static String[] split(String line, char sep) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i <= line.length(); ++i) {
			if (i == line.length() || line.charAt(i) == sep) {
				String v = line.substring(start, i).trim();
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
				list.add(v);
				start = i + 1;
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private Table readFile(String fileName) {
		FileObject fo = new FileObject(fileName, null, "s", ctx);
		char sep = fileName.toLowerCase().endsWith(".csv") ? ',' : '\t';
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(fo.getInputStream(), Env.getDefaultCharsetName()));
			String line = br.readLine();
			if (line == null) throw new RQException(fileName + " has no header row");
			if (line.startsWith("\uFEFF")) line = line.substring(1);
			Table table = new Table(split(line, sep));
			int fcount = table.getFieldCount();
			while ((line = br.readLine()) != null) {
				if (line.trim().length() == 0) continue;
				String[] vals = split(line, sep);
				Object[] row = new Object[fcount];
				for (int f = 0; f < fcount && f < vals.length; ++f) row[f] = parseValue(vals[f]);
				table.newLast(row);
			}
			return table;
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The records of all the files, with the calculated columns added. */
	private Table getData() {
		if (data != null) return data;
		Table table = null;
		for (String name : fileNames()) {
			Table t = readFile(name);
			if (table == null) {
				table = t;
			} else {
				if (!table.dataStruct().isCompatible(t.dataStruct())) {
					throw new RQException("the files of pseudo table " + pd.getName() + " have different fields");
				}
				table.addAll(t);
			}
		}
		List<PseudoColumn> cols = pd.getColumns();
		ArrayList<PseudoColumn> calcCols = new ArrayList<PseudoColumn>();
		if (cols != null) {
			for (PseudoColumn c : cols) {
				if (c.getExp() != null && c.getName() != null && table.dataStruct().getFieldIndex(c.getName()) < 0) {
					calcCols.add(c);
				}
			}
		}
		if (!calcCols.isEmpty()) {
			String[] old = table.dataStruct().getFieldNames();
			String[] names = new String[old.length + calcCols.size()];
			System.arraycopy(old, 0, names, 0, old.length);
			Expression[] exps = new Expression[calcCols.size()];
			Context c = ctx == null ? new Context() : ctx;
			for (int i = 0; i < exps.length; ++i) {
				names[old.length + i] = calcCols.get(i).getName();
				exps[i] = new Expression(c, calcCols.get(i).getExp());
			}
			Table result = new Table(names, table.length());
			ComputeStack stack = c.getComputeStack();
			Current current = new Current(table);
			stack.push(current);
			try {
				for (int r = 1, n = table.length(); r <= n; ++r) {
					current.setCurrent(r);
					Object[] vals = new Object[names.length];
					System.arraycopy(table.getRecord(r).getFieldValues(), 0, vals, 0, old.length);
					for (int i = 0; i < exps.length; ++i) vals[old.length + i] = exps[i].calculate(c);
					result.newLast(vals);
				}
			} finally {
				stack.pop();
			}
			table = result;
		}
		String[] keys = pd.getKeyNames();
		if (keys != null) table.setPrimary(keys);
		data = table;
		return data;
	}

	public String[] getFieldNames() {
		return getData().dataStruct().getFieldNames();
	}

	public String[] getPrimaryKey() {
		return pd.getKeyNames();
	}

	/** Types (com.quatafen.common.Types) of the fields, by the first non-null value of each. */
	public byte[] getFieldTypes() {
		Table t = getData();
		int fcount = t.getFieldCount();
		byte[] types = new byte[fcount];
		for (int f = 0; f < fcount; ++f) {
			Object v = null;
			for (int r = 1; v == null && r <= t.length(); ++r) v = t.getRecord(r).getNormalFieldValue(f);
			if (v instanceof Integer) types[f] = Types.DT_INT;
			else if (v instanceof Long) types[f] = Types.DT_LONG;
			else if (v instanceof Double) types[f] = Types.DT_DOUBLE;
			else if (v instanceof java.sql.Timestamp) types[f] = Types.DT_DATETIME;
			else if (v instanceof java.util.Date) types[f] = Types.DT_DATE;
			else if (v instanceof String) types[f] = Types.DT_STRING;
			else types[f] = Types.DT_DEFAULT;
		}
		return types;
	}

	public String[] getSortedColNames() {
		return null;
	}

	public ICursor cursor(Expression[] exps, String[] fields) {
		Table t = getData();
		if (fields != null) {
			int[] index = new int[fields.length];
			for (int i = 0; i < fields.length; ++i) {
				index[i] = t.dataStruct().getFieldIndex(fields[i]);
				if (index[i] < 0) throw new RQException(fields[i] + ": no such field in pseudo table " + pd.getName());
			}
			Table sub = new Table(new DataStruct(fields), t.length());
			for (int r = 1, n = t.length(); r <= n; ++r) {
				Object[] vals = new Object[fields.length];
				for (int i = 0; i < fields.length; ++i) vals[i] = t.getRecord(r).getNormalFieldValue(index[i]);
				sub.newLast(vals);
			}
			t = sub;
		}
		return addOperations(new MemoryCursor(t));
	}
}
