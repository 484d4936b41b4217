package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.StringType;
import com.quatafen.nlr.config.ValueWord;
import com.quatafen.nlr.config.Word;
import com.quatafen.nlr.config.WordGroup;

/**
 * 待识别的单位，准备转为未知词
 *
 */
class UnknownUnit extends Unit{
	private Word word; // 词
	private StringType stringType; // 字符串类型
	
	/**
	 * 构造函数
	 * @param sentence 自然语言句子
	 * @param startPos 开始位置
	 * @param endPos 结束位置
	 * @param stringType 字符串类型
	 */
	public UnknownUnit(String sentence, int startPos, int endPos, StringType stringType){
		super(sentence, startPos, endPos);
		this.stringType = stringType;
	}
	
	/**
	 * 获取指定序号的词
	 * @param order 序号
	 * @return 指定序号的词
	 */
	public Word getWord(int order) {
		// The word is built on first use and cached; the order argument is ignored because there
		// is only one candidate.
		if(word == null){
			ValueWord valueWord = new ValueWord(getName());
			// The word takes the unit's text as its name and carries the string type passed to the
			// constructor.
			valueWord.setType(stringType);
			word = valueWord;
		}
		return word;
	}

	/**
	 * 选择词
	 * @param order 序号
	 */
	public void selectWord(int order) {
		if(word == null){
			ValueWord valueWord = new ValueWord(getName());
			valueWord.setType(stringType);
			word = valueWord;
		}
	}

	/**
	 * 获取选中的词的位置
	 * @return 位置
	 */
	public int getSelectedPos() {
		// There is only ever one candidate, so its position is always 0.
		return 0;
	}

	/**
	 * 获取选中的词
	 * @return 词
	 */
	public Word getSelectedWord(){
		// Returns null until getWord or selectWord has been called.
		return word;
	}

	/**
	 * 给单位添加候选词，不支持
	 * @param wordGroup 候选词
	 */
	public Unit addWords(WordGroup wordGroup) {
		// Always throws; an unknown unit cannot take candidate words.
		throw new CommandException();
	}
}
