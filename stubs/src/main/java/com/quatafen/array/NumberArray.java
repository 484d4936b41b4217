// Stand-in for the missing calculation engine: common base of the numeric column arrays.
package com.quatafen.array;

public abstract class NumberArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	public abstract double getDouble(int index);

	public boolean isNumberArray() {
		return true;
	}
}
