/*
 * Abstract phrase with no members of its own; it passes its units and bounds to Phrase.
 */
package com.quatafen.nlq.search;

/**
 * 实体短语(抽象类)，短语所指的是表格视图中的一类记录，如“订单”
 *
 */
abstract class AbstractEntityPhrase extends Phrase {
	public AbstractEntityPhrase(Unit[] units, int start, int end) {
		super(units, start, end);
	}
}
