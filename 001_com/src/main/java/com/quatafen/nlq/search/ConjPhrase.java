/*
 * Groups two or more filter phrases into one condition over a single table view. The phrases are
 * either joined by a conjunction word or simply listed side by side with no word. Children are
 * added through add or addFirst, which adopt the first non-null table view seen and reject a
 * different one. Aggregation, parameter and start-position queries defer to the first child.
 * toString renders the group as text, and toPhraseInfo folds each child's PhraseInfo into one
 * using the group's relation.
 */
package com.quatafen.nlq.search;

import com.quatafen.common.RQException;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.TableView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 条件短语（两个以上短语的关联关系）
 * 
 * 如：婴儿奶粉和电器中大于2000的记录
 */
class ConjPhrase extends Phrase {

	/**
	 * Null when the phrases were only listed side by side; getRelation then reports AND and
	 * toString separates children with spaces.
	 */
	private ConjWord conjWord; // 关联词
	/**
	 * Child phrases in sentence order; many getters read element 0, so they throw
	 * IndexOutOfBoundsException while this is empty.
	 */
	private ArrayList<Phrase> phraseList = new ArrayList<Phrase>();

	/**
	 * Goes through add, so the table view comes from the first child that has one, and a different
	 * view in the second child throws; conjWord stays null.
	 */
	public ConjPhrase(Phrase phrase1, Phrase phrase2) {
		add(phrase1);
		add(phrase2);
	}

	/**
	 * Starts with no children; at least one must be added before isAggr, getStartPos or
	 * toPhraseInfo are called.
	 */
	public ConjPhrase(Unit[] units, int start, int end, ConjWord conjWord) {
		super(units, start, end);
		this.conjWord = conjWord;
	}

	/**
	 * Copies the children into this object's own list, so later adds to the copy leave the source
	 * group unchanged; the child phrases themselves are shared.
	 */
	public ConjPhrase(ConjPhrase another) {
		super(another);
		conjWord = another.conjWord;
		phraseList.addAll(another.phraseList);
	}

	public ConjWord getConjWord() {
		return conjWord;
	}

	public String getConjWordName() {
		return conjWord.getName();
	}

	public void setConjWord(ConjWord conjWord) {
		this.conjWord = conjWord;
	}

	/**
	 * 关联的关系，没有关联词时为0（与）
	 */
	public int getRelation() {
		if (conjWord == null) { // 是列举并列的结果
			return ConjWord.AND;
		} else {
			return conjWord.getRelation();
		}
	}

	/**
	 * Appends at the end. A child with a null table view is accepted unchecked; views are compared
	 * by reference, so two distinct view objects throw even if alike.
	 */
	public void add(Phrase phrase) {
		TableView tv2 = phrase.getTableView();
		// 添加的短语必须针对同一个表视图
		if (tv2 != null) {
			if (tableView == null) {
				tableView = tv2;
			} else {
				if (tableView != tv2) { // 不同的表视图
					throw new RQException();
				}
			}
		}
		phraseList.add(phrase);
	}

	/**
	 * Same table view rule as add, but inserts before all current children, which changes the
	 * phrase that isAggr, getStartPos and toPhraseInfo read first.
	 */
	public void addFirst(Phrase phrase) {
		TableView tv2 = phrase.getTableView();
		// 添加的短语必须针对同一个表视图
		if (tv2 != null) {
			if (tableView == null) {
				tableView = tv2;
			} else {
				if (tableView != tv2) { // 不同的表视图
					throw new RQException();
				}
			}
		}
		phraseList.add(0, phrase);
	}

	/**
	 * 检查条件组中不能同时有聚合条件和非聚合条件
	 * 
	 * 同时检查短语自身的合法性
	 */
	public void checkValidity() {
		boolean hasAggr = false; // 聚合
		boolean hasField = false; // 非聚合
		// Each child's own check runs first, so its exception comes before the mixing check; an
		// empty group passes.
		for (Phrase phrase : phraseList) {
			phrase.checkValidity();
			if (phrase.isAggr()) {
				hasAggr = true;
			} else {
				hasField = true;
			}
		}
		if (hasAggr && hasField) {
			throw new RQException();
		}
	}

	/**
	 * 检查两个短语能否关联
	 * 
	 * @param phrase1 第一个短语
	 * @param phrase2 第二个短语
	 * @return true：有效，false：无效
	 */
	public boolean checkValidity(Phrase phrase1, Phrase phrase2) {
		// 不能是一个是聚合，一个是非聚合
		if (phrase1.isAggr()) {
			if (!phrase2.isAggr()) {
				return false;
			}
		} else {
			if (phrase2.isAggr()) {
				return false;
			}
		}

		// 其中一个没有表视图时不检查
		TableView tableView1 = phrase1.getTableView();
		TableView tableView2 = phrase2.getTableView();
		// If either view is null, that side is not bound to a table yet, so the pair is accepted.
		if (tableView1 != null && tableView2 != null) {
			// 表视图不同
			if (tableView1 != tableView2) {
				return false;
			}
		}
		return true;
	}

	public boolean isAggr() {
		// Reads only the first child; checkValidity is what rejects groups that mix aggregate and
		// non-aggregate children.
		return phraseList.get(0).isAggr();
	}

	public boolean isParam() {
		return phraseList.get(0).isParam();
	}

	public AggrWord getAggrWord() {
		return phraseList.get(0).getAggrWord();
	}

	public ConjPhrase newInstance() {
		return new ConjPhrase(this);
	}

	public void getAggrPhrase(List<AbstractFieldPhrase> list) {
		for (Phrase phrase : phraseList) {
			phrase.getAggrPhrase(list);
		}
	}

	public TableEntityPhrase getTableEntityPhrase() {
		for (Phrase phrase : phraseList) {
			TableEntityPhrase tp = phrase.getTableEntityPhrase();
			if (tp != null) {
				return tp;
			}
		}
		return null;
	}

	/**
	 * 获取两个条件组合并处理之后得到的内容
	 */
	public String toString() {
		String strVal = null; // 合并结果
		// Adjacent value phrases that pair up are rendered together by the first one, and i skips
		// the second. For children A, B, C where A pairs with B, the result is A.toString(B), a
		// space, then C.
		if (conjWord == null) { // 是列举并列的结果
			int cpSize = phraseList.size();
			for (int i = 0; i < cpSize; i++) {
				Phrase curPhrase = phraseList.get(i); // 当前短语
				String curPhraseVal = null; // 短语值
				if (curPhrase instanceof AbstractValuePhrase) {
					if (i + 1 < cpSize) { // 下一个存在
						AbstractValuePhrase vp = (AbstractValuePhrase) curPhrase; // 当前短语
						Phrase nextPhrase = phraseList.get(i + 1); // 下一个短语
						if (vp.isPaired(nextPhrase)) { // 可以配对
							curPhraseVal = vp.toString(nextPhrase); // 两个短语联合的字符形式
							i += 1;
						} else {
							curPhraseVal = curPhrase.toString();
						}
					} else {
						curPhraseVal = curPhrase.toString();
					}
				} else {
					curPhraseVal = curPhrase.toString();
				}

				if (strVal == null) { // 第一项
					strVal = curPhraseVal;
				} else {
					strVal += " " + curPhraseVal; // 以空格分隔
				}
			}
			return strVal;
		} else { // 正常的并列逻辑结果
			// With a conjunction word named w, children A, B, C become "A w B w C".
			for (Phrase phrase : phraseList) {
				String val = phrase.toString();
				if (strVal == null) { // 第1个
					strVal = val;
				} else {
					strVal += " " + conjWord.getName() + " " + val;
				}
			}
		}
		return strVal;
	}

	public int getConjCount() {
		return phraseList.size();
	}

	public int getStartPos() {
		return phraseList.get(0).getStartPos();
	}

	/**
	 * Measures from the first child's start to the end position of the unit just before the last
	 * child's end index, because that end index is exclusive.
	 */
	public int getLen() {
		int start = getStartPos();
		int end = phraseList.get(phraseList.size() - 1).getEnd();
		int endPos = units[end - 1].getEndPos();
		return endPos - start;
	}

	public String getArgJSON() {
		String json = null;
		for (Phrase phrase : phraseList) {
			String curJSON = phrase.getArgJSON();
			// Children reporting "null" in any case are dropped; "a", "NULL", "b" give "a,b", and
			// if nothing remains the literal "null" is returned.
			if (curJSON.equalsIgnoreCase("null")) {
				continue;
			}

			if (json == null) {
				json = curJSON;
			} else {
				json += "," + curJSON;
			}
		}

		if (json == null) {
			return "null";
		} else {
			return json;
		}
	}

	public boolean isFilterPhrase() {
		return true;
	}

	public FieldCluster getFieldCluster() {
		for (Phrase phrase : phraseList) {
			FieldCluster fc = phrase.getFieldCluster();
			if (fc != null) {
				return fc;
			}
		}
		return null;
	}

	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		// One relation is applied to every child, the first included, so all children are joined
		// the same way.
		int relation = getRelation();
		Phrase phrase = phraseList.get(0);
		PhraseInfo pi = phrase.toPhraseInfo(fieldCluster);
		PhraseInfo phraseInfo = new PhraseInfo(this);
		phraseInfo.setWhere(toString());
		phraseInfo.conj(pi, relation);
		for (int i = 1; i < phraseList.size(); i++) {
			phrase = phraseList.get(i);
			pi = phrase.toPhraseInfo(fieldCluster);
			phraseInfo.conj(pi, relation);
		}
		// Only after the children are converted does a group without a table view take the
		// cluster's, so fieldCluster must then be non-null.
		if (tableView == null) {
			tableView = fieldCluster.getTableView();
		}
		return phraseInfo;
	}
}
