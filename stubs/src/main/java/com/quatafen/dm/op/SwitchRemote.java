// Stand-in for the missing calculation engine: switch against code tables held by cluster nodes,
// which the stand-in does not have.
package com.quatafen.dm.op;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class SwitchRemote extends Operation {
	public SwitchRemote(Function function, String[] fkNames, Object[] codes, Expression[] exps, String opt) {
		super(function);
	}

	public Sequence process(Sequence seq, Context ctx) {
		throw new RQException("switch against cluster tables is not supported by the stand-in engine");
	}
}
