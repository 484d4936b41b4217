// Stand-in for the missing calculation engine: f.import(), the content of a text file as a table sequence.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.expression.FileFunction;

public class Import extends FileFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
