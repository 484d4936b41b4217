// Stand-in for the missing calculation engine: a named value (variable or argument) of a context.
package com.quatafen.dm;

import java.io.Serializable;

public class Param implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final byte VAR = 0; // a variable
	public static final byte ARG = 1; // an argument
	public static final byte CONST = 2; // a constant

	private String name;
	private byte kind = VAR;
	private Object value;
	private Object editValue;

	public Param() {
	}

	public Param(String name, byte kind, Object value) {
		this.name = name;
		this.kind = kind;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getKind() {
		return kind;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** A value kept for editing (the text or object an editor works on). */
	public Object getEditValue() {
		return editValue;
	}

	public void setEditValue(Object editValue) {
		this.editValue = editValue;
	}

	public String toString() {
		return name;
	}
}
