/*
 * Span for text that matched nothing. Its only word is an UnknownWord holding the text as a
 * double-quoted, escaped literal, created lazily, so the selected position is always 0.
 */
package com.quatafen.dm.query.search;

// 未知字符
class UnknownUnit extends Unit {

    public UnknownUnit(String sentence, int startPos, int endPos) {
        super(sentence, startPos, endPos);
    }

    /**
     * 未知字符
     */
    @Override
    public Word getWord(int i) {
        if (selectedWord == null) {
            // Backslashes are escaped before quotes so the backslashes added for quotes are not
            // doubled again. Example: a"b\c becomes "a\"b\\c".
            selectedWord = new UnknownWord('"' + getName().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
        return selectedWord;
    }

    @Override
    public void selectWord(int pos) {
        if (selectedWord == null) {
            selectedWord = new UnknownWord('"' + getName().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
        }
    }

    @Override
    public int getSelectedPos() {
        return 0;
    }

}
