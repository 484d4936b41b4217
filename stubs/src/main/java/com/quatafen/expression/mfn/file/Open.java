// Stand-in for the missing calculation engine: f.open(), opens a composite table file.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.expression.FileFunction;

public class Open extends FileFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
