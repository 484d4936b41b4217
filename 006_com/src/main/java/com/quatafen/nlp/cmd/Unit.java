/*
 * Base class for one piece of a split command, located by start and end offsets in the sentence;
 * subclasses supply the candidate words and the selected one. getName cuts the text with
 * substring, so endPos is exclusive and must not be less than startPos, including after setEndPos.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Word;

/**
 * 单元。命令拆分后的一段文字，对应一个或多个候选词
 *
 */
public abstract class Unit {
	protected String sentence;
	protected int startPos;
	protected int endPos;

	public Unit() {
	}

	public Unit(String sentence, int startPos, int endPos) {
		this.sentence = sentence;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	/**
	 * 获取此单元的字符串
	 */
	public String getName() {
		return sentence.substring(startPos, endPos);
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	/**
	 * 返回此单元对应词的数量
	 */
	public int getWordCount() {
		return 1;
	}

	public abstract Word getWord(int i);

	public abstract void selectWord(int pos);

	public abstract int getSelectedPos();

	public abstract Word getSelectedWord();

	/**
	 * 是否是标识符类型的参数
	 */
	public abstract boolean isIdentParam();

	/**
	 * 取参数词，没有时抛出异常
	 */
	public abstract ParamWord selectParamWord();

	/**
	 * 是否是小括号
	 */
	public boolean isParen() {
		return false;
	}
}
