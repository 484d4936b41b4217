// Stand-in for the missing calculation engine: base of the member functions, obj.name(param);
// functions that share a name are chained and the first whose left type matches is used.
package com.quatafen.expression;

public abstract class MemberFunction extends Function {
	protected MemberFunction next;

	public abstract boolean isLeftTypeMatch(Object obj);

	public abstract void setDotLeftObject(Object obj);

	public MemberFunction getNextFunction() {
		return next;
	}

	public void setNextFunction(MemberFunction next) {
		this.next = next;
	}
}
