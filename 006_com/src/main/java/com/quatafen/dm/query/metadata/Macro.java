/*
 * Holds a named string value as a simple pair that deepClone copies field by field.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;

public class Macro implements ICloneable {
	private String name;
	private String value;

	public Macro() {
		this(null, null);
	}

	public Macro(String name, String value) {
		this.name = name;
		this.value = value;
	}


	/**
	 * Strings are immutable, so sharing them gives an independent copy.
	 */
	public Object deepClone() {
		return new Macro(this.name, this.value);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
