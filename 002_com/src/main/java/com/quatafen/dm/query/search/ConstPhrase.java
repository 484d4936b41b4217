/*
 * Filter phrase over one dimension built from one or more constant words, such as field values,
 * compared through a relation word. canCombine and combineValue merge a later constant phrase that
 * has the same relation word and dimension into this one: its words are appended and its end is
 * extended. toPhraseInfo builds one condition per matching field of a given table. toWhere builds
 * a condition on the field related to an aggregate field. With several constants, each per-value
 * expression is parenthesized and joined by && or ||, chosen by getConjType.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * 常量短语
 * 
 */
class ConstPhrase extends AbstractValuePhrase {

	/**
	 * Constant words in input order. The first word defines the dimension.
	 */
	private ArrayList<ConstWord> wordList = new ArrayList<ConstWord>();

	public ConstPhrase(Unit[] units, int beginUnit, int endUnit, ConstWord constWord) {
		super(units, beginUnit, endUnit);
		wordList.add(constWord);
		// Field and table sets come from the first word only. Words combined later do not change
		// them.
		fieldSet = constWord.getFieldSet();
		tableSet = constWord.getTableSet();
	}

	public ConstPhrase(ConstPhrase phrase) {
		super(phrase);
		// Assigns the same list object, so words combined into either phrase show up in both.
		this.wordList = phrase.wordList;
	}

	public AbstractValuePhrase newInstance() {
		return new ConstPhrase(this);
	}

	public Field getDim() {
		return wordList.get(0).getDim();
	}

	public boolean canCombine(Phrase newDimPhrase) {
		if (newDimPhrase instanceof ConstPhrase) {
			ConstPhrase rp = (ConstPhrase) newDimPhrase;
			// Relation words and dimensions are compared by reference, not by equals.
			if (this.relationWord != rp.relationWord) {
				return false;
			}
			if (this.getDim() == rp.getDim()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将指定短语组合到本短语中
	 * 
	 * @param newDimPhrase 将要组合的短语
	 */
	public void combineValue(Phrase newDimPhrase) {
		ConstPhrase rPhrase = (ConstPhrase) newDimPhrase;
		// Callers must have checked canCombine, since the cast fails for other phrase types.
		// Taking the other phrase's end makes this phrase span both.
		this.setEnd(rPhrase.getEnd());
		wordList.addAll(rPhrase.wordList);
	}

	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		ArrayList<ConstWord> ConstWordList = this.wordList;
		RelationWord relationWord = this.relationWord;
		FieldView[] fieldSet;
		// 取指定表中对应的字段
		fieldSet = Analyzer.isect(tableWord.getTable(), this.fieldSet);
		List<PhraseInfo> pList = new ArrayList<PhraseInfo>(fieldSet.length);
		int constWordSize = ConstWordList.size();
		Field dim = getDim();
		String displayName = null;
		// A FieldPhrase limit supplies the display name. Otherwise the alias of the first field
		// that yields an expression is used, and that name is kept for every later field.
		if (limitPhrase instanceof FieldPhrase) {
			displayName = ((FieldPhrase) limitPhrase).toAliasName();
		}
		if (constWordSize == 1) {
			ConstWord constWord = ConstWordList.get(0);
			Object value = constWord.getValue();
			for (FieldView curFV : fieldSet) {
				// Fields for which no limit expression can be built are skipped and produce no
				// PhraseInfo.
				String fieldExp = getLimitExpression(curFV, dim);
				if(fieldExp != null) {
					if (displayName == null) {
						displayName = curFV.getAliasName();
					}
					String exp = Analyzer.toExpression(fieldExp, relationWord, value);
					PhraseInfo phraseInfo = new PhraseInfo(this, exp, false);
					phraseInfo.addFieldExp(fieldExp, displayName);
					setUnitFieldView(phraseInfo, curFV);
					pList.add(phraseInfo);
				}
			}
		} else {
			// Two values give "(e1) || (e2)", or " && " for an AND conjunction, where each ei is
			// Analyzer.toExpression on that value.
			String conj = (getConjType() == ConjWord.AND ? " && " : " || ");
			for (FieldView curFV : fieldSet) {
				String fieldExp = getLimitExpression(curFV, dim);
				if(fieldExp == null) {
					continue;
				}
				if (displayName == null) {
					displayName = curFV.getAliasName();
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < constWordSize; i++) {
					if (i > 0) {
						sb.append(conj);
					}
					ConstWord constWord = ConstWordList.get(i);
					Object value = constWord.getValue();
					String exp = Analyzer.toExpression(fieldExp, relationWord, value);
					sb.append('(');
					sb.append(exp);
					sb.append(')');
				}
				PhraseInfo phraseInfo = new PhraseInfo(this, sb.toString(), false);
				phraseInfo.addFieldExp(fieldExp, displayName);
				setUnitFieldView(phraseInfo, curFV);
				pList.add(phraseInfo);
			}
		}
		return pList;
	}

	public PhraseInfo toWhere(FieldView aggrField) {
		// Aggregate phrases give no where condition.
		if(isAggr()) {
			return null;
		}
		// 返回关联字段
		FieldExp fdDimEx = Analyzer.getRelationField(fieldSet, getDim(), aggrField);
		// With no field related to the aggregate field, no condition can be built.
		if (fdDimEx == null) {
			return null;
		}
		String newValueDql = fdDimEx.getExp();
		int constWordSize = wordList.size();
		if (constWordSize == 1) {
			ConstWord constWord = wordList.get(0);
			Object value = constWord.getValue();
			String exp = Analyzer.toExpression(newValueDql, relationWord, value);
			PhraseInfo phraseInfo = new PhraseInfo(this, exp, false);
			setUnitFieldView(phraseInfo, fdDimEx.getFieldView());
			return phraseInfo;
		} else {
			// Unlike toPhraseInfo, these operators are appended without surrounding spaces.
			String conj = (getConjType() == ConjWord.AND ? "&&" : "||");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < constWordSize; i++) {
				if (i > 0) {
					sb.append(conj);
				}
				ConstWord constWord = wordList.get(i);
				Object value = constWord.getValue();
				String exp = Analyzer.toExpression(newValueDql, relationWord, value);
				sb.append('(');
				sb.append(exp);
				sb.append(')');
			}
			PhraseInfo phraseInfo = new PhraseInfo(this, sb.toString(), false);
			setUnitFieldView(phraseInfo, fdDimEx.getFieldView());
			return phraseInfo;
		}
	}

	public String toString() {
		String value = null;
		// Values "a" and "b" print as "a、b" without a conjunction word, or "a or b" with one. The
		// relation word and limit phrase go after or before that text according to their position
		// style.
		for (ConstWord valueWord : wordList) {
			if (value == null) {
				value = valueWord.getName();
			} else {
				if (conjWord == null) {
					value += '、' + valueWord.getName();
				} else {
					value += ' ' + conjWord.getName() + ' ' + valueWord.getName();
				}
			}
		}
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
				value += ' ' + relationWord.getName();
			} else {
				value = relationWord.getName() + ' ' + value;
			}
		}
		if (limitPhrase != null) {
			if (limitPhrase.getPositionStyle() == Word.PS_RIGHT) {
				value += ' ' + limitPhrase.toString();
			} else {
				value = limitPhrase.toString() + ' ' + value;
			}
		}
		return value;
	}

	public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
		// A limit phrase records the field view itself. Otherwise every unit in [start, end) whose
		// selected word is a ConstWord is tied to the field view.
		if (limitPhrase != null) {
			limitPhrase.setUnitFieldView(phraseInfo, fieldView);
		} else {
			for (int i = start; i < end; i++) {
				if (units[i].getSelectedWord() instanceof ConstWord) {
					phraseInfo.addUnitFieldView(units[i], fieldView);
				}
			}
		}
	}

	public boolean isSameFieldFilter(Phrase newPhrase) {
		if (newPhrase instanceof ConstPhrase) {
			ConstPhrase dimPhrase = (ConstPhrase) newPhrase;
			// 判断维对象是否一样，并判断维的指定限定是否一样
			if (dimPhrase.getDim() == this.getDim()) {
				if (dimPhrase.limitPhrase == this.limitPhrase) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isSameTypeFilter(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase dimPhrase = (ConstPhrase) phrase;
			if (dimPhrase.getDim() == this.getDim()) {
				return true;
			}
		}
		return false;
	}
}
