// Stand-in for the missing calculation engine: base of the member functions of a cluster file.
package com.quatafen.expression;

import com.quatafen.parallel.ClusterFile;

public abstract class ClusterFileFunction extends MemberFunction {
	protected ClusterFile file;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof ClusterFile;
	}

	public void setDotLeftObject(Object obj) {
		file = (ClusterFile) obj;
	}

	public void releaseDotLeftObject() {
		file = null;
	}
}
