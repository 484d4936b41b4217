// Stand-in for the missing calculation engine: a name and value pair.
package com.quatafen.util;

import java.io.Serializable;

public class Property implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public Property() {
	}

	public Property(String name, String value) {
		this.name = name;
		this.value = value;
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

	public String toString() {
		return name;
	}
}
