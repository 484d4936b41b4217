// Stand-in for the missing calculation engine: base of the function nodes, name@option(param).
package com.quatafen.expression;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public abstract class Function extends Node {
	protected ICellSet cs;
	protected IParam param;
	protected String option;
	protected String strParam;
	protected String functionName;

	public void setParameter(ICellSet cs, Context ctx, String param) {
		this.cs = cs;
		this.strParam = param;
		this.param = ParamParser.parse(param, cs, ctx);
	}

	public IParam getParam() {
		return param;
	}

	public void setParam(IParam param) {
		this.param = param;
		this.strParam = param == null ? null : param.toString();
	}

	public String getParamString() {
		return strParam;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String name) {
		this.functionName = name;
	}

	public Node optimize(Context ctx) {
		if (param != null) {
			param.optimize(ctx);
		}
		return this;
	}

	/**
	 * The leaf expressions of a ','-separated parameter (or of a single leaf).
	 */
	public Expression[] getParamExpressions(String name, boolean canNull) {
		if (param == null) {
			if (canNull) {
				return null;
			}
			throw new RQException(name + ": a parameter is missing");
		}
		if (param.isLeaf()) {
			return new Expression[] {param.getLeafExpression()};
		}
		int size = param.getSubSize();
		Expression[] exps = new Expression[size];
		for (int i = 0; i < size; ++i) {
			IParam sub = param.getSub(i);
			if (sub == null) {
				if (!canNull) {
					throw new RQException(name + ": a parameter is missing");
				}
			} else if (sub.isLeaf()) {
				exps[i] = sub.getLeafExpression();
			} else {
				throw new RQException(name + ": invalid parameter");
			}
		}
		return exps;
	}

	protected String name() {
		return functionName != null ? functionName : getClass().getSimpleName().toLowerCase();
	}

	/**
	 * The value of the single leaf parameter.
	 */
	protected Object calcLeaf(Context ctx) {
		if (param == null) {
			throw new RQException(name() + ": a parameter is missing");
		}
		if (!param.isLeaf()) {
			throw new RQException(name() + ": invalid parameter");
		}
		return param.getLeafExpression().calculate(ctx);
	}

	/**
	 * The values of a ','-separated parameter; null for empty items.
	 */
	protected Object[] calcParams(Context ctx) {
		if (param == null) {
			return new Object[0];
		}
		if (param.isLeaf()) {
			return new Object[] {param.getLeafExpression().calculate(ctx)};
		}
		int size = param.getSubSize();
		Object[] values = new Object[size];
		for (int i = 0; i < size; ++i) {
			IParam sub = param.getSub(i);
			if (sub != null) {
				if (!sub.isLeaf()) {
					throw new RQException(name() + ": invalid parameter");
				}
				values[i] = sub.getLeafExpression().calculate(ctx);
			}
		}
		return values;
	}

	protected RQException unsupported() {
		return new RQException(name() + (option == null ? "" : "@" + option) + " is not supported by the stand-in engine");
	}

	public String toString() {
		return name() + (option == null ? "" : "@" + option) + "(" + (strParam == null ? "" : strParam) + ")";
	}
}
