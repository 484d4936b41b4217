// Stand-in for the missing calculation engine: f.import(), the content of a text file as a table sequence.
package com.quatafen.expression.mfn.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.IParam;
import com.quatafen.util.Variant;

/**
 * f.import@tcsqknmo(field:type:fmt,...;k:n,s): the rows of the text file, split at s (tab by
 * default, ',' with @c); @t the first row holds the field names, else they are _1, _2 ...;
 * the fields pick (and type) columns; k:n the k-th of n equal segments of the rows; @s keeps
 * the values as strings, @q removes quotes, @k keeps blanks around values, @n skips rows with
 * another number of columns, @m reads like a plain read, @o gives the values of a single
 * column as a sequence.
 */
public class Import extends FileFunction {
	public Object calculate(Context ctx) {
		String opt = option == null ? "" : option;
		for (int i = 0; i < opt.length(); ++i) {
			if ("tcsqknmo".indexOf(opt.charAt(i)) < 0) {
				throw unsupported();
			}
		}
		IParam fieldParam = param;
		IParam restParam = null;
		if (param != null && param.getType() == IParam.Semicolon) {
			fieldParam = param.getSub(0);
			restParam = param.getSubSize() > 1 ? param.getSub(1) : null;
		}

		char sep = opt.indexOf('c') >= 0 ? ',' : '\t';
		int segK = 1, segN = 1;
		if (restParam != null) {
			IParam segParam = restParam;
			IParam sepParam = null;
			if (restParam.getType() == IParam.Comma) {
				segParam = restParam.getSub(0);
				sepParam = restParam.getSubSize() > 1 ? restParam.getSub(1) : null;
			}
			if (segParam != null) {
				if (segParam.getType() == IParam.Colon) {
					segK = toInt(segParam.getSub(0), ctx, 1);
					segN = toInt(segParam.getSub(1), ctx, 1);
				} else {
					throw new RQException("import: k:n is expected");
				}
			}
			if (sepParam != null) {
				Object s = sepParam.getLeafExpression().calculate(ctx);
				if (!(s instanceof String) || ((String) s).length() != 1) {
					throw new RQException("import: the separator must be one character");
				}
				sep = ((String) s).charAt(0);
			}
		}

		List<String[]> lines = readLines(opt, sep);
		String[] header;
		int first = 0;
		if (opt.indexOf('t') >= 0) {
			if (lines.isEmpty()) {
				return null;
			}
			header = lines.get(0);
			first = 1;
		} else {
			int cols = lines.isEmpty() ? 0 : lines.get(0).length;
			header = new String[cols];
			for (int i = 0; i < cols; ++i) {
				header[i] = "_" + (i + 1);
			}
		}

		// the picked columns: name, index in the file, type and format
		String[] names = header;
		int[] index = new int[header.length];
		String[] types = new String[header.length];
		String[] formats = new String[header.length];
		for (int i = 0; i < index.length; ++i) {
			index[i] = i;
		}
		if (fieldParam != null) {
			ArrayList<IParam> items = new ArrayList<IParam>();
			if (fieldParam.getType() == IParam.Comma) {
				for (int i = 0; i < fieldParam.getSubSize(); ++i) {
					items.add(fieldParam.getSub(i));
				}
			} else {
				items.add(fieldParam);
			}
			int n = items.size();
			names = new String[n];
			index = new int[n];
			types = new String[n];
			formats = new String[n];
			for (int i = 0; i < n; ++i) {
				IParam item = items.get(i);
				if (item == null) {
					throw new RQException("import: a field is missing");
				}
				IParam nameParam = item;
				if (item.getType() == IParam.Colon) {
					nameParam = item.getSub(0);
					IParam t = item.getSubSize() > 1 ? item.getSub(1) : null;
					IParam f = item.getSubSize() > 2 ? item.getSub(2) : null;
					types[i] = t == null ? null : t.getLeafExpression().getIdentifierName();
					formats[i] = f == null ? null : (String) f.getLeafExpression().calculate(ctx);
				}
				String name = nameParam.getLeafExpression().getIdentifierName();
				names[i] = name;
				index[i] = -1;
				for (int c = 0; c < header.length; ++c) {
					if (header[c].equals(name)) {
						index[i] = c;
						break;
					}
				}
				if (index[i] < 0) {
					if (opt.indexOf('t') >= 0) {
						throw new RQException("import: field " + name + " is not in " + file.getFileName());
					}
					index[i] = i;
				}
			}
		}

		int rows = lines.size() - first;
		int start = first + (int) ((long) rows * (segK - 1) / segN);
		int end = first + (int) ((long) rows * segK / segN);
		Table table = new Table(names);
		for (int r = start; r < end; ++r) {
			String[] vals = lines.get(r);
			if (opt.indexOf('n') >= 0 && vals.length != header.length) {
				continue;
			}
			Object[] row = new Object[names.length];
			for (int f = 0; f < names.length; ++f) {
				int c = index[f];
				if (c < vals.length) {
					row[f] = toValue(vals[c], types[f], formats[f], opt.indexOf('s') >= 0);
				}
			}
			table.newLast(row);
		}
		if (opt.indexOf('o') >= 0 && names.length == 1) {
			Sequence seq = new Sequence();
			for (int i = 1; i <= table.length(); ++i) {
				seq.add(table.getFieldValue2(i, 0));
			}
			return seq;
		}
		return table;
	}

	private static int toInt(IParam p, Context ctx, int def) {
		if (p == null) {
			return def;
		}
		Object o = p.getLeafExpression().calculate(ctx);
		if (!(o instanceof Number)) {
			throw new RQException("import: k:n must be integers");
		}
		int v = ((Number) o).intValue();
		if (v < 1) {
			throw new RQException("import: k:n must be positive");
		}
		return v;
	}

	private List<String[]> readLines(String opt, char sep) {
		String charset = file.getCharset();
		if (charset == null) {
			charset = Env.getDefaultCharsetName();
		}
		ArrayList<String[]> lines = new ArrayList<String[]>();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(file.getInputStream(), charset));
			String line;
			boolean firstLine = true;
			while ((line = br.readLine()) != null) {
				if (firstLine && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				firstLine = false;
				if (line.trim().length() == 0) {
					continue;
				}
				lines.add(split(line, sep, opt.indexOf('q') >= 0, opt.indexOf('k') >= 0));
			}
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
		return lines;
	}

	private static String[] split(String line, char sep, boolean removeQuote, boolean keepBlank) {
		ArrayList<String> list = new ArrayList<String>();
		int start = 0;
		boolean inQuote = false;
		for (int i = 0; i <= line.length(); ++i) {
			if (i < line.length() && line.charAt(i) == '"') {
				inQuote = !inQuote;
			} else if (i == line.length() || (line.charAt(i) == sep && !inQuote)) {
				String v = line.substring(start, i);
				if (!keepBlank) {
					v = v.trim();
				}
				if (removeQuote && v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
				}
				list.add(v);
				start = i + 1;
			}
		}
		return list.toArray(new String[list.size()]);
	}

	private static Object toValue(String s, String type, String format, boolean asString) {
		if (s.length() == 0) {
			return null;
		}
		if (type == null || type.length() == 0) {
			return asString ? s : Variant.parseDirect(s);
		}
		try {
			if (type.equals("string")) {
				return s;
			} else if (type.equals("int")) {
				return Integer.valueOf(s.trim());
			} else if (type.equals("long")) {
				return Long.valueOf(s.trim());
			} else if (type.equals("float")) {
				return Double.valueOf(s.trim());
			} else if (type.equals("decimal")) {
				return new BigDecimal(s.trim());
			} else if (type.equals("boolean")) {
				return Boolean.valueOf(s.trim());
			} else if (type.equals("date") || type.equals("time") || type.equals("datetime")) {
				if (format == null || format.length() == 0) {
					return Variant.parseDirect(s);
				}
				java.util.Date d = new SimpleDateFormat(format).parse(s.trim());
				if (type.equals("date")) {
					return new java.sql.Date(d.getTime());
				} else if (type.equals("time")) {
					return new java.sql.Time(d.getTime());
				}
				return new java.sql.Timestamp(d.getTime());
			}
		} catch (Exception e) {
			return s;
		}
		throw new RQException("import: type " + type + " is not supported by the stand-in engine");
	}
}
