package com.quatafen.dm.query.search;

/**
 * 表示单词短语
 *
 */
class WordPhrase extends Unit {

	/**
	 * 单词列表
	 */
	private WordGroup wordGroup;

	/**
	 * 选中的单词位置
	 */
	private int selectedPos;

	/**
	 * 构造函数
	 * @param text 文本
	 * @param startPos 开始位置
	 * @param endPos 结束位置
	 * @param wordGroup 单词列表
	 */
	public WordPhrase(String text, int startPos, int endPos, WordGroup wordGroup) {
		super(text, startPos, endPos);
		this.wordGroup = wordGroup;
	}

	/**
	 * 构造函数
	 * @param word
	 */
	public WordPhrase(Word word) {
		// No text or position is given, so the base class keeps its defaults.
		super();
		wordGroup = new WordGroup(word);
	}

	/**
	 * 构造函数
	 * @param text 文本
	 * @param startPos 开始位置
	 * @param endPos 结束位置
	 * @param word 词
	 */
	public WordPhrase(String text, int startPos, int endPos, Word word) {
		super(text, startPos, endPos);
		wordGroup = new WordGroup(word);
	}

	/**
	 * 返回单词列表
	 * @return WordGroup
	 */
	public WordGroup getWordGroup() {
		return wordGroup;
	}

	/**
	 * 设置单词列表
	 * @param wordGroup 词列表
	 */
	public void setWordGroup(WordGroup wordGroup) {
		this.wordGroup = wordGroup;
	}

	/**
	 * WordGroup is rebuilt with an array one longer, so the old group object is never changed.
	 */
	public void addWord(Word word) {
		Word[] words = wordGroup.getWords();
		int c = words.length;
		Word[] ws = new Word[c + 1];
		System.arraycopy(words, 0, ws, 0, c);
		ws[c] = word;
		wordGroup = new WordGroup(ws);
	}

	/**
	 * The new words are placed after the existing ones, and their order is kept.
	 */
	public void addWords(WordGroup newWords) {
		Word[] words1 = wordGroup.getWords();
		Word[] words2 = newWords.getWords();
		int c1 = words1.length;
		int c2 = words2.length;
		Word[] ws = new Word[c1 + c2];
		System.arraycopy(words1, 0, ws, 0, c1);
		System.arraycopy(words2, 0, ws, c1, c2);
		wordGroup = new WordGroup(ws);
	}

	/**
	 * 返回单词个数
	 * @return int
	 */
	public int getWordCount() {
		return wordGroup.getWordCount();
	}

	/**
	 * 返回指定位置的单词
	 * @param index 位置
	 * @return Word
	 */
	public Word getWord(int index) {
		return wordGroup.getWord(index);
	}

	/**
	 * 选中指定位置的词
	 * @param pos
	 */
	public void selectWord(int pos) {
		// This also sets the inherited selectedWord. An index out of range fails in
		// WordGroup.getWord.
		selectedPos = pos;
		selectedWord = wordGroup.getWord(selectedPos);
	}

	/**
	 * 返回被选择的词的位置
	 * @return
	 */
	public int getSelectedPos() {
		return selectedPos;
	}
}
