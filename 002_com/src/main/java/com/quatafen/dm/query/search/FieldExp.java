/*
 * Pairs a field view with an expression key. The key is either the field's own expression string,
 * or that string followed by '#' and the level function's name. For example, expression E with
 * level L gives "E#L".
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LevelFunction;

/** 
 * 字段及其表达式串
 *
 */
 class FieldExp {
	private FieldView fieldView;
	private String exp;

	public FieldExp(FieldView fieldView) {
		this.fieldView = fieldView;
		exp = fieldView.getExpString();
	}

	public FieldExp(FieldView fieldView, LevelFunction level) {
		this.fieldView = fieldView;
		StringBuilder sb = new StringBuilder();
		sb.append(fieldView.getExpString());
		sb.append('#');
		sb.append(level.getName());
		exp = sb.toString();
	}

	public FieldView getFieldView() {
		return fieldView;
	}

	public String getExp() {
		return exp;
	}
}
