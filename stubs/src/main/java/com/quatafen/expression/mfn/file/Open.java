// Stand-in for the missing calculation engine: f.open(), opens a composite table file and gives
// its base table (the stand-in's composite tables are text files, see dw.TextComTable).
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.dw.ComTable;
import com.quatafen.expression.FileFunction;

public class Open extends FileFunction {
	public Object calculate(Context ctx) {
		if (param != null) {
			throw unsupported();
		}
		return ComTable.openBaseTable(file.getLocalFile().getFile(), ctx);
	}
}
