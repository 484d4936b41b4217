/*
 * Carries, per user, a logic metadata object, a visibility setting and an evaluation context. It
 * only stores and returns them; all three fields are independent and may be null until set.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.Context;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;

public class User {
	private LogicMetaData lmd;
	private Visibility visibility;
	private Context context;

	/**
	 * Leaves the context null; use the other constructor or setContext to supply one.
	 */
	public User() {
	}

	public User(Context ctx) {
		this.context = ctx;
	}

	public LogicMetaData getLmd() {
		return lmd;
	}

	public void setLmd(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context ctx) {
		this.context = ctx;
	}
}
