// Stand-in for the missing calculation engine: T.rename(F:F',...), renames fields.
package com.quatafen.expression.mfn.table;

import com.quatafen.dm.Context;
import com.quatafen.expression.TableFunction;

public class Rename extends TableFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
