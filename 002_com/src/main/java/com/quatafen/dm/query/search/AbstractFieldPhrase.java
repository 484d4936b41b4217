/*
 * Base for field phrases, each of which gives an alias and an expression for a field.
 */
package com.quatafen.dm.query.search;

/* 第一类短语，字段短语，都有字段表达式和别名
 */
abstract class AbstractFieldPhrase extends Phrase {
	public AbstractFieldPhrase(Unit []units, int start, int end) {
		super(units, start, end);
	}
	
	//返回别名
	public abstract String toAliasName();
	
	//返回字段对应的表达式
	public abstract String toExpression(FieldView field);
}
