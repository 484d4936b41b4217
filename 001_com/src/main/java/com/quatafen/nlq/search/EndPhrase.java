/*
 * Carries only the unit range from Phrase, with no behavior of its own.
 */
package com.quatafen.nlq.search;

/**
 * 结束符对象
 * 
 */
class EndPhrase extends Phrase {
	public EndPhrase(Unit[] units, int start, int end) {
		super(units, start, end);
	}
}
