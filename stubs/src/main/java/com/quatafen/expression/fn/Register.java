// Stand-in for the missing calculation engine: register(name,file), registers a script file as a function.
package com.quatafen.expression.fn;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class Register extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
