/*
 * Base class for one span of a segmented sentence. It keeps the sentence, the range from startPos
 * up to (not including) endPos, the word chosen for that span and the field views matched to it.
 * Subclasses decide how selectWord fills selectedWord. toJSON writes the span text, start, word
 * type and field ids as a JSON-like fragment.
 */
package com.quatafen.dm.query.search;

import java.util.ArrayList;

/**
 * 切分单元
 * 
 */
abstract class Unit {
    protected String sentence; // 所属的句子
    protected int startPos; // 开始位置
    protected int endPos; // 结束位置
    protected Word selectedWord;
    /**
     * Filled by addFieldView, emptied by clearFieldView and read only by toJSON.
     */
    private ArrayList<FieldView> fieldViewList = new ArrayList<FieldView>(2);

    public Unit() {
    }

    public Unit(String sentence, int startPos, int endPos) {
        this.sentence = sentence;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    /**
     * Keys are written unquoted, so the output is a JavaScript-style literal, not strict JSON.
     * selectedWord must be set first (e.g. via selectWord) or getWordType fails. Example: sentence
     * "abcd", positions 1 to 3, field ids 7 and 9 give
     * {name:"bc",position:1,type:"…",field:"7,9"}. With no field views the field value is "".
     */
    public void toJSON(StringBuffer sb) {
        sb.append("{name:\"");
        sb.append(getName());
        sb.append("\",position:");
        sb.append(startPos);
        sb.append(",type:\"");
        sb.append(selectedWord.getWordType());
        int fcount = fieldViewList.size();
        if (fcount > 0) {
            sb.append("\",field:\"");
            for (int f = 0; f < fcount; f++) {
                if (f > 0)
                    sb.append(',');
                sb.append(fieldViewList.get(f).getId());
            }
        } else {
            sb.append("\",field:\"");
        }
        sb.append("\"}");
    }

    public String getName() {
        // endPos is exclusive, as substring requires; both positions must lie within the sentence.
        return sentence.substring(startPos, endPos);
    }

    public String getSentence() {
        return sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setSentencePos(String sentence, int startPos, int endPos) {
        this.sentence = sentence;
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }

    /**
     * A plain unit offers one word, so getWord ignores its index and returns selectedWord.
     */
    public int getWordCount() {
        return 1;
    }

    public Word getWord(int i) {
        return selectedWord;
    }

    public Word getSelectedWord() {
        return selectedWord;
    }

    public abstract void selectWord(int pos);

    public abstract int getSelectedPos();

    public void addFieldView(FieldView fieldView) {
        fieldViewList.add(fieldView);
    }

    public void clearFieldView() {
        fieldViewList.clear();
    }
}
