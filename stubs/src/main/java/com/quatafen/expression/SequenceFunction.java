// Stand-in for the missing calculation engine: base of the member functions of a sequence.
package com.quatafen.expression;

import com.quatafen.dm.Sequence;

public abstract class SequenceFunction extends MemberFunction {
	protected Sequence srcSequence;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Sequence;
	}

	public void setDotLeftObject(Object obj) {
		srcSequence = (Sequence) obj;
	}

	public void releaseDotLeftObject() {
		srcSequence = null;
	}
}
