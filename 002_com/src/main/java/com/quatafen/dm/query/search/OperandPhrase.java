package com.quatafen.dm.query.search;

/**
 * 操作数短语
 *
 */
abstract class OperandPhrase extends Phrase {

	public OperandPhrase(Unit[] wordArray, int start,
			int end) {
		super(wordArray, start, end);
	}

	/**
	 * 返回用于别名的字符串
	 * @return String
	 */
	abstract public String toAliasName();

	/**
	 * 返回该短语对应指定字段的表达式
	 * @param fieldView 指定字段
	 * @return String 表达式字符串
	 */
	abstract public String toExpression(FieldView fieldView);

}
