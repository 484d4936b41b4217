// Stand-in for the missing calculation engine: a named space of variables shared by the jobs of
// one session.
package com.quatafen.dm;

public class JobSpace {
	private String id;
	private ParamList paramList = new ParamList();

	public JobSpace(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void close() {
		paramList.clear();
	}
}
