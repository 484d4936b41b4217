/*
 * Treats a span of the sentence as one fixed candidate word: a StringValueWord of getName() in
 * double quotes, built on first use and cached in selectedWord.
 */
package com.quatafen.dm.query.search;

//双引号包含的字段名
class QuotedNameWord extends Unit {
	public QuotedNameWord(String sentence, int start, int end) {
		super(sentence, start, end);
	}

	/**
	 * The index is ignored, because every index yields the same cached word.
	 */
	public Word getWord(int index) {
		if (selectedWord == null) {
			selectedWord = new StringValueWord('"' + getName() + '"');
		}
		return selectedWord;
	}

	public void selectWord(int index) {
		if (selectedWord == null) {
			selectedWord = new StringValueWord('"' + getName() + '"');
		}
	}

	public int getSelectedPos() {
		// There is only one candidate, so the selected position stays 0.
		return 0;
	}
}
