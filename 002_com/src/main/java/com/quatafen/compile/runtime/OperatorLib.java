/*
 * Static entry points for compiled code whose operand types are only known at run time: each
 * builds an engine operator or FieldRef node, gives it the already evaluated operands and returns
 * the engine's result. conj and union take no context argument and use the shared
 * FunctionExecutor.ctx instead.
 */
package com.quatafen.compile.runtime;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.operator.Conj;
import com.quatafen.expression.operator.Union;

/**
 * 编译生成的代码调用的运算符库：类型在编译时不确定的运算交给计算引擎的运算符计算
 */
public class OperatorLib {
	/**
	 * 取对象的字段：记录取字段值，序列取各成员的字段值
	 * @param obj 记录或序列
	 * @param fieldName 字段名
	 * @param ctx 计算上下文
	 */
	public static Object fieldRef(Object obj, String fieldName, Context ctx) {
		FieldRef ref = new FieldRef(fieldName);
		ref.setDotLeftObject(obj);
		try {
			return ref.calculate(ctx);
		} finally {
			// The left object attached at the start is detached even when calculate throws, so the
			// node does not keep holding it.
			ref.releaseDotLeftObject();
		}
	}

	/**
	 * 序列连接 A|B
	 */
	public static Sequence conj(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new Conj(), left, right, FunctionExecutor.ctx);
	}

	/**
	 * 序列并 A&B
	 */
	public static Sequence union(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new Union(), left, right, FunctionExecutor.ctx);
	}
}
