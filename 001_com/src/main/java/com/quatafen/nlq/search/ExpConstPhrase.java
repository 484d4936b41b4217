/*
 * Represents a constant that carries its own expression, which is filled in with a field
 * expression to form a condition. A field is attached by setLimitPhrase. Failing that,
 * toPhraseInfo chooses one from a cluster by data type, where type 0 on either side matches
 * anything. Unlike ConstPhrase, it cannot combine with other values or take a relation word.
 */
package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.lexicon.ExpConstWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.resources.SearchMessage;

/**
 * 带表达式的常量短语
 */
class ExpConstPhrase extends AbstractValuePhrase {
	private ExpConstWord expConstWord;

	public ExpConstPhrase(Unit[] units, int start, int end, ExpConstWord expConstWord) {
		super(units, start, end);
		this.expConstWord = expConstWord;
	}

	public ExpConstPhrase(ExpConstPhrase another) {
		super(another);
		this.expConstWord = another.expConstWord;
	}

	public AbstractValuePhrase newInstance() {
		return new ExpConstPhrase(this);
	}

	/**
	 * 数据类型
	 */
	public int getDataType() {
		return expConstWord.getDataType();
	}

	/**
	 * 检查有效性
	 */
	public void checkValidity() {
		// A phrase with no limit phrase fails this check with a data-match error, even though
		// toPhraseInfo could choose a field from a cluster.
		if (limitPhrase == null) { // 没有设置限制短语
			MessageManager mm = SearchMessage.get();
			String msg = mm.getMessage("search.valueMatchError", toString());
			throw new SearchException(msg, Sentence.LEVEL_DATAMATCH);
		}
	}

	/**
	 * 指定限制
	 * 
	 * @param phrase 限制条件
	 * @return 设置成功返回true，否则false
	 */
	public boolean setLimitPhrase(AbstractFieldPhrase phrase) {
		if (limitPhrase != null) { // 已经设置
			return false;
		}

		// Casts to FieldPhrase, so callers must pass that subtype or a ClassCastException follows.
		FieldPhrase fp = (FieldPhrase) phrase;
		IFieldView epv = fp.getFieldView();
		int type1 = epv.getDataType();
		int type2 = expConstWord.getDataType();
		// 类型相同或不限制
		if (type2 == 0 || type1 == 0 || type1 == type2) { 
			setLimitField(phrase, epv);
			return true;
		}
		return false;
	}

	/**
	 * 设置限制字段
	 * 
	 * @param phrase           限制短语
	 * @param targetFieldViews 可选的字段
	 * @param position         短语放置位置
	 * @return             成功true，否则false
	 */
	public boolean setLimitPhrase(Phrase phrase, FieldView[] targetFieldViews, int position) {
		if (limitPhrase != null) { // 已经设置
			return false;
		}

		int targetType = expConstWord.getDataType();
		// The first compatible field view is taken, so the order of targetFieldViews matters;
		// position is recorded only when one matches.
		for (FieldView sourceFieldView : targetFieldViews) {
			int sourceType = sourceFieldView.getDataType();
			if (targetType == 0 || sourceType == 0 || sourceType == targetType) { // 类型相同或不限制
				limitPhrasePosition = position;
				setLimitField(phrase, sourceFieldView);
				return true;
			}
		}
		return false;
	}
	
	public boolean canCombine(Phrase phrase) {
		// Returns false, and combineValue and setRelationWord throw, so this phrase does not merge
		// with other values or accept a relation word.
		return false;
	}

	public void combineValue(Phrase phrase) {
		throw new RuntimeException();
	}

	public void setRelationWord(RelationWord relationWord) {
		throw new RuntimeException();
	}

	public String toString() {
		String value = expConstWord.getName();
		if (limitPhrase != null) {
			// Position 4 omits the limit text, 2 puts it after the constant's name, and anything
			// else puts it before.
			if (limitPhrasePosition != 4) { // 不是与关系词一起
				if (limitPhrasePosition == 2) {
					value += ' ' + limitPhrase.toString();
				} else {
					value = limitPhrase.toString() + ' ' + value;
				}
			}
		}
		return value;
	}

	@Override
	public boolean isSameFieldFilter(Phrase phrase) {
		if (phrase instanceof ExpConstPhrase) {
			ExpConstPhrase vp = (ExpConstPhrase) phrase;
			// Compares only the limiting field view by reference; isSameTypeFilter instead
			// compares data types.
			if (limitFieldView == vp.limitFieldView) { // 限制字段相同
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isSameTypeFilter(Phrase phrase) {
		if (phrase instanceof ExpConstPhrase) {
			ExpConstPhrase vp = (ExpConstPhrase) phrase;
			if (getDataType() == vp.getDataType()) { // 类型相同
				return true;
			}
		}
		return false;
	}
	
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		IFieldView fieldView = limitFieldView;
		// Without a limit phrase, the first cluster field with a compatible type is taken; a null
		// cluster or no match raises a data-match SearchException.
		if (limitPhrase == null) { // 没有限制字段
			if (fieldCluster == null) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.valueMatchError", toString());
				throw new SearchException(msg, Sentence.LEVEL_DATAMATCH);
			}

			FieldView[] fieldViews = fieldCluster.getFieldViews();
			int constType = expConstWord.getDataType();
			for (FieldView fv : fieldViews) {
				int type = fv.getDataType();
				if (constType == 0 || type == 0 || type == constType) { // 类型相同或不限制
					fieldView = fv;
					break;
				}
			}

			if (fieldView == null) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.valueMatchError", toString());
				throw new SearchException(msg, Sentence.LEVEL_DATAMATCH);
			}
		}

		String fieldExp; // 指标表达式
		String aliasName; // 别名
		// A field phrase limit supplies its MQL and alias; otherwise the field view's name and
		// alias are used.
		if (limitPhrase instanceof AbstractFieldPhrase) {
			AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase) limitPhrase;
			fieldExp = fieldPhrase.toMQL();
			aliasName = fieldPhrase.toAliasName();
		} else { // 默认
			fieldExp = fieldView.getName();
			aliasName = fieldView.getAliasName();
		}
		
		PhraseInfo phraseInfo;
		// The constant's expression is built around fieldExp, and the FieldInfo dimension comes
		// from the field view, not from the constant.
		String mql = expConstWord.getExpression(fieldExp);
		phraseInfo = new PhraseInfo(this, mql);
		phraseInfo.setWhere(toString());
		FieldInfo fieldInfo = new FieldInfo(fieldView, fieldExp, aliasName);
		fieldInfo.setDim(fieldView.getDim());
		phraseInfo.addFieldInfo(fieldInfo);
		// The cluster's table view is used only when this phrase has none, so fieldCluster must
		// then be non-null.
		if (tableView == null) {
			phraseInfo.setTableView(fieldCluster.getTableView());
		}
		return phraseInfo;
	}
}
