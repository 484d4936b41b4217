// Stand-in for the missing calculation engine: f.read(), the text of the file.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.expression.FileFunction;

public class Read extends FileFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
