// Stand-in for the missing calculation engine: f.iselect(...), selects through an index file.
package com.quatafen.expression.mfn.file;

import com.quatafen.dm.Context;
import com.quatafen.expression.FileFunction;

public class ISelect extends FileFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
