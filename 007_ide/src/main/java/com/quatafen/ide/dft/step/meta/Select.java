package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogSelect;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

public class Select extends Step {
	String exp;
	String option = "";

	public Select() {
		super();

	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(toLegalName(lastName) + ".");
		str.append(selectExp());
		return str.toString();
	}

	/**
	 * Shared by getSPLExp and getDetailRunExp. An empty option adds no @.
	 */
	public String selectExp() {
		StringBuffer str = new StringBuffer();
		str.append("select");
		if (StringUtils.isValidString(option))
			str.append("@" + option);
		str.append("(");
		str.append(exp);
		str.append(")");
		return str.toString();
	}

	/**
	 * Returns null unless this step's name is a detail name.
	 */
	public String getDetailRunExp() {
		if (!isDetailName(name))
			return null;

		String parent = getDetailParent();
		String detail = getDetailField();

		StringBuffer str = new StringBuffer();
		// Example: parent P, detail D and exp x>1 give "P.run(~.D=~.D.select(x>1))". This replaces
		// each row's detail with its filtered subset.
		str.append(parent + ".run(~.");
		str.append(detail + "=~." + detail + ".");
		str.append(selectExp());
		str.append(")");
		return str.toString();
	}

	public void clone(Select s) {
		super.clone(s);
		s.setExp(exp);
		s.setOption(option);
	}

	public Object deepClone() {
		Select s = new Select();
		clone(s);
		return s;
	}

	public String getType() {
		return FILTER;
	}

	public IStepEditor getEditor() {
		return new DialogSelect();
	}

}
