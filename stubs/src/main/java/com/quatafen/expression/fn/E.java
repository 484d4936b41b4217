// Stand-in for the missing calculation engine: E(x), a text of lines of tab-separated values
// turned into a sequence of rows, and a sequence of rows turned into such a text.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class E extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (obj == null) {
			return null;
		} else if (obj instanceof String) {
			return transposeString((String) obj, true, true);
		} else if (obj instanceof Sequence) {
			StringBuilder sb = new StringBuilder();
			Sequence rows = (Sequence) obj;
			for (int r = 1, n = rows.length(); r <= n; ++r) {
				if (r > 1) {
					sb.append('\n');
				}
				Object row = rows.get(r);
				if (row instanceof Sequence) {
					Sequence seq = (Sequence) row;
					for (int c = 1, m = seq.length(); c <= m; ++c) {
						if (c > 1) {
							sb.append('\t');
						}
						Object v = seq.get(c);
						sb.append(v == null ? "" : Variant.toString(v));
					}
				} else if (row != null) {
					sb.append(Variant.toString(row));
				}
			}
			return sb.toString();
		}
		throw new RQException(name() + ": a string or a sequence is expected");
	}

	/**
	 * Splits the text into lines and the lines at tabs: a sequence of rows, each a sequence of
	 * values (asRows false and one column: a sequence of the values). parse: the values are
	 * parsed into numbers, dates ..., otherwise they stay strings.
	 */
	public static Object transposeString(String text, boolean asRows, boolean parse) {
		if (text == null) {
			return null;
		}
		String[] lines = text.split("\r?\n", -1);
		int count = lines.length;
		if (count > 0 && lines[count - 1].length() == 0) {
			count--;
		}
		Sequence result = new Sequence(count);
		boolean oneColumn = true;
		for (int i = 0; i < count; ++i) {
			String[] items = lines[i].split("\t", -1);
			Sequence row = new Sequence(items.length);
			for (String item : items) {
				row.add(parse ? Variant.parse(item) : item);
			}
			oneColumn &= items.length == 1;
			result.add(row);
		}
		if (!asRows && oneColumn) {
			Sequence values = new Sequence(count);
			for (int i = 1; i <= count; ++i) {
				values.add(((Sequence) result.get(i)).get(1));
			}
			return values;
		}
		return result;
	}
}
