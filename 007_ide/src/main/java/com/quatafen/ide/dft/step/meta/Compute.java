/*
 * Holds a computed-column step that appends derived fields to the previous step's result.
 * deriveExp builds the shared derive(...) call from the option, the expressions and their aliases.
 * getSPLExp applies that call to the previous step. getDetailRunExp applies it to a detail field
 * inside each record of a parent. clone shares the lists with the copy.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogCompute;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * 计算列，在上阶结果上追加计算出的字段
 *
 */
public class Compute extends Step {
	/**
	 * 计算表达式
	 */
	ArrayList<String> exps = null;
	/**
	 * 计算列的名称
	 */
	ArrayList<String> alias = null;
	/**
	 * 选项
	 */
	String option = null;

	public ArrayList<String> getExps() {
		return exps;
	}

	public void setExps(ArrayList<String> exps) {
		this.exps = exps;
	}

	public ArrayList<String> getAlias() {
		return alias;
	}

	public void setAlias(ArrayList<String> alias) {
		this.alias = alias;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	/**
	 * 如derive(price*num:amount)
	 */
	public String deriveExp() {
		StringBuffer str = new StringBuffer();
		str.append("derive");
		// The option is written after @ only when it is a valid string, so derive( follows
		// directly when there is no option.
		if (StringUtils.isValidString(option)) {
			str.append("@" + option);
		}
		str.append("(");
		if (exps != null) {
			for (int i = 0; i < exps.size(); i++) {
				if (i > 0) {
					str.append(",");
				}
				str.append(exps.get(i));
				// Aliases are matched to expressions by position, and a null alias list means no
				// names. Example: exps [price*num,x] with alias [amount,""] gives
				// derive(price*num:amount,x).
				String name = alias == null ? null : alias.get(i);
				if (StringUtils.isValidString(name)) {
					str.append(":" + name);
				}
			}
		}
		str.append(")");
		return str.toString();
	}

	public String getSPLExp() {
		return toLegalName(lastName) + "." + deriveExp();
	}

	/**
	 * 对系列字段计算时，在父表每条记录的系列字段上追加计算列
	 */
	public String getDetailRunExp() {
		// A name that isDetailName rejects gives null instead of an expression.
		if (!isDetailName(name)) {
			return null;
		}
		String parent = getDetailParent();
		String detail = getDetailField();
		// Example: parent P and detail D give P.run(~.D=~.D.derive(...)), which replaces each
		// record's D with its derived version.
		return parent + ".run(~." + detail + "=~." + detail + "." + deriveExp() + ")";
	}

	public void clone(Compute c) {
		super.clone(c);
		// The expression and alias lists are shared with the copy, not duplicated.
		c.setExps(exps);
		c.setAlias(alias);
		c.setOption(option);
	}

	public Object deepClone() {
		Compute c = new Compute();
		this.clone(c);
		return c;
	}

	public String getType() {
		return Step.COMPUTE;
	}

	public IStepEditor getEditor() {
		return new DialogCompute();
	}
}
