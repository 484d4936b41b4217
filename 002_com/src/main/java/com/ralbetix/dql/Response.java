/*
 * A serializable reply that holds named attributes, an optional Exception or Error, and a result
 * object.
 */
package com.ralbetix.dql;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Response implements Serializable{
	private static final long serialVersionUID = 1L;
	HashMap attrs = new HashMap();

	public Object getAttr(String attrName) {
		return attrs.get(attrName);
	}

	public void setAttr(String attrName, Object attr) {
		attrs.put(attrName, attr);
	}

	public Map getAttrs() {
		return attrs;
	}
	
	/**
	 * The client checks this before reading the result and rethrows it if it is set.
	 */
	Exception exception = null;

	Error error = null;

	Object result = null;

	public Exception getException() {
		return exception;
	}

	public void setException(Exception e) {
		exception = e;
	}

	public void setError(Error e) {
		error = e;
	}

	public Error getError() {
		return error;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object res) {
		result = res;
	}
}
