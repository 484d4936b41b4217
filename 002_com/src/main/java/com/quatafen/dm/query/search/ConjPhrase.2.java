package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;

import java.util.ArrayList;
import java.util.List;

//连词短语，由连词把多个短语连接为一个复合短语
class ConjPhrase extends IIlIlIlIllIlllll {
	private ConjWord conjWord; // Lexical Word，连词
	private ArrayList<IIlIlIlIllIlllll> phrases = new ArrayList<IIlIlIlIllIlllll>(); // Sentence
																					// Phrases,
																					// 短语集合

	public ConjPhrase(llIIlllIIlIIllIl[] words, int start, int end, ConjWord conjWord) {
		super(words, start, end);
		this.conjWord = conjWord;
	}

	/**
	 * The copy keeps the conjunction word but starts with an empty phrase list.
	 */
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

	public int getRelation() {
		return conjWord.getRelation();
	}

	public void add(IIlIlIlIllIlllll phrase) {
		phrases.add(phrase);
	}

	public void addFirst(IIlIlIlIllIlllll phrase) {
		phrases.add(0, phrase);
	}

	/**
	 * Sub-phrases must be all aggregate or all non-aggregate, and their table sets must share at
	 * least one table; otherwise RQException.
	 */
	public void checkValidity() {
		boolean isAggr = false, notAggr = false;
		for (IIlIlIlIllIlllll phrase : phrases) {
			phrase.checkValidity();
			if (phrase.isAggr()) {
				isAggr = true;
			} else {
				notAggr = true;
			}
		}
		if (isAggr && notAggr) throw new RQException();

		for (IIlIlIlIllIlllll phrase : phrases) {
			this.tableSet = Analyzer.isect(this.tableSet, phrase.getTableSet());
			if (this.tableSet.length == 0) throw new RQException(); // Conj
																	// Phrase表的标签名称必须统一
		}
	}

	public boolean isAggr() {
		// Checking only the first phrase is enough because checkValidity forbids mixing; an empty
		// list throws.
		return phrases.get(0).isAggr();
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

	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		IIlIlIlIllIlllll phrase = phrases.get(0);
		FieldView[] fieldSet = phrase.getFieldSet();
		List<IlIlIlllIlIllIII> list = phrase.toPhraseInfo(tableWord);

		for (int i = 1; i < phrases.size(); ++i) {
			phrase = phrases.get(i);
			List<IlIlIlllIlIllIII> curList = phrase.toPhraseInfo(tableWord);
			FieldView[] curFieldSet = phrase.getFieldSet();
			// Equal field sets pair conditions by position, which needs curList to be at least as
			// long as list.
			if (Analyzer.isEquals(fieldSet, curFieldSet)) {
				// 字段集合完全相同，将表达式进行与或运算
				int size = list.size();
				for (int j = 0; j < size; ++j) {
					list.get(j).conj(curList.get(j), this);
				}
			} else {
				// 字段集合不同，与已有的各个条件两两组合
				fieldSet = null;
				List<IlIlIlllIlIllIII> newList = new ArrayList<IlIlIlllIlIllIII>();
				for (IlIlIlllIlIllIII pi1 : list) {
					for (IlIlIlllIlIllIII pi2 : curList) {
						// pi1 is copied so that each pairing starts from the original condition.
						IlIlIlllIlIllIII combined = new IlIlIlllIlIllIII(pi1);
						combined.conj(pi2, this);
						newList.add(combined);
					}
				}
				list = newList;
			}
		}
		return list;
	}

	public IlIlIlllIlIllIII toWhere(FieldView aggrField) {
		IlIlIlllIlIllIII phraseInfo = null;
		for (IIlIlIlIllIlllll phrase : phrases) {
			IlIlIlllIlIllIII pi = phrase.toWhere(aggrField);
			// One sub-phrase without a where condition drops the whole conjunction.
			if (pi == null) return null;
			if (phraseInfo == null) phraseInfo = pi;
			else {
				phraseInfo.conj(pi, this);
			}
		}
		return phraseInfo;
	}

	public String toHavingString(IlIlIlllIlIllIII[] phraseInfos) {
		String conj;
		if (getRelation() == 0) conj = " && ";
		else conj = " || ";

		StringBuffer sb = null;
		for (IIlIlIlIllIlllll phrase : phrases) {
			String havingString = phrase.toHavingString(phraseInfos);
			// A null from any sub-phrase makes the whole having string null.
			if (havingString == null) return null;
			
			if (sb == null) sb = new StringBuffer(128);
			else sb.append(conj);
			sb.append('(');
			sb.append(havingString);
			sb.append(')');
		}
		return sb.toString();
	}

	public void getAggrPhrase(List<IIlIIIllIIllllII> aggrList) {
		for (IIlIlIlIllIlllll phrase : phrases) {
			phrase.getAggrPhrase(aggrList);
		}
	}

	/**
	 * 得到短语的字符串显示
	 * 
	 * @return String
	 */
	public String toString() {
		String str = null;
		for (IIlIlIlIllIlllll phrase : phrases) {
			if (str == null) {
				str = phrase.toString();
			} else {
				str += ' ' + conjWord.getName() + ' ' + phrase.toString();
			}
		}
		return str;
	}

	/**
	 * 获取连接数
	 * 
	 * @return int
	 */
	public int getConjCount() {
		return phrases.size();
	}
}
