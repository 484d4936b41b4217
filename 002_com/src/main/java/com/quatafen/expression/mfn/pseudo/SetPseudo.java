/*
 * Attaches the pseudo table on the left of the dot to one or more pseudo tables given as
 * parameters, always returning null.
 */
package com.quatafen.expression.mfn.pseudo;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.IParam;
import com.quatafen.pseudo.Pseudo;
import com.quatafen.resources.EngineMessage;

/**
 * 伪表对象.setPseudo()
 * 
 */
public class SetPseudo extends PseudoFunction {
	public Object calculate(Context ctx) {
		IParam param = this.param;
		if (param == null) return null;
		Pseudo p;
		
		// A single parameter is evaluated to a Pseudo, which receives the left-side table through
		// setMcsTable.
		if (param.isLeaf()) {
			p = (Pseudo)param.getLeafExpression().calculate(ctx);
			p.setMcsTable(pseudo);
		} else if(param.getType() == ':') {
			int count = param.getSubSize();
			IParam sub;
			for (int i = 0; i < count; ++i) {
				sub = param.getSub(i);
				if (sub == null) continue;
				p = (Pseudo)sub.getLeafExpression().calculate(ctx);
				p.setMcsTable(pseudo);
			}
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pseudo" + mm.getMessage("function.paramTypeError"));			
		}

		return null;
	}
}
