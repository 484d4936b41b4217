/*
 * Holds a step that joins each record's sequence field of the previous step into one table and
 * builds its SPL text. The step's cursor flag picks conjx over conj, and an option is appended
 * after @ when valid.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogConj;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

/**
 * 合并系列字段，把每条记录的系列字段值连接成一个序表
 *
 */
public class Conj extends Step {
	/**
	 * 系列字段
	 */
	String exp = null;
	/**
	 * 选项
	 */
	String option = null;

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	/**
	 * 如T.conj(Details)
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(toLegalName(lastName));
		// A cursor step needs conjx so that the result stays a cursor.
		if (isCursor()) {
			str.append(".conjx");
		} else {
			str.append(".conj");
		}
		if (StringUtils.isValidString(option)) {
			str.append("@" + option);
		}
		str.append("(");
		// The field expression is inserted as is. Example: previous step T, exp Details and no
		// option give T.conj(Details).
		str.append(exp);
		str.append(")");
		return str.toString();
	}

	public void clone(Conj c) {
		super.clone(c);
		c.setExp(exp);
		c.setOption(option);
	}

	public Object deepClone() {
		Conj c = new Conj();
		this.clone(c);
		return c;
	}

	public String getType() {
		return Step.CONJ;
	}

	public IStepEditor getEditor() {
		return new DialogConj();
	}
}
