package com.quatafen.nlr.cmd;

public class CommandException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * The message is kept here as well as in the superclass so that setMessage can replace what
	 * getMessage returns.
	 */
	private String message;
	/**
	 * the constructor
	 */
	public CommandException() {
	}

	/**
	 * the constructor
	 * @param message the message of error
	 */
	public CommandException(String message) {
		super(message);
		this.message = message;
	}

	/**
	 * get the message of error
	 * @return the message of error
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * set the message of error
	 * @param message the message of error
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
