/*
 * Marks a separator in the sentence and lazily creates one PhraseEndWord from its text; the index
 * arguments are ignored and the selected position is always 0.
 */
package com.quatafen.dm.query.search;

/**
 * 短语分隔符，用于标记短语分隔，或单词结束。
 *
 */
class PhraseSeparator extends Unit {
	public PhraseSeparator(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}

	public Word getWord(int i) {
		if (selectedWord == null) {
			selectedWord = new PhraseEndWord(getName());
		}
		return selectedWord;
	}

	public void selectWord(int pos) {
		if (selectedWord == null) {
			selectedWord = new PhraseEndWord(getName());
		}
	}

	public int getSelectedPos() {
		return 0;
	}

}
