// Stand-in for the missing calculation engine: the engine's unchecked exception.
package com.quatafen.common;

public class RQException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RQException() {
		super();
	}

	public RQException(String msg) {
		super(msg);
	}

	public RQException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public RQException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
