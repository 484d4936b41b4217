/*
 * Base class for one span of a sentence, addressed by start and end character positions. Each span
 * holds at most one selected word and a list of field views. Subclasses decide how the word is
 * chosen through selectWord and getSelectedPos. toJSON renders the span's text, position, word
 * type and field ids.
 */
package com.quatafen.dm.query.search;

import java.util.ArrayList;

abstract class SentenceUnit {
	protected String sentence;
	protected int startPos, endPos;
	protected Word selectedWord; 
	/**
	 * Field views are appended in call order and kept until clearFieldView. Duplicates are not
	 * filtered.
	 */
	private ArrayList<FieldView> fieldViews = new ArrayList<FieldView>(2);
	
	public SentenceUnit() {
	}
	
	public SentenceUnit(String sentence, int startPos, int endPos) {
		this.sentence = sentence;
		this.startPos = startPos;
		this.endPos = endPos;
	}	
	
	/**
	 * selectedWord must be set before this is called. Example: text "abc" at position 3 with word
	 * type T and field views with ids 5 and 7 gives {name:"abc",position:3,type:"T",field:"5,7"}.
	 * With no field views, field is an empty string.
	 */
	public void toJSON(StringBuffer sb) {
		sb.append("{name:\"");
		sb.append( getName() );
		sb.append("\",position:");
		sb.append(startPos);
		sb.append(",type:\"");
		sb.append(selectedWord.getWordType());
		int fcount = fieldViews.size();
		if (fcount > 0) {
			sb.append("\",field:\"");
			for (int f = 0; f < fcount; f++) {
				if (f > 0) {
					sb.append(',');
				}				
				
				sb.append(fieldViews.get(f).getId());
			}
		} else {
			sb.append("\",field:\"");
		}
	
		sb.append("\"}");
	}	
	
	/**
	 * The start is inclusive and the end exclusive, so start 2 and end 5 yield three characters.
	 */
	public String getName() {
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
	
	public int getWordCount() {
		return 1;
	}
	
	public Word getWord(int i) {
		return selectedWord;
	}

	public Word getSelectedWord() {
		return selectedWord;
	}
	
	public abstract void selectWord(int index);
	
	public abstract int getSelectedPos();
	
	public void addFieldView(FieldView fieldView) {
		fieldViews.add(fieldView);
	}
	
	public void clearFieldView() {
		fieldViews.clear();
	}	
}
