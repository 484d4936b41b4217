/*
 * Phrase subtype that adds no behaviour of its own; it passes the unit array and its start and end
 * bounds straight to Phrase.
 */
package com.quatafen.dm.query.search;

/**
 * 结尾短语
 * 
 *
 */
class EndPhrase extends Phrase {
	public EndPhrase(Unit[] units, int start, int end) {
		super(units, start, end);
	}
}
