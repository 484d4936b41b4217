/*
 * Holds one export field of a step: its name, an optional expression and a dimension flag. An
 * expression wrapped in braces is read as a reference to another step by name. setReferName writes
 * that form, and getReferName strips the braces off again. deepClone builds a fresh instance and
 * copies the three values into it through clone.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeJsonObject;

/**
 * 导出数据字段
 */
public class ExportField extends IdeJsonObject {
	/**
	 * 字段名
	 */
	String name;	
	/**
	 * 字段表达式
	 */
	String exp;
	/**
	 * 是否是维字段
	 */
	boolean isDimension = false;

	public ExportField() {
	}

	public ExportField(String name, String exp, boolean dimension) {
		this.name = name;
		this.exp = exp;
		this.isDimension = dimension;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public boolean isDimension() {
		return isDimension;
	}

	public void setDimension(boolean dimension) {
		this.isDimension = dimension;
	}

	/**
	 * 克隆方法
	 * 
	 * @param ef
	 */
	public void clone(ExportField ef) {
		ef.setName(name);
		ef.setExp(exp);
		ef.setDimension(isDimension);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		// The ":exp" part is added only for a valid expression, so a field "amount" with "{Rates}"
		// prints "amount:{Rates}" and one without an expression prints "amount".
		if (StringUtils.isValidString(exp)) {
			sb.append(":");
			sb.append(exp);
		}
		return sb.toString();
	}

	public Object deepClone() {
		ExportField ef = new ExportField();
		clone(ef);
		return ef;
	}

	/**
	 * 判断字段表达式是否是引用格式{...}
	 * @return
	 */
	public boolean isReferExp() {
		if (!StringUtils.isValidString(exp)) {
			return false;
		}
		// "{Region}" qualifies, and so does "{}", whose reference name is then empty.
		if(exp.startsWith("{") && exp.endsWith("}")){
			return true;
		}
		return false;
	}

	/**
	 * 获取表达式引用名;如果不是引用的，返回空
	 * @return
	 */
	public String getReferName() {
		if (!isReferExp()) {
			return null;
		}
		int len = exp.length();
		// For "{Region}" the length is 8, so substring(1, 7) gives "Region".
		return exp.substring(1, len - 1);
	}

	/**
	 * 设置表达式为{referName}
	 * @param referName
	 */
	public void setReferName(String referName) {
		// An invalid name leaves the current expression untouched rather than clearing it.
		if (!StringUtils.isValidString(referName)) {
			return;
		}
		exp = "{" + referName + "}";
	}
}
