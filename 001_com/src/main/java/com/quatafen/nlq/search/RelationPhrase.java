/*
 * Joins two sub-phrases with a RelationWord, as in "年龄与30岁以上的年龄一样大". leftPhrase and rightPhrase
 * stay null until setComparePhrase accepts a pair, so most methods require that call first;
 * checkValidity turns its absence into a SearchException. Aggregation, parameter, aggregate-word,
 * table-entity and field-cluster lookups are delegated to the two sides, with the left side asked
 * first. toPhraseInfo builds the comparison expression through Analyzer.toExpression and marks the
 * result as a filter whose where text is toString().
 */
package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.List;

/**
 * 关联词组
 *
 */
class RelationPhrase extends Phrase{
	private RelationWord relationWord;
	/**
	 * leftPhrase and rightPhrase are assigned together, only after setComparePhrase passes all its
	 * checks.
	 */
	private Phrase leftPhrase;
	private Phrase rightPhrase;	

	public RelationPhrase(Unit []units, int start, int end, RelationWord relationWord) {
		super(units, start, end);
		this.relationWord = relationWord;
	}

	public RelationWord getRelationWord() {
		return relationWord;
	}

	public void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
	}
	
	public int getPositionStyle() {
		return relationWord.getPositionStyle();
	}

	/**
	 * 词组是否聚合字段词组，如“年龄最大的”
	 */
	public boolean isAggr() {
		// Either side being aggregate is enough. setComparePhrase has already required both sides
		// to match in this respect.
		if (leftPhrase.isAggr() || rightPhrase.isAggr()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Depends on the left side only.
	 */
	public boolean isParam() {
		return leftPhrase.isParam();
	}
	
	public AggrWord getAggrWord() {
		AggrWord aggrWord = leftPhrase.getAggrWord();
		if (aggrWord != null) return aggrWord;
		
		return rightPhrase.getAggrWord();
	}
	
	/**
	 * Only leftPhrase is tested, since both sides are set together.
	 */
	public boolean hasComparePhrase() {
		if (leftPhrase != null) return true;
		return false;
	}
	
	public void setComparePhrase(Phrase left, Phrase right) {//年龄与    30岁以上 的年龄一样大
		//左右词组须同为聚合词组或同为非聚合词组
		if (left.isAggr()) {
			if (!right.isAggr()) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.relationError", relationWord.getName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
			}
		} else {
			if (right.isAggr()) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.relationError", relationWord.getName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
			}
		}
		
		//设置字段词组对应的表视图对象
		tableView = left.getTableView();
		if (tableView == null) {
			tableView = right.getTableView();
			if (tableView == null) {//左右词组都没有表视图
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.relationError", relationWord.getName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
			}
		} else {
			TableView rightTable = right.getTableView();
			if (rightTable != null && tableView != rightTable) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.relationError", relationWord.getName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
			}
		}
		
		this.leftPhrase = left;
		this.rightPhrase = right;
	}

	public void getAggrPhrase(List<AbstractFieldPhrase> aggrList) {
		leftPhrase.getAggrPhrase(aggrList);
		rightPhrase.getAggrPhrase(aggrList);
	}
	
	public TableEntityPhrase getTableEntityPhrase() {
		TableEntityPhrase tableEntityPhrase = leftPhrase.getTableEntityPhrase();
		if (tableEntityPhrase != null) return tableEntityPhrase;
		
		return rightPhrase.getTableEntityPhrase();
	}

	public String toString() {
		return leftPhrase.toString() + ' ' + relationWord.getName() + ' ' + rightPhrase.toString();
	}

	public int getStartPos() {
		int pos1 = leftPhrase.getStartPos();
		// The left phrase can begin before this phrase's own units. For example, a left phrase
		// starting at 0 and units[start] starting at 4 gives 0.
		int pos2 = units[start].getStartPos();
		return pos1 < pos2 ? pos1 : pos2;
	}

	public int getLen() {
		int startPos = getStartPos();
		int end = rightPhrase.getEnd();
		// end is a unit index, the exclusive end of whichever span reaches further. For example,
		// with a start of 0 and end 7 where units[6] ends at character 15, the length is 15.
		if (this.end > end) end = this.end;//取右词组与本词组中较大的结束位置
		return units[end - 1].getEndPos() - startPos;
	}
	
	public boolean isFilterPhrase() {
		return true;
	}

	public FieldCluster getFieldCluster() {
		FieldCluster fc = leftPhrase.getFieldCluster();
		if (fc != null) return fc;
		
		return rightPhrase.getFieldCluster();
	}

	/**
	 * Throws when setComparePhrase has never succeeded.
	 */
	public void checkValidity() {
		if (leftPhrase == null) {
			MessageManager mm = SearchMessage.get();
			String msg = mm.getMessage("search.relationError", relationWord.getName());
			throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
		}
	}

	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		PhraseInfo leftInfo = leftPhrase.toPhraseInfo();
		String leftExp = leftInfo.getMQL();
		// When the right side is a ValuePhrase and the left data type code is 13, a non-null
		// toTimeInterval value replaces the right expression. In that case the right info is never
		// built and only the left fields are attached.
		if (rightPhrase instanceof ValuePhrase && leftPhrase.getDataType() == 13) {
			ValuePhrase valuePhrase = (ValuePhrase) rightPhrase;
			String value = valuePhrase.toTimeInterval(relationWord);
			if (value != null) {
				String mql = Analyzer.toExpression(leftExp, relationWord, value);
				PhraseInfo phraseInfo = new PhraseInfo(this, mql);
				phraseInfo.setWhere(toString());
				phraseInfo.addFieldInfo(leftInfo);
				return phraseInfo;
			}
		}
		
		// Fields are appended left first, then right, with no duplicate removal.
		PhraseInfo rightInfo = rightPhrase.toPhraseInfo();
		String rightExp = rightInfo.getMQL();
		String mql = Analyzer.toExpression(leftExp, relationWord, rightExp);
		PhraseInfo phraseInfo = new PhraseInfo(this, mql);
		phraseInfo.setWhere(toString());
		phraseInfo.addFieldInfo(leftInfo);
		phraseInfo.addFieldInfo(rightInfo);
		return phraseInfo;
	}
}
