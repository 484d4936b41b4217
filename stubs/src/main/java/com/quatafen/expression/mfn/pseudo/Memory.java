// Stand-in for the missing calculation engine: pseudo.memory(), the pseudo table read into memory.
package com.quatafen.expression.mfn.pseudo;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.pseudo.Pseudo;

public class Memory extends PseudoFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}

	public static Object createMemory(Pseudo pseudo, Expression[] exps, String[] names, Expression filter, String opt, Context ctx) {
		throw new RQException("memory on a pseudo table is not supported by the stand-in engine");
	}
}
