/*
 * Implements ifpure. checkValidity requires exactly one non-list parameter, and calculate returns
 * true for a PureTable or for a Sequence whose member array is not an ObjectArray. Any other
 * value, null included, gives false.
 */
package com.quatafen.expression.fn;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

/**
 * ifpure(p) 如果p为纯表或成员不是对象数组的序列则返回true，否则返回false
 *
 */
public class IfPure extends Function {
	public void checkValidity() {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("ifpure" + mm.getMessage("function.missingParam"));
		}
		
		if (!param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("ifpure" + mm.getMessage("function.invalidParam"));
		}
	}	
	
	public Object calculate(Context ctx) {
		Object obj = param.getLeafExpression().calculate(ctx);
		if (obj instanceof PureTable) {
			return true;
		} else if (obj instanceof Sequence) {
			IArray array = ((Sequence) obj).getMems();
			return !(array instanceof ObjectArray);
		} else {
			return false;
		}
	}

}
