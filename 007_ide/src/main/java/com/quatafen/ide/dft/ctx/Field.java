/*
 * Plain holder for one table field's name and its isDim flag, which stays false unless set through
 * the two-argument constructor or setDim.
 */
package com.quatafen.ide.dft.ctx;

/**
 * 组表的字段：名称及是否维字段
 *
 */
public class Field {
	String name;
	boolean isDim = false;

	public Field() {
	}

	public Field(String name, boolean isDim) {
		this.name = name;
		this.isDim = isDim;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDim(boolean b) {
		isDim = b;
	}

	public boolean isDim() {
		return isDim;
	}
}
