// Stand-in for the missing calculation engine: T.alter(F,...;F',...), changes the fields of a table sequence.
package com.quatafen.expression.mfn.table;

import com.quatafen.dm.Context;
import com.quatafen.expression.TableFunction;

public class Alter extends TableFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
