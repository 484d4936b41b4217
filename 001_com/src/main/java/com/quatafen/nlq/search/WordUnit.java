package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.lexicon.WordGroup;

/**
 * MQL表达式构造过程中的单位中的一种。
 * 将一个字或多个连续的字构成的词成为WordUnit
 */
class WordUnit extends Unit {
	// 属性
	private WordGroup wordGroup;
	/**
	 * Defaults to 0 until a word is selected, matching the first word of the group.
	 */
	private int selectedPos;
	
	/**
	 * 构造单词单位
	 * @param sentence 语句
	 * @param startPos 开始位置
	 * @param endPos 结束位置
	 * @param wordGroup 词组
	 */
	public WordUnit(String sentence, int startPos, int endPos, WordGroup wordGroup) {
		super(sentence, startPos, endPos);
		this.wordGroup = wordGroup;
	}
	
	/**
	 * 构造单词单位
	 * @param word 单词
	 */
	public WordUnit(Word word) {
		// This constructor leaves the sentence positions at the Unit defaults.
		wordGroup = new WordGroup(word);
	}
	
	/**
	 * 构造单词单位
	 * @param sentence 语句
	 * @param startPos 开始位置
	 * @param endPos 结束位置
	 * @param word 单词
	 */
	public WordUnit(String sentence, int startPos, int endPos, Word word) {
		super(sentence, startPos, endPos);
		wordGroup = new WordGroup(word);
	}
	
	/**
	 * 取单词组
	 * @return WordGroup
	 */
	public WordGroup getWordGroup() {
		return wordGroup;
	}
	
	/**
	 * 设置新的单词组。本方法一般用在词组修正时
	 * @param wordGroup 新的单词组
	 */
	public void setWordGroup(WordGroup wordGroup) {
		this.wordGroup = wordGroup;
	}
	
	/**
	 * 追加一个单词。一般用在字段或子字段都是多词时进行词匹配时，比如客户编码_BP NNP，这样的词要能在枚举中找到
	 * @param word 单词
	 */
	public void addWord(Word word) {
		// The group is rebuilt rather than mutated, so other holders of the old WordGroup keep the
		// old words.
		Word[] words = this.wordGroup.getWords();
		int count = words.length;
		Word[] newWords = new Word[count + 1];
		System.arraycopy(words, 0, newWords, 0, count);
		newWords[count] = word;
		this.wordGroup = new WordGroup(newWords);
	}
	
	/**
	 * 向本词组后追加一个词组
	 */
	public void addWords(WordGroup wordGroup2) {
		Word[] words1 = wordGroup.getWords();
		Word[] words2 = wordGroup2.getWords();
		int count1 = words1.length;
		int count2 = words2.length;
		// The appended group's words follow this group's words, preserving both orders.
		Word[] newWords = new Word[count1 + count2];
		System.arraycopy(words1, 0, newWords, 0, count1);
		System.arraycopy(words2, 0, newWords, count1, count2);
		this.wordGroup = new WordGroup(newWords);
	}
	
	/**
	 * 取其包含的词数
	 * @return int
	 */
	@Override
	public int getWordCount() {
		return wordGroup.getWordCount();
	}
	
	/**
	 * 取其下标处的单词
	 * @return 所选单词
	 */
	@Override
	public Word getWord(int i) {
		return wordGroup.getWord(i);
	}
	
	/**
	 * 选择指定位置的词
	 * @param pos 所选单词的位置
	 */
	@Override
	public void selectWord(int pos) {
		this.selectedPos = pos;
		// Out-of-range positions surface from WordGroup.getWord; selectedPos is set before that
		// lookup.
		selectedWord = wordGroup.getWord(pos);
	}
	
	/**
	 * 从当前词组中选择一个属于指定表的字段词，选中的话会把结果放在selectedWord中
	 * @param table 表视图
	 * @return 选中返回true
	 */
	@Override
	public boolean selectFieldWord(TableView table) {
		WordGroup wordGroup = this.wordGroup;
		int count = wordGroup.getWordCount();
		for (int i = 0; i < count; i++) {
			Word word = wordGroup.getWord(i);
			// The first field word of the given table wins, checked by table identity.
			if (word.getTableView() == table && word instanceof FieldWord) {
				this.selectedPos = i;
				this.selectedWord = word;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 取所选单词的下标位置
	 * @return int
	 */
	@Override
	public int getSelectedPos() {
		return selectedPos;
	}
	
	/**
	 * 其是否有between词
	 * @return boolean
	 */
	@Override
	public boolean hasBetweenWord() {
		for (Word word : wordGroup.getWords()) {
			// Only relation words flagged as between count; other relation words are skipped.
			if (word instanceof RelationWord) {
				if (((RelationWord)word).isBetween()) {
					return true;
				}
			}
		}
		return false;
	}
}
