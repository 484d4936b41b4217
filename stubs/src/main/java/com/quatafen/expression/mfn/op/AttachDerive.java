// Stand-in for the missing calculation engine: op.derive(x:F,...), attaches a derive calculation
// to a cursor or channel.
package com.quatafen.expression.mfn.op;

import com.quatafen.dm.Context;
import com.quatafen.dm.op.Operable;
import com.quatafen.expression.MemberFunction;

public class AttachDerive extends MemberFunction {
	protected Operable operable;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Operable;
	}

	public void setDotLeftObject(Object obj) {
		operable = (Operable) obj;
	}

	public void releaseDotLeftObject() {
		operable = null;
	}

	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
