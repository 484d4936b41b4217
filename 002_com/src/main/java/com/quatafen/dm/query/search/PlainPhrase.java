/*
 * Passes units and the start/end range straight to Phrase and adds no behaviour of its own.
 */
package com.quatafen.dm.query.search;

class PlainPhrase extends Phrase {
	public PlainPhrase(Unit[] units, int start, int end) {
		super(units, start, end);
	}
}
