// Stand-in for the missing calculation engine: obj.f, obj.fn(...), obj.~, obj.#.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.MemberFunction;
import com.quatafen.expression.Operator;
import com.quatafen.expression.StackUtil;

public class DotOperator extends Operator {
	public DotOperator() {
		priority = PRI_NUM;
	}

	public Object calculate(Context ctx) {
		Object obj = left.calculate(ctx);
		if (right instanceof MemberFunction) {
			MemberFunction fn = (MemberFunction) right;
			while (fn != null && !fn.isLeftTypeMatch(obj)) {
				fn = fn.getNextFunction();
			}
			if (fn == null) {
				String type = obj == null ? "null" : obj.getClass().getSimpleName();
				throw new RQException("." + right + " cannot be applied to " + type);
			}
			fn.setDotLeftObject(obj);
			try {
				return fn.calculate(ctx);
			} finally {
				fn.releaseDotLeftObject();
			}
		} else if (right instanceof FieldRef) {
			return ((FieldRef) right).getFieldValue(obj);
		} else if (right instanceof CurrentElement) {
			return StackUtil.getCurrent(ctx, obj).getCurrent();
		} else if (right instanceof CurrentSeq) {
			return StackUtil.getCurrent(ctx, obj).getCurrentIndex();
		}
		throw new RQException("." + right + " is not supported by the stand-in engine");
	}

	public Object assign(Object value, Context ctx) {
		if (right instanceof FieldRef) {
			return ((FieldRef) right).setFieldValue(left.calculate(ctx), value);
		}
		return super.assign(value, ctx);
	}

	public String toString() {
		return left + "." + right;
	}
}
