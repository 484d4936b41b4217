/*
 * A unit that ends a phrase, whose selected word is a PhraseEndWord built from its own name.
 */
package com.quatafen.dm.query.search;

/**
 * 短语结束符号
 *
 */
class PhraseSeparator extends Unit {
	public PhraseSeparator(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}

	/**
	 * 选择分隔词
	 */
	public void selectWord(int pos) {
		// The word is created once; pos is ignored.
		if (selectedWord == null) {
			selectedWord = new PhraseEndWord(getName());
		}
	}

	/**
	 * 无意义
	 */
	public int getSelectedPos() {
		return 0;
	}
}
