// Stand-in for the missing calculation engine: the properties of a column of a cell set.
package com.quatafen.cellset.datamodel;

public class ColCell {
	private float width = 100;

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}
}
