// Stand-in for the missing calculation engine: func(cell,args...), calls the sub-program at a cell.
package com.quatafen.expression.fn;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Func extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
