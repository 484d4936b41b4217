// Stand-in for the missing calculation engine: f.export(A,x:F,...), writes a sequence into a text file.
package com.quatafen.expression.mfn.file;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.IParam;
import com.quatafen.util.Variant;

/**
 * f.export@tca(A,x:F,...;s): a line per member of A (a sequence or a cursor), the values of x,...
 * (all the fields without x) separated by s (tab by default, ',' with @c); @t writes the field
 * names first, @a appends to the file. Values that hold the separator, a quote or a line break
 * are quoted. Returns the file.
 */
public class Export extends FileFunction {
	public Object calculate(Context ctx) {
		String opt = option == null ? "" : option;
		for (int i = 0; i < opt.length(); ++i) {
			if ("tca".indexOf(opt.charAt(i)) < 0) {
				throw unsupported();
			}
		}
		if (param == null) {
			throw new RQException("export: a parameter is missing");
		}
		IParam main = param;
		char sep = opt.indexOf('c') >= 0 ? ',' : '\t';
		if (param.getType() == IParam.Semicolon) {
			main = param.getSub(0);
			IParam sepParam = param.getSubSize() > 1 ? param.getSub(1) : null;
			if (sepParam != null) {
				Object s = sepParam.getLeafExpression().calculate(ctx);
				if (!(s instanceof String) || ((String) s).length() != 1) {
					throw new RQException("export: the separator must be one character");
				}
				sep = ((String) s).charAt(0);
			}
		}
		IParam srcParam = main.getType() == IParam.Comma ? main.getSub(0) : main;
		Object src = srcParam.getLeafExpression().calculate(ctx);
		Sequence seq;
		if (src instanceof Sequence) {
			seq = (Sequence) src;
		} else if (src instanceof ICursor) {
			seq = ((ICursor) src).fetch();
			if (seq == null) {
				seq = new Sequence();
			}
		} else {
			throw new RQException("export: a sequence or a cursor is expected");
		}

		int n = main.getType() == IParam.Comma ? main.getSubSize() - 1 : 0;
		Expression[] exps = new Expression[n];
		String[] names = new String[n];
		for (int i = 0; i < n; ++i) {
			IParam item = main.getSub(i + 1);
			if (item == null) {
				throw new RQException("export: a field is missing");
			}
			if (item.getType() == IParam.Colon) {
				exps[i] = item.getSub(0).getLeafExpression();
				IParam nameParam = item.getSubSize() > 1 ? item.getSub(1) : null;
				names[i] = nameParam == null ? exps[i].getFieldName() : nameParam.getLeafExpression().getIdentifierName();
			} else {
				exps[i] = item.getLeafExpression();
				names[i] = exps[i].getFieldName();
			}
		}
		if (n == 0) {
			DataStruct ds = seq.dataStruct();
			names = ds == null ? new String[] { "_1" } : ds.getFieldNames();
		}

		boolean append = opt.indexOf('a') >= 0 && file.isExists();
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(file.getOutputStream(append), file.getCharset()));
			if (opt.indexOf('t') >= 0 && !append) {
				writeLine(bw, names, sep);
			}
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(seq);
			stack.push(current);
			try {
				Object[] vals = new Object[names.length];
				for (int m = 1, len = seq.length(); m <= len; ++m) {
					current.setCurrent(m);
					Object mem = seq.getMem(m);
					for (int f = 0; f < names.length; ++f) {
						if (n > 0) {
							vals[f] = exps[f].calculate(ctx);
						} else if (mem instanceof BaseRecord) {
							vals[f] = ((BaseRecord) mem).getNormalFieldValue(f);
						} else {
							vals[f] = mem;
						}
					}
					writeLine(bw, vals, sep);
				}
			} finally {
				stack.pop();
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
				}
			}
		}
		return file;
	}

	private static void writeLine(BufferedWriter bw, Object[] vals, char sep) throws IOException {
		for (int i = 0; i < vals.length; ++i) {
			if (i > 0) {
				bw.write(sep);
			}
			String s = Variant.toString(vals[i]);
			if (s.indexOf(sep) >= 0 || s.indexOf('"') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
				s = '"' + s.replace("\"", "\"\"") + '"';
			}
			bw.write(s);
		}
		bw.write('\n');
	}
}
