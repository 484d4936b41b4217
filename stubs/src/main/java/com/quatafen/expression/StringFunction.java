// Stand-in for the missing calculation engine: base of the member functions of a string.
package com.quatafen.expression;

public abstract class StringFunction extends MemberFunction {
	protected String srcStr;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof String;
	}

	public void setDotLeftObject(Object obj) {
		srcStr = (String) obj;
	}

	public void releaseDotLeftObject() {
		srcStr = null;
	}
}
