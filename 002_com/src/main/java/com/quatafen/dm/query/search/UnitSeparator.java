/*
 * Span for separator text: its only word is a UselessWord made from the span text, created lazily,
 * so the selected position is always 0.
 */
package com.quatafen.dm.query.search;

// 分割字符
public class UnitSeparator extends Unit {

    public UnitSeparator(String sentence, int startPos, int endPos) {
        super(sentence, startPos, endPos);
    }

    @Override
    public Word getWord(int i) {
        // Created on first request and reused, so getWord and selectWord yield the same instance.
        if (selectedWord == null) {
            selectedWord = new UselessWord(getName());
        }
        return selectedWord;
    }

    @Override
    public void selectWord(int pos) {
        if (selectedWord == null) {
            selectedWord = new UselessWord(getName());
        }
    }

    @Override
    public int getSelectedPos() {
        return 0;
    }

}
