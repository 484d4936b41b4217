/*
 * Holds the settings of a step that builds a table of a new structure from expressions and turns
 * them into one SPL call on the previous step's result. getSPLExp uses news with the series field
 * X when X is a valid string, else new, and gives each expression ":alias" when its alias is
 * valid. clone hands the copy the same X and the same lists, which deepClone then returns as a new
 * step.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogNew;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * 用表达式生成新结构的序表
 *
 */
public class New extends Step {
	/**
	 * 系列字段，不为空时对每条记录的系列字段值生成新记录
	 */
	String X = null;
	/**
	 * 新字段的表达式
	 */
	ArrayList<String> exps = null;
	/**
	 * 新字段名，为空时使用表达式作为字段名
	 */
	ArrayList<String> alias = null;

	public String getX() {
		return X;
	}

	public void setX(String x) {
		X = x;
	}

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

	/**
	 * 如T.new(name,price*num:amount)，有系列字段时T.news(Details;name,price:p)
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(toLegalName(lastName));
		if (StringUtils.isValidString(X)) {
			str.append(".news(" + X + ";");
		} else {
			str.append(".new(");
		}
		// With exps null this still yields a call with no arguments, such as T.new().
		if (exps != null) {
			for (int i = 0; i < exps.size(); i++) {
				if (i > 0) {
					str.append(",");
				}
				str.append(exps.get(i));
				// alias is read by the same index as exps, so a non-null alias list must be at
				// least as long as exps; an empty or null entry leaves that expression unnamed.
				String name = alias == null ? null : alias.get(i);
				if (StringUtils.isValidString(name)) {
					str.append(":" + name);
				}
			}
		}
		str.append(")");
		return str.toString();
	}

	public void clone(New n) {
		super.clone(n);
		n.setX(X);
		n.setExps(exps);
		n.setAlias(alias);
	}

	public Object deepClone() {
		New n = new New();
		this.clone(n);
		return n;
	}

	public String getType() {
		return Step.NEW;
	}

	public IStepEditor getEditor() {
		return new DialogNew();
	}
}
