/*
 * Pairs a field view with its expression string. The expression is the view's expression alone or,
 * when a level is given, that expression followed by '#' and the level name.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.metadata.LevelFunction;

// 字段表达式，维度字段加上层次信息
class FieldExp {
	private FieldView fieldView; // 字段视图
	private String exp; // 字段表达式

	public FieldExp(FieldView fieldView) {
		this.fieldView = fieldView;
		exp = fieldView.getExpString();
	}

	// 得到带层次的字段表达式
	public FieldExp(FieldView fieldView, LevelFunction level) {
		this.fieldView = fieldView;
		exp = fieldView.getExpString() + '#' + level.getName();
	}

	// 取得字段视图
	public FieldView getFieldView() {
		return fieldView;
	}

	public String getExp() {
		return exp;
	}
}
