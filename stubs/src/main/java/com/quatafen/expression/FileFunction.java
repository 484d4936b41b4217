// Stand-in for the missing calculation engine: base of the member functions of a file object.
package com.quatafen.expression;

import com.quatafen.dm.FileObject;

public abstract class FileFunction extends MemberFunction {
	protected FileObject file;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof FileObject;
	}

	public void setDotLeftObject(Object obj) {
		file = (FileObject) obj;
	}

	public void releaseDotLeftObject() {
		file = null;
	}
}
