package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LevelFunction;

/**
 * 字段表达式
 *
 */
class FieldExp {
	/**
	 * 字段视图
	 */
	private FieldView fieldView;
	/**
	 * 字段表达式
	 */
	private String exp;

	/**
	 * 构造函数
	 * @param fieldView	字段视图
	 */
	public FieldExp(FieldView fieldView) {
		this.fieldView = fieldView;
		exp = fieldView.getExpString();
	}

	/**
	 * 构造函数
	 * @param fieldView	字段视图
	 * @param levelFunc	层函数
	 */	
	public FieldExp(FieldView fieldView, LevelFunction levelFunc) {
		this.fieldView = fieldView;
		// Uses the form field#levelName, the same as WherePhrase.getLimitExpression.
		exp = fieldView.getExpString() + '#' + levelFunc.getName();
	}

	/**
	 * 返回字段视图
	 * @return FieldView
	 */
	public FieldView getFieldView() {
		return fieldView;
	}

	/**
	 * 返回字符形式
	 * @return String
	 */
	public String getExp() {
		return exp;
	}
}
