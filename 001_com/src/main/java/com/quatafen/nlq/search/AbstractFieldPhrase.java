/*
 * Base for semantic phrases that already resolve to a table field, with an optional aggregation
 * phrase attached. Subclasses supply the field view, alias, aggregate name and MQL output. The
 * top-aggregation test here comes from the attached aggregation phrase, and every such phrase
 * reports itself as a compute phrase.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.IFieldView;

/**
 * 已经识别出字段的语义短语(抽象类) 如：‘订单所在省份’
 * 
 *
 */
abstract class AbstractFieldPhrase extends Phrase { 

	protected AggrPhrase aggrPhrase; // 聚合词语义短语

	public AbstractFieldPhrase(Phrase childPhrase) {
		super(childPhrase);
	}

	public boolean isDim() {
		return false;
	}

	public AbstractFieldPhrase(Unit[] nounUnits, int from, int to) {
		super(nounUnits, from, to);
	}

	/**
	 * 得到数据表字段的别名
	 * 
	 */
	public abstract String toAliasName(); 

	/**
	 * 得到语义短语对应的字段视图，没有字段返回null
	 */
	public abstract IFieldView getFieldView(); 

	@Override
	public boolean isTopAggr() {
		// True only when an aggregation phrase is attached and AggrPhrase.isTopAggr holds for it,
		// which happens when it carries a count parameter such as a top-3 ranking. A null
		// aggrPhrase counts as not top.
		if (aggrPhrase != null && aggrPhrase.isTopAggr()) {
			return true;
		}
		return false;
	}

	@Override
	public abstract boolean isAggr();

	public boolean isValidAggr(AggrPhrase aggrPhrase) {
		return isValidAggr(aggrPhrase.getAggrWord());
	}

	public abstract boolean isValidAggr(AggrWord aggrWord);


	@Override
	public boolean isComputePhrase() {
		return true;
	}

	public abstract AggrPhrase getAggrPhrase();

	/**
	 * 得到聚合词函数名
	 */
	public abstract String getAggrName();

	/**
	 * Stores the phrase directly and runs none of the logic a subclass puts in setAggrPhrase.
	 */
	public void resetAggrPhrase(AggrPhrase aggrPhrase) {
		this.aggrPhrase = aggrPhrase;
	}

	/**
	 * 设置聚合词语义短语 本语义短语如果没有业务意义，把语义短语的词设置成聚合词的
	 */
	public abstract void setAggrPhrase(AggrPhrase aggrPhrase);

	public abstract void setAggrWord(AggrWord aggrWord);

	/**
	 * 输出语义短语的MQL子表达式
	 * 
	 */
	public abstract PhraseInfo toAggrPhraseInfo(String aliasName);

	@Override
	public abstract PhraseInfo toPhraseInfo();

	/**
	 * Not supported at this level; it throws unless a subclass overrides it.
	 */
	public PhraseInfo toTopPhraseInfo() {
		throw new RuntimeException();
	}

	/**
	 * 生成mql语句
	 * 
	 */
	public abstract String toMQL();



}
