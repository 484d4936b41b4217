/*
 * Represents one piece of the sentence, located by startPos (inclusive) and endPos (exclusive) in
 * the sentence string, together with its selected word and the fields linked to it. The base class
 * reports a single word. Subclasses decide how a word gets selected and what position it has.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Word;

import java.util.ArrayList;

/**
 * 单元。一个词组由一个或多个单元组成，每个单元包含一个词
 *
 */
public abstract class Unit {
	protected String sentence;
	protected int startPos;
	protected int endPos;
	protected Word selectedWord;//此单元对应的多个词中，当前选中的词
	/**
	 * Starts empty. addFieldView allows duplicates, and clearFieldView empties the list.
	 */
	private ArrayList<FieldView> fieldViews = new ArrayList<FieldView>(2);//单元对应的字段
	
	public Unit() {
	}
	
	public Unit(String sentence, int startPos, int endPos) {
		this.sentence = sentence;
		this.startPos = startPos;
		this.endPos = endPos;
	}
	
	/**
	 * Needs a non-null selectedWord. The name is written between quotes without escaping. field is
	 * always present: names are joined by commas, for example A and B give field:"A,B", and it is
	 * an empty string when no field is linked.
	 */
	public void toJSON(StringBuffer sb) {
		sb.append("{name:\"");
		sb.append(getName());
		sb.append("\",position:");
		sb.append(startPos);
		sb.append(",type:\"");
		sb.append(selectedWord.getWordType());
		int fcount = fieldViews.size();
		if (fcount > 0) {
			sb.append("\",field:\"");
			for (int f = 0; f < fcount; ++f) {
				if (f > 0) {
					sb.append(',');
				}
				
				sb.append(fieldViews.get(f).getName());
			}
		} else {
			sb.append("\",field:\"");
		}
		
		sb.append("\"}");
	}

	/**
	 * 获取此单元的字符串
	 */
	public String getName() {
		// For example, sentence "abcde" with positions 1 and 3 gives "bc".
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
	 * 返回此单元对应词的数量。例如:“人数” 此单元有三个词：“人口总数”、“人口总和”、“人数”
	 */
	public int getWordCount() {
		// In the base class getWord ignores its index and returns the selected word. Units with
		// several candidate words override both methods.
		return 1;
	}
	
	/**
	 * 返回第i个词。一个单元可能对应多个词，例如:“人数” 此单元有三个词：“人口总数”、“人口总和”、“人数”
	 */
	public Word getWord(int i) {
		return selectedWord;
	}
	
	/**
	 * 返回选中的词。一个单元可能对应多个词，例如:“人数” 此单元有三个词：“人口总数”、“人口总和”、“人数”
	 */
	public Word getSelectedWord() {
		return selectedWord;
	}
	
	/**
	 * 设置选中的词。例如：“教授”有三个含义：职称，自己，前缀 从0开始，那么pos=2时选中"教授"这个词的前缀含义
	 */
	public abstract void selectWord(int pos);
	
	/**
	 * 对配置的词，选择正确的词
	 */
	public boolean selectFieldWord(TableView table) {
		// The base class never picks a word, and returns false.
		return false;
	}
	
	public boolean hasBetweenWord() {
		return false;
	}
	
	/**
	 * 获取选中的位置。例如：“教授”有三个含义：职称，自己，前缀 从0开始，那么selectedPos=2时表示选中"教授"这个词的前缀含义
	 */
	public abstract int getSelectedPos();
	
	/**
	 * 为此单元添加字段
	 */
	public void addFieldView(FieldView fieldView) {
		fieldViews.add(fieldView);
	}

	/**
	 * 删除为此单元的字段
	 */
	public void clearFieldView() {
		fieldViews.clear();
	}
}
