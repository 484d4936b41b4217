/*
 * Joins several child phrases under one conjunction word, keeping them in order, and turns them
 * into combined query conditions. Children are added with add or addFirst. checkValidity then
 * requires them to be either all aggregate or all detail, and narrows tableSet to the tables they
 * share. toPhraseInfo, toWhere and toHavingString each walk the children in list order. They merge
 * the children's results through PhraseInfo.conj, or through " && " or " || " as chosen by the
 * conjunction's relation.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 连词短语
 * 
 */
class ConjPhrase extends Phrase {
	private ConjWord conjWord;
	// 子句列表
	private ArrayList<Phrase> phraseList = new ArrayList<Phrase>();

	public ConjPhrase(Unit[] units, int beginUnit, int endUnit, ConjWord conjWord) {
		super(units, beginUnit, endUnit);
		this.conjWord = conjWord;
	}

	public ConjPhrase(ConjPhrase phrase) {
		super(phrase);
		this.conjWord = phrase.conjWord;
	}

	public ConjWord getConjWord() {
		return conjWord;
	}

	public void setConjWord(ConjWord conjWord) {
		this.conjWord = conjWord;
	}

	/**
	 * Needs a conjWord to be set. Callers compare the result with ConjWord.AND and treat any other
	 * value as OR.
	 */
	public int getRelation() {
		return conjWord.getRelation();
	}

	public void add(Phrase phrase) {
		phraseList.add(phrase);
	}

	/**
	 * Inserting at index 0 makes this child the one that decides isAggr and the starting field set
	 * in toPhraseInfo.
	 */
	public void addFirst(Phrase phrase) {
		phraseList.add(0, phrase);
	}

	public void checkValidity() {
		// 检查子句中是否既有聚合又有非聚合
		boolean isAggr = false; // 聚合
		boolean isNotAggr = false; // 非聚合
		for (Phrase phrase : phraseList) {
			// Each child is validated first, so an invalid child's exception propagates before the
			// mixed-type check runs.
			phrase.checkValidity();
			if (phrase.isAggr()) {
				isAggr = true;
			} else {
				isNotAggr = true;
			}
		}
		// andData|orData表达式中既有聚合数据又有明细数据，这种表达式不合法
		if (isAggr && isNotAggr) {
			// A conjunction mixing aggregate and detail conditions cannot become a single where or
			// having clause, so it is rejected.
			throw new RQException();
		}
		// 子句涉及的表必须有交集
		for (Phrase phrase : phraseList) {
			// tableSet is intersected with each child in turn. Only an empty array is an error; a
			// null result passes.
			tableSet = Analyzer.isect(tableSet, phrase.getTableSet());
			if (tableSet != null && tableSet.length == 0) {
				throw new RQException();
			}
		}
	}

	public boolean isAggr() {
		// Reads only the first child. After checkValidity all children agree, so this stands for
		// all of them. An empty list throws IndexOutOfBoundsException.
		return phraseList.get(0).isAggr();
	}

	public boolean isWhere() {
		return !isAggr();
	}

	public boolean isHaving() {
		return isAggr();
	}

	public ConjPhrase newInstance() {
		return new ConjPhrase(this);
	}

	public boolean isRelation() {
		return true;
	}

	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		Phrase phrase = phraseList.get(0);
		FieldView[] fieldSet = phrase.getFieldSet();
		// This local list shadows the field. The children are read through this.phraseList below.
		List<PhraseInfo> phraseList = phrase.toPhraseInfo(tableWord);
		for (int si = 1, ss = this.phraseList.size(); si < ss; si++) {
			phrase = this.phraseList.get(si);
			List<PhraseInfo> newList = phrase.toPhraseInfo(tableWord);
			FieldView[] newFieldSet = phrase.getFieldSet();
			// Same field sets pair items index by index: children with 2 and 2 items give 2 merged
			// items. Different field sets give the cross product: 2 and 3 items give 6.
			if (Analyzer.isEquals(fieldSet, newFieldSet)) {
				// 字段列表完全一致，没有交叉项
				for (int i = 0, size = phraseList.size(); i < size; i++) {
					PhraseInfo pItem1 = phraseList.get(i);
					PhraseInfo pItem2 = newList.get(i);
					// 合并新项
					pItem1.conj(pItem2, this);
				}
			} else {
				fieldSet = null;
				// 两两交叉合并新项
				List<PhraseInfo> newPhraseList = new ArrayList<PhraseInfo>();
				for (PhraseInfo pItem1 : phraseList) {
					for (PhraseInfo pItem2 : newList) {
						// Each pairing gets its own copy, so pItem1 can be combined with every
						// item of newList.
						PhraseInfo pItem = new PhraseInfo(pItem1);
						pItem.conj(pItem2, this);
						newPhraseList.add(pItem);
					}
				}
				phraseList = newPhraseList;
			}
		}
		return phraseList;
	}

	public PhraseInfo toWhere(FieldView aggrField) {
		// The first child's PhraseInfo becomes the accumulator and later ones are conj'ed into it.
		// Any child returning null makes the whole result null. An empty list also yields null.
		PhraseInfo pi = null;
		for (Phrase phrase : phraseList) {
			PhraseInfo newPI = phrase.toWhere(aggrField);
			if (newPI == null) {
				return null;
			}
			if (pi == null) {
				pi = newPI;
			} else {
				pi.conj(newPI, this);
			}
		}
		return pi;
	}

	public String toHavingString(PhraseInfo[] newValuePIs) {
		// Each child's text is wrapped in parentheses, so two children give "(a) && (b)" or "(a)
		// || (b)". If any child returns null, the result is null.
		String conj = (getRelation() == ConjWord.AND ? " && " : " || ");
		StringBuffer sb = null;
		for (Phrase phrase : phraseList) {
			String newValueDql = phrase.toHavingString(newValuePIs);
			if (newValueDql == null) {
				return null;
			}
			if (sb == null) {
				sb = new StringBuffer(128);
			} else {
				sb.append(conj);
			}
			sb.append('(');
			sb.append(newValueDql);
			sb.append(')');
		}
		return sb.toString();
	}

	/**
	 * Fills the caller's list with the aggregate phrases of every child, in child order.
	 */
	public void getAggrPhrase(List<FieldPhrase> being2PIList) {
		for (Phrase phrase : phraseList) {
			phrase.getAggrPhrase(being2PIList);
		}
	}

	public String toString() {
		String displayName = null;
		for (Phrase phrase : phraseList) {
			if (displayName == null) {
				displayName = phrase.toString();
			} else {
				// Two children print as "x and y", with the conjunction word's name between them.
				// An empty list returns null.
				displayName = displayName + ' ' + conjWord.getName() + ' ' + phrase.toString();
			}
		}
		return displayName;
	}

	/**
	 * 返回子句的数量
	 * 
	 * @return int 子句的数量
	 */
	public int getConjCount() {
		return phraseList.size();
	}
}
