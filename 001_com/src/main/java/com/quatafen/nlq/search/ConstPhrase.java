/*
 * Represents one or more constant values of one dimension that filter a field, such as a list of
 * values or a start and end pair for a range. Values merge in through combineValue or
 * combineInterval. A limiting field phrase can be attached with setLimitPhrase. toPhraseInfo then
 * picks a field view whose dimension converts to the values' dimension and builds a where
 * expression from it. toString rebuilds readable text from the values, relation word, conjunction
 * and limit phrase.
 */
package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.ConstWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.ArrayList;

/**
 * 常量短语
 */
class ConstPhrase extends AbstractValuePhrase {
	/**
	 * Values in merge order; getDim and getDataType read only the first, and a range uses the
	 * first two as its start and end.
	 */
	private ArrayList<ConstWord> wordList = new ArrayList<ConstWord>();
	/**
	 * Unit index where the first value was found; getSelectPosJSON pairs it with that value name's
	 * length.
	 */
	private int constWordPos;

	public ConstPhrase(Unit[] units, int start, int end, ConstWord constWord) {
		super(units, start, end);
		wordList.add(constWord);
		this.constWordPos = start;
	}

	public ConstPhrase(ConstPhrase another) {
		super(another);
		this.wordList = another.wordList;
		this.constWordPos = another.constWordPos;
	}

	public AbstractValuePhrase newInstance() {
		return new ConstPhrase(this);
	}

	public int getValueCount() {
		return wordList.size();
	}

	public Field getDim() {
		ConstWord word = wordList.get(0);
		return word.getDim();
	}

	public int getDataType() {
		ConstWord word = wordList.get(0);
		return word.getDataType();
	}

	/**
	 * All three checks compare references, so distinct objects that look alike do not count as the
	 * same relation word, limiting field or dimension.
	 */
	public boolean canCombine(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase another = (ConstPhrase) phrase;
			// 关系词一样 限制条件一样 维度一样才能合并
			if (relationWord == another.relationWord
					&& limitFieldView == another.limitFieldView) {
				if (getDim() == another.getDim()) { // 维度一样
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The caller must first get true from canCombine, otherwise the cast can throw. The span grows
	 * to the other phrase's end, and its values follow this phrase's values.
	 */
	public void combineValue(Phrase phrase) {
		ConstPhrase another = (ConstPhrase) phrase;
		setEnd(another.getEnd());
		wordList.addAll(another.wordList);
	}

	/**
	 * 合并两个值短语为区间短语
	 * 
	 * @param phrase 值短语
	 * @return true：可以合并，false：不能合并
	 */
	public boolean combineInterval(AbstractValuePhrase phrase) {
		// Unlike canCombine, relation words and limiting fields are not compared here; only the
		// dimension must match.
		if (!(phrase instanceof ConstPhrase)) {
			return false;
		}
		ConstPhrase another = (ConstPhrase) phrase;
		// 维度不相同
		if (getDim() != another.getDim()) {
			return false;
		}

		// When isBetween holds, the first two values serve as the range start and end in toString
		// and toPhraseInfo.
		setEnd(another.getEnd());
		wordList.addAll(another.wordList);
		return true;
	}

	/**
	 * 为常量短语设置限制对象，例如：每年的销售额，其中的每年是对销售额的限制
	 * 
	 * @param phrase 短语
	 * @return true：设置成功，false：不匹配
	 */
	public boolean setLimitPhrase(AbstractFieldPhrase phrase) {
		if (limitPhrase != null) { // 已经设置
			return false;
		}

		IFieldView epv = phrase.getFieldView();
		Field phraseDim = epv.getDim();
		Field dataDim = getDim();
		// Checks that the field's dimension converts to the values' dimension, not the reverse.
		if (DQLUtils.canConvertTo(phraseDim, dataDim)) { // 能转换
			setLimitField(phrase, epv);
			return true;
		}
		return false;
	}

	/**
	 * 设置限制字段
	 * 
	 * @param phrase 限制短语
	 * @param targetFieldViews 可选的字段
	 * @param position 短语放置位置
	 * @return true设置成功，false：类型不匹配等
	 */
	public boolean setLimitPhrase(Phrase phrase, FieldView[] targetFieldViews,
			int position) {
		if (limitPhrase != null) { // 已经设置
			return false;
		}

		Field targetDim = getDim();
		// The first field view whose dimension converts wins, so the order of targetFieldViews
		// decides the choice; the position is stored only on success.
		for (FieldView sourceFieldView : targetFieldViews) {
			Field sourcePhraseDim = sourceFieldView.getDim();
			if (DQLUtils.canConvertTo(sourcePhraseDim, targetDim)) { // 能转换
				limitPhrasePosition = position;
				setLimitField(phrase, sourceFieldView);
				return true;
			}
		}
		return false;
	}

	/**
	 * 转换为字符串
	 */
	public String toString() {
		// A range joins start value, relation word name, end value and BETWEEN_RIGHT. The limit
		// phrase goes after this text when its position style is PS_RIGHT, otherwise before it.
		if (isBetween()) {
			String startValue = wordList.get(0).getName();
			String endValue = wordList.get(1).getName();
			String value = startValue + ' ' + relationWord.getName() + ' '
					+ endValue + RelationWord.BETWEEN_RIGHT;
			if (limitPhrase != null) {
				if (limitPhrase.getPositionStyle() == Word.PS_RIGHT) { // 位于后面
					value += ' ' + limitPhrase.toString();
				} else {
					value = limitPhrase.toString() + ' ' + value;
				}
			}
			return value;
		}

		String value = null;
		for (ConstWord word : wordList) {
			if (value == null) {
				value = word.getName();
			} else {
				// Without a conjunction word, values A and B give "A、B"; with a word named w they
				// give "A w B".
				if (conjWord == null) {
					value += '、' + word.getName();
				} else {
					value += " " + conjWord.getName() + " " + word.getName();
				}
			}
		}

		// 按关系词的位置拼接
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == Word.PS_RIGHT) { // 后置
				value += ' ' + relationWord.getName();
			} else {
				value = relationWord.getName() + ' ' + value;
			}
		}

		if (limitPhrase != null) {
			// Position 4 leaves the limit text out here, 2 appends it, and any other position puts
			// it in front.
			if (limitPhrasePosition != 4) { // 不是与关系词一起
				if (limitPhrasePosition == 2) { // 位于后面
					value += ' ' + limitPhrase.toString();
				} else {
					value = limitPhrase.toString() + ' ' + value;
				}
			}
		}
		return value;
	}

	public boolean isSameFieldFilter(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase vp = (ConstPhrase) phrase;
			// Needs the same dimension and the same limiting field view by reference;
			// isSameTypeFilter below drops the field view condition.
			if (vp.getDim() == getDim() && vp.limitFieldView == limitFieldView) { // 维度相同，限制字段相同
				return true;
			}
		}
		return false;
	}

	public boolean isSameTypeFilter(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase vp = (ConstPhrase) phrase;
			if (vp.getDim() == getDim()) { // 维度相同
				return true;
			}
		}
		return false;
	}

	public String getSelectPosJSON() {
		if (limitPhrase != null) { // 存在限制条件
			return limitPhrase.getPosJSON(); // 使用限制条件的位置标识
		}

		ConstWord word = wordList.get(0);
		// Returns a quoted "position,length" string; a first value of name length 3 found at index
		// 5 gives "5,3" inside quotes.
		return "\"" + constWordPos + "," + word.getName().length() + "\"";
	}

	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		Field dataField = getDim();
		IFieldView fieldView = limitFieldView;
		// Without a limit phrase, the first cluster field view whose dimension converts to the
		// values' dimension is used. A missing cluster or no match raises a data-match
		// SearchException.
		if (limitPhrase == null) { // 没有限制字段
			if (fieldCluster == null) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.valueMatchError", toString());
				throw new SearchException(msg, Sentence.LEVEL_DATAMATCH);
			}

			FieldView[] fieldViews = fieldCluster.getFieldViews();
			for (FieldView fv : fieldViews) {
				Field fl = fv.getDim();
				if (DQLUtils.canConvertTo(fl, dataField)) { // 能转换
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

		String fieldExp; // 表达式
		String aliasName; // 别名
		// A limiting field phrase supplies its own MQL and alias; otherwise the chosen field
		// view's name and alias are used.
		if (limitPhrase instanceof AbstractFieldPhrase) {
			AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase) limitPhrase;
			fieldExp = fieldPhrase.toMQL();
			aliasName = fieldPhrase.toAliasName();
		} else { // 默认
			fieldExp = fieldView.getName();
			aliasName = fieldView.getAliasName();
		}

		Field fl = fieldView.getDim();
		// When the field's dimension differs, the level function name is appended; field
		// expression E with level L becomes "E#L", and alias A becomes "A_L".
		if (fl != dataField) { // 维度需要转换
			LevelFunction level = DQLUtils.getLevel(fl, dataField);
			fieldExp += "#" + level.getName();
			aliasName += "_" + level.getName();
		}

		PhraseInfo phraseInfo;
		ArrayList<ConstWord> words = this.wordList;
		RelationWord relationWord = this.relationWord;
		int count = words.size();
		String whereExp = null; // 条件表达式
		if (count == 1) { // 只有一项
			ConstWord word = words.get(0);
			Object objVal = word.getValue();
			whereExp = Analyzer.toExpression(fieldExp, relationWord, objVal);
		} else if (!isBetween()) { // 不是区间，逐项关联
			String conjStr;
			if (getConjType() == ConjWord.AND) {
				conjStr = " AND ";
			} else {
				conjStr = " OR ";
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < count; ++i) {
				if (i > 0) {
					buffer.append(conjStr);
				}
				ConstWord word = words.get(i);
				Object objVal = word.getValue();
				String curExp = Analyzer.toExpression(fieldExp, relationWord, objVal);
				buffer.append('(');
				buffer.append(curExp);
				buffer.append(')');
			}
			whereExp = buffer.toString();
		} else { // 区间条件
			Object startValue = words.get(0).getValue();
			Object endValue = words.get(1).getValue();
			StringBuffer buffer = new StringBuffer(32);
			buffer.append('(');
			buffer.append(fieldExp);
			buffer.append(">=");
			buffer.append(startValue);
			buffer.append(')');
			buffer.append(" AND ");
			buffer.append('(');
			buffer.append(fieldExp);
			buffer.append("<=");
			buffer.append(endValue);
			buffer.append(')');
			whereExp = buffer.toString();
		}

		phraseInfo = new PhraseInfo(this, whereExp);
		phraseInfo.setWhere(toString());

		FieldInfo fieldInfo = new FieldInfo(fieldView, dataField, fieldExp, aliasName);
		phraseInfo.addFieldInfo(fieldInfo);
		// The cluster's table view is used only when this phrase has none, so fieldCluster must
		// then be non-null.
		if (tableView == null) {
			phraseInfo.setTableView(fieldCluster.getTableView());
		}
		return phraseInfo;
	}

	/**
	 * 将短语直接转换为值，不生成条件
	 * 
	 * @return PhraseInfo
	 */
	public PhraseInfo toPhraseInfo() {
		// Used when the phrase stands as a bare value; more than one value fails with a relation
		// error that names the relation word.
		if (wordList.size() != 1) { // 只能有一项
			MessageManager mm = SearchMessage.get();
			String msg = mm.getMessage("search.relationError", relationWord.getName());
			throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
		}

		ConstWord word = wordList.get(0);
		String whereExp = String.valueOf(word.getValue()); //直接为数值
		return new PhraseInfo(this, whereExp);
	}
}
