package com.quatafen.dm.query.search;

// 聚合短语，顶层聚合时带有count参数
class AggrPhrase extends IIlIlIlIllIlllll {
	private AggrWord aggrWord; // Lexical Word，聚合词
	private String countParam; // Optional，只有顶层聚合才会有count参数

	public AggrPhrase(llIIlllIIlIIllIl[] words, int start, int end, AggrWord aggrWord, String countParam) {
		super(words, start, end);
		this.aggrWord = aggrWord;
		this.countParam = countParam;
	}

	/**
	 * Leaves countParam null, so the phrase is not a top aggregation and prints only the aggregate
	 * word's name.
	 */
	public AggrPhrase(AggrWord aggrWord) {
		this.aggrWord = aggrWord;
	}

	public AggrWord getAggrWord() {
		return aggrWord;
	}

	public void setAggrWord(AggrWord aggrWord) {
		this.aggrWord = aggrWord;
	}

	public String getCountParam() {
		return countParam;
	}

	public void setCountParam(String countParam) {
		this.countParam = countParam;
	}

	public int getType() {
		return aggrWord.getType();
	}

	public int getPositionStyle() {
		return aggrWord.getPositionStyle();
	}

	/**
	 * 得到短语的字符串显示
	 * 
	 * @return String
	 */
	public String toString() {
		if (countParam == null) return aggrWord.getName();
		return aggrWord.getName() + countParam;
	}

	/**
	 * 是否是顶层聚合，带聚合顶层限定条件的表达式
	 * 
	 * @return boolean
	 */
	public boolean isTopAggr() {
		// A non-null countParam is the only mark of a top aggregation; setCountParam(null) turns
		// it off.
		return countParam != null;
	}

	public int getDataType() {
		return aggrWord.getDataType();
	}
}
