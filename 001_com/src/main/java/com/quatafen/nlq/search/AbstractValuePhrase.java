/*
 * Base for filter phrases that hold a value compared against a field, such as a number after a
 * relation word. A relation phrase supplies the comparison operator. A limit phrase names the
 * field the value restricts, and aggregation, table entity, field cluster and select position all
 * delegate to that limit phrase when it is set. The connective that joins several values is either
 * an explicit conjunction word or is inferred from the relation: equality joins with OR, other
 * relations with AND. limitPhrasePosition records which side of the value the field stood on, and
 * isPaired uses it to detect one range split across two phrases.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.RelationWord;

import java.util.List;

/**
 * 数值语义短语
 *
 */
abstract class AbstractValuePhrase extends Phrase { 

	protected RelationPhrase relationPhrase;
	protected RelationWord relationWord;
	protected ConjWord conjWord; //连词只有情况结论或查询条件在一起时才出现
	protected Phrase limitPhrase;
	protected IFieldView limitFieldView;
	protected int limitPhrasePosition = 1; // 1为前面，2为后面，主语或宾语
	protected boolean isSelectField = true; 

	public AbstractValuePhrase(Unit[] units, int from, int to) {
		super(units, from, to);
	}

	/**
	 * Copies the relation word, conjunction and limit phrase by reference. relationPhrase,
	 * limitFieldView, limitPhrasePosition and isSelectField are not copied, so they keep their
	 * field defaults (null, null, 1, true).
	 */
	public AbstractValuePhrase(AbstractValuePhrase phrase) {
		super(phrase);
		relationWord = phrase.relationWord;
		conjWord = phrase.conjWord;
		limitPhrase = phrase.limitPhrase;
	}

	public abstract AbstractValuePhrase newInstance();

	/**
	 * Takes the operator word from the relation phrase, then calls combinePhrasePos with it.
	 * relationPhrase must not be null.
	 */
	public void setRelationPhrase(RelationPhrase relationPhrase) {
		this.relationPhrase = relationPhrase;
		setRelationWord(relationPhrase.getRelationWord());
		combinePhrasePos(relationPhrase);
	}

	public RelationWord getRelationWord() {
		return relationWord;
	}

	private void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
	}

	public ConjWord getConjWord() {
		return conjWord;
	}

	public void setConjWord(ConjWord conjWord) {
		this.conjWord = conjWord;
	}

	/**
	 * An explicit conjunction wins. Otherwise a non-equality relation such as greater-than yields
	 * AND, and an equality or missing relation yields OR, so several values for one field read as
	 * alternatives.
	 */
	public int getConjType() {
		if (conjWord != null) {
			return conjWord.getRelation();
		} else {
			if (relationWord != null && !relationWord.isEqualRelation()) {
				return ConjWord.AND; // 且
			} else {
				return ConjWord.OR; // 或
			}
		}
	}

	/**
	 * Mirrors getConjType but returns the display word: the conjunction's own name, or 且 where
	 * getConjType gives AND and 或 where it gives OR.
	 */
	public String getConjName() {
		if (conjWord != null) {
			return conjWord.getName();
		} else {
			if (relationWord != null && !relationWord.isEqualRelation()) {
				return "且";
			} else {
				return "或";
			}
		}
	}

	/**
	 * A phrase with no explicit conjunction accepts any conjunction. Otherwise the relation codes
	 * must match, and the argument must then be non-null.
	 */
	public boolean isSameConjType(ConjWord conjWord) {
		if (this.conjWord == null) { 
			return true;
		} else if (this.conjWord.getRelation() == conjWord.getRelation()) {
			return true;
		} else {
			return false;
		}
	}

	public Phrase getLimitPhrase() {
		return limitPhrase;
	}

	public int getValueCount() {
		return 1;
	}

	public boolean combineInterval(AbstractValuePhrase rightValue) {
		return false;
	}

	public abstract boolean setLimitPhrase(AbstractFieldPhrase limitPhrase);

	public abstract boolean setLimitPhrase(Phrase limitPhrase, FieldView[] fieldViews, int limitPhrasePosition);

	/**
	 * Also adopts the limit phrase's table view and merges its position, so limitPhrase must be
	 * non-null. limitPhrasePosition is left unchanged here.
	 */
	public void setLimitField(Phrase limitPhrase, IFieldView limitField) {
		this.limitPhrase = limitPhrase;
		this.limitFieldView = limitField;
		tableView = limitPhrase.getTableView();
		combinePhrasePos(limitPhrase);
	}

	@Override
	public boolean isAggr() {
		if (limitPhrase != null) {
			return limitPhrase.isAggr();
		}
		return false;
	}

	@Override
	public AggrWord getAggrWord() {
		if (limitPhrase != null) {
			return limitPhrase.getAggrWord();
		}
		return null;
	}

	public boolean isBetween() {
		if (relationWord != null && relationWord.isBetween()) {
			return true;
		} else {
			return false;
		}
	}

	public abstract boolean canCombine(Phrase limitPhrase);

	public abstract void combineValue(Phrase valuePhrase);

	public void getAggrPhrase(List<AbstractFieldPhrase> otherList) {
		if (limitPhrase != null) {
			limitPhrase.getAggrPhrase(otherList);
		}
	}

	@Override
	public TableEntityPhrase getTableEntityPhrase() {
		if (limitPhrase != null) {
			return limitPhrase.getTableEntityPhrase();
		}
		return null;
	}

	public boolean isSelectField() { // 把该语义短语放到查询列中，如哪些省份的销售额大于5万,省份销售额都变成查询列，加上前面的修饰词
		return this.isSelectField;
	}

	public void setSelectField(boolean isSelectField) {
		this.isSelectField = isSelectField;
	}

	/**
	 * 判断跟在后面的语义短语是否以一个语义短语的两个前后语义短语，如介于50 与
	 * 60之间，成绩大于等于50或者成绩小于60
	 */
	public boolean isPaired(Phrase nextPhrase) {
		// True only when this phrase's field is in position 2 and the next value phrase holds the
		// very same limit phrase object in position 1. Identity, not equality, is compared.
		if (limitPhrase == null || limitPhrasePosition != 2) { // 第一个不处于宾语位置
			return false;
		}
		if (nextPhrase instanceof AbstractValuePhrase) { // 前后语义短语是否相同
			AbstractValuePhrase nextValuePhrase = (AbstractValuePhrase) nextPhrase;
			if (nextValuePhrase.limitPhrasePosition == 1 && limitPhrase == nextValuePhrase.limitPhrase) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Clears limitPhrase for the duration of toString so that only the value part is printed. It
	 * then appends the right phrase's text after a space and restores the field.
	 */
	public String toString(Phrase rightPhrase) {
		Phrase limitPhrase = this.limitPhrase;
		this.limitPhrase = null;
		String s = toString();
		s = s + ' ' + rightPhrase.toString();
		this.limitPhrase = limitPhrase;
		return s;
	}

	/**
	 * Position used for the select column: prefer the limit field, then the relation phrase, then
	 * this phrase itself.
	 */
	@Override
	public String getSelectPosJSON() {
		if (limitPhrase != null) {
			return limitPhrase.getPosJSON();
		} else if (relationPhrase != null) {
			return relationPhrase.getPosJSON();
		} else {
			return getPosJSON();
		}
	}

	@Override
	public boolean isFilterPhrase() {
		return true;
	}

	@Override
	public FieldCluster getFieldCluster() {
		if (limitPhrase != null) {
			return limitPhrase.getFieldCluster();
		} else {
			return null;
		}
	}

}
