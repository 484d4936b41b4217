package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Field;

/**
 * 表示维短语
 *
 */
class DimPhrase extends IIlIlIlIllIlllll {
	private DimWord dimWord; // 维词
	
	/**
	 * 构造函数
	 * @param wordArray 词短语
	 * @param start 短语开始位置
	 * @param end 短语结束位置
	 * @param dimWord 维词
	 */
	public DimPhrase(llIIlllIIlIIllIl[] wordArray, int start, int end, DimWord dimWord) {
		super(wordArray, start, end);
		this.dimWord = dimWord;
		// dimWord must not be null, because its sets are read right away.
		fieldSet = dimWord.getFieldSet();
		tableSet = dimWord.getTableSet();
	}

	/**
	 * 返回短语类型
	 * @return int
	 * @see llIIlllIIlIIllIl#TYPE_DIM
	 */
	@Override
	public int getType() {
		return TYPE_DIM;
	}

	/**
	 * 返回维词
	 * @return DimWord
	 */
	public DimWord getDimWord() {
		return dimWord;
	}

	/**
	 * 设置维词
	 * @param dimWord
	 */
	public void setDimWord(DimWord dimWord) {
		// Replacing the word does not refresh fieldSet or tableSet. They still reflect the word
		// given to the constructor.
		this.dimWord = dimWord;
	}

	/**
	 * 返回短语代表的维
	 * @return Field
	 */
	public Field getDim() {
		return dimWord.getDim();
	}

	
	/**
	 * 返回短语字符形式
	 * @return String
	 */
	@Override
	public String toString() {
		return dimWord.getName();
	}
}
