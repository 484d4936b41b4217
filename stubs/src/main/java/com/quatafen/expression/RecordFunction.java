// Stand-in for the missing calculation engine: base of the member functions of a record.
package com.quatafen.expression;

import com.quatafen.dm.BaseRecord;

public abstract class RecordFunction extends MemberFunction {
	protected BaseRecord srcRecord;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof BaseRecord;
	}

	public void setDotLeftObject(Object obj) {
		srcRecord = (BaseRecord) obj;
	}

	public void releaseDotLeftObject() {
		srcRecord = null;
	}
}
