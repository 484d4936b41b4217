/*
 * Phrase for an aggregation word such as a total, optionally with a count for top-N queries. The
 * aggregate kind, data type and position style all come from the wrapped AggrWord. A non-null
 * count parameter is the only thing that marks the phrase as top-N.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;

/**
 * 聚合词语义短语 如：‘总计’
 * 
 *
 */
class AggrPhrase extends Phrase { 

	private AggrWord aggrWord; // 汇总词
	private String countParam; // 多少，如前3名销售额=>sum(销售额)前3 order by sum(销售额) desc

	public AggrPhrase(Unit[] nounUnits, int from, int to, AggrWord aggrWord, String countParam) {
		super(nounUnits, from, to);
		this.aggrWord = aggrWord;
		// An explicit count is kept. A top aggregation word without one defaults to "1", so it
		// means top 1. Otherwise countParam stays null and isTopAggr is false. aggrWord must be
		// non-null on this path.
		if (countParam != null) {
			this.countParam = countParam;
		} else if (aggrWord.isTopAggr()) {
			this.countParam = "1";
		}
	}

	/**
	 * Leaves countParam null, so the phrase is not top-N until setCountParam is called.
	 */
	public AggrPhrase(AggrWord aggrWord) {
		this.aggrWord = aggrWord;
	}

	@Override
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

	@Override
	public int getPositionStyle() {
		return aggrWord.getPositionStyle();
	}

	@Override
	public String toString() {
		// The text form is the word's name with the count appended directly, for example the name
		// followed by 3.
		if (countParam == null) {
			return aggrWord.getName();
		} else {
			return aggrWord.getName() + countParam;
		}
	}

	public boolean isSum() {
		return aggrWord.isSum();
	}

	public boolean isCount() {
		return aggrWord.isCount();
	}

	public boolean isAvg() {
		return aggrWord.isAvg();
	}

	public boolean isMax() {
		return aggrWord.isMax();
	}

	public boolean isMin() {
		return aggrWord.isMin();
	}

	@Override
	public boolean isTopAggr() {
		if (countParam != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getOrder() {
		String aggr = aggrWord.getAggregateName();
		// max and maxp sort descending, compared ignoring case; every other aggregate, min
		// included, sorts ascending.
		if (aggr.equalsIgnoreCase("max") || aggr.equalsIgnoreCase("maxp")) {
			return "DESC";
		} else {
			return "ASC"; 
		}
	}

	@Override
	public int getDataType() {
		return aggrWord.getDataType();
	}

	public String getAggregateName() {
		return aggrWord.getAggregateName();
	}
}
