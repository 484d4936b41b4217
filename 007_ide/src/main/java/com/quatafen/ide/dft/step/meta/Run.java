/*
 * Holds a step that assigns an expression's value to a field on a derived copy of the previous
 * result, for every row or for one. getSPLExp writes that as a derive().run(...) call, and clone
 * copies row, field and exp into another Run.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.ide.dft.step.dialog.IStepEditor;

/**
 * 用表达式给字段赋值，可针对一行或所有行，在上阶结果的复本上计算
 *
 */
public class Run extends Step {
	/**
	 * 行号，从1开始，-1表示所有行
	 */
	int row = -1;
	/**
	 * 赋值的字段
	 */
	String field;
	/**
	 * 表达式
	 */
	String exp;

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	/**
	 * 所有行时T.derive().run(exp:field)，一行时只有第row条记录取表达式的值
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(toLegalName(lastName) + ".derive().run(");
		// Any negative row means all rows; a row of 0 or more takes the else branch. For example,
		// row 3, exp x*2 and field f on T give T.derive().run(if(#==3,x*2,f):f), so other rows
		// keep f.
		if (row < 0) {
			str.append(exp);
		} else {
			str.append("if(#==" + row + "," + exp + "," + field + ")");
		}
		str.append(":" + field + ")");
		return str.toString();
	}

	public void clone(Run r) {
		super.clone(r);
		r.setRow(row);
		r.setField(field);
		r.setExp(exp);
	}

	public Object deepClone() {
		Run r = new Run();
		this.clone(r);
		return r;
	}

	public String getType() {
		return Step.RUN;
	}

	public IStepEditor getEditor() {
		return null;
	}
}
