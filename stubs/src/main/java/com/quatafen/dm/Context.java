// Stand-in for the missing calculation engine: the variables, compute stack and job space that
// a calculation runs in; names not found here are looked up in the parent context.
package com.quatafen.dm;

public class Context {
	private Context parent;
	private ParamList paramList = new ParamList();
	private ComputeStack computeStack = new ComputeStack();
	private JobSpace jobSpace;
	private java.util.Random random;

	public Context() {
	}

	public Context(Context parent) {
		this.parent = parent;
	}

	public Context getParent() {
		return parent;
	}

	public void setParent(Context parent) {
		this.parent = parent;
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList == null ? new ParamList() : paramList;
	}

	/** The named param of this context or, failing that, of its parents. */
	public Param getParam(String name) {
		Param p = paramList.get(name);
		if (p == null && parent != null) p = parent.getParam(name);
		return p;
	}

	public void addParam(Param param) {
		paramList.remove(param.getName());
		paramList.add(param);
	}

	public void setParamValue(String name, Object value) {
		setParamValue(name, value, Param.VAR);
	}

	/** Sets the named param of this context, creating it when missing. */
	public void setParamValue(String name, Object value, byte kind) {
		Param p = paramList.get(name);
		if (p == null) {
			paramList.add(new Param(name, kind, value));
		} else {
			p.setValue(value);
		}
	}

	public ComputeStack getComputeStack() {
		return computeStack;
	}

	/** A child context with its own compute stack that shares this context's names. */
	public Context newComputeContext() {
		Context ctx = new Context(this);
		ctx.jobSpace = jobSpace;
		return ctx;
	}

	public JobSpace getJobSpace() {
		if (jobSpace == null && parent != null) return parent.getJobSpace();
		return jobSpace;
	}

	public void setJobSpace(JobSpace jobSpace) {
		this.jobSpace = jobSpace;
	}

	/** The random number generator of the calculation (the parent's when there is one). */
	public java.util.Random getRandom() {
		if (parent != null) return parent.getRandom();
		if (random == null) random = new java.util.Random();
		return random;
	}

	/** Closes the database connections the calculation opened by itself; the stand-in opens none. */
	public void closeAutoDBs() {
	}
}
