package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 常量短语, 常量短语在执行时不是以单独短语形式执行, 一般是以筛选条件出现
 */
class ConstPhrase extends IIlIllIIllIIIIlI {
	private ArrayList<ConstWord> constWords = new ArrayList<ConstWord>(); // 短语中的关键词
	
	/**
	 * 构建短语
	 * @param units
	 * @param start
	 * @param end
	 * @param constWord
	 */
	public ConstPhrase(llIIlllIIlIIllIl[] units, int start, int end,
			ConstWord constWord) {
		super(units, start, end);
		constWords.add(constWord);
		fieldSet = constWord.getFieldSet();
		tableSet = constWord.getTableSet();
	}

	/**
	 * 生成实例
	 * @param another
	 */
	public ConstPhrase(ConstPhrase another) {
		super(another);
		// The copy shares the value list with the original, so values combined into either one
		// appear in both.
		constWords = another.constWords;
	}

	public IIlIllIIllIIIIlI newInstance() {
		return new ConstPhrase(this);
	}

	/**
	 * 常量词记录了维表字段, 维表字段一定是一样的
	 * @return
	 */
	public Field getDim() {
		// The list always holds at least one word, because the constructor adds one.
		return constWords.get(0).getDim();
	}

	/**
	 * 可以合并条件为相同字段, 相同比较词
	 */
	public boolean canCombine(Phrase another) {
		if (another instanceof ConstPhrase) {
			ConstPhrase constPhrase = (ConstPhrase)another;
			// Phrases combine only when they use the same relation word object and the same
			// dimension field.
			if (relationWord != constPhrase.relationWord) {
				return false;
			}
			
			// 字段一样
			return getDim() == constPhrase.getDim();
		}
		
		return false;
	}

	/**
	 * 直接复制
	 */
	public void combineValue(Phrase another) {
		// Expects a ConstPhrase that directly follows this one, so the span just extends to its
		// end.
		ConstPhrase constPhrase = (ConstPhrase)another;
		setEnd(constPhrase.getEnd()); // 合并位置是相邻的
		constWords.addAll(constPhrase.constWords); // 合并值
	}

	/**
	 * 根据字段列表生成完成形式SQL中的筛选条件
	 * @return 完成形式SQL中的筛选条件
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		ArrayList<ConstWord> wordList = constWords;
		RelationWord relationWord = this.relationWord;
		Table table = tableWord.getTable();
		FieldView []fields = Analyzer.isect(table, fieldSet);
		List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(fields.length);
		int valueCount = wordList.size();
		Field dim = getDim();
		String aliasName = null;
		// 字段名
		if (limitPhrase instanceof FieldPhrase) {
			aliasName = ((FieldPhrase)limitPhrase).toAliasName(); // 限定短语的别名优先
		}
		
		/*
		 * 生成筛选条件, 不一定一个字段就完整表达这个维表的条件
		 */
		if (valueCount == 1) { // 只要一个条件
			ConstWord constWord = wordList.get(0);
			Object value = constWord.getValue();
			for (FieldView field : fields) {
				String fieldExp = getLimitExpression(field, dim);
				// Fields with no limit expression for this dimension are skipped, so the result
				// can be shorter than the field list.
				if (fieldExp == null) continue;
				
				if (aliasName == null) aliasName = field._$1();
				String exp = Analyzer.toExpression(fieldExp, relationWord, value);
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, exp, false);
				phraseInfo.addFieldExp(fieldExp, aliasName);
				setUnitFieldView(phraseInfo, field);
				result.add(phraseInfo);
			}
		} else { // 多个条件只可能用相同的连接词
			String conj; // 连接词
			// Conjunction type 0 joins with AND, anything else with OR. Each value is wrapped in
			// parentheses, for example "(a==1) || (a==2)".
			if (getConjType() == 0) {
				conj = " && ";
			} else {
				conj = " || ";
			}
			
			for (FieldView field : fields) {
				String fieldExp = getLimitExpression(field, dim);
				if (fieldExp == null) continue;
				
				if (aliasName == null) aliasName = field._$1();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < valueCount; ++i) {
					if (i > 0) {
						sb.append(conj);
					}
					
					ConstWord constWord = wordList.get(i);
					Object value = constWord.getValue();
					String exp = Analyzer.toExpression(fieldExp, relationWord, value);
					sb.append('(');
					sb.append(exp);
					sb.append(')');
				}
				
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), false);
				phraseInfo.addFieldExp(fieldExp, aliasName);
				setUnitFieldView(phraseInfo, field);
				result.add(phraseInfo);
			}
		}
		
		return result;
	}

	/**
	 * 生成筛选表达式, 带属性词时不生成
	 * @param aggrField 聚合字段
	 * @return 筛选表达式
	 */
	public IlIlIlllIlIllIII toWhere(FieldView aggrField) {
		// A constant with an aggregate word is not a row filter, so it yields nothing here.
		if (isAggr()) { // 带属性词的常量不出现在having中
			return null;
		}
		
		IllIIllIlIIlIIlI fieldExp = Analyzer.getRelationField(
				fieldSet, getDim(), aggrField);
		if (fieldExp == null) { // 不在此字段集上
			return null;
		}
		
		String exp = fieldExp.getExp();
		int valueCount = constWords.size();
		if (valueCount == 1) {
			ConstWord constWord = constWords.get(0);
			Object value = constWord.getValue();
			exp = Analyzer.toExpression(exp, relationWord, value);
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, exp, false);
			setUnitFieldView(phraseInfo, fieldExp.getFieldView());
			return phraseInfo;
		}
		
		String conj; // 连接词
		if (getConjType() == 0) {
			// Here the operator has no surrounding spaces, unlike toPhraseInfo.
			conj = "&&";
		} else {
			conj = "||";
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < valueCount; ++i) {
			if (i > 0) {
				sb.append(conj);
			}
			
			ConstWord constWord = constWords.get(i);
			Object value = constWord.getValue();
			String dql = Analyzer.toExpression(exp, relationWord, value);
			sb.append('(');
			sb.append(dql);
			sb.append(')');
		}
		
		IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), false);
		setUnitFieldView(phraseInfo, fieldExp.getFieldView());
		return phraseInfo;
	}
	
	/**
	 * 取短语显示文本
	 */
	public String toString() {
		String value = null;
		for (ConstWord valueWord : constWords) {
			if (value == null) {
				value = valueWord.getName();
			} else {
				// Values are joined with '、' without a conjunction word. Relation and limit words
				// of position style 2 follow the values; others go before them.
				if (conjWord == null) { // 没有连接词时用顿号分隔
					value += '、' + valueWord.getName();
				} else {
					value +=  ' ' + conjWord.getName() + ' ' +
							valueWord.getName();
				}
			}
		}
		
		// 带有比较词的常量加上比较词
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == 2) {
				value += ' ' + relationWord.getName();
			} else {
				value = relationWord.getName() + ' ' + value;
			}
		}
		
		// 处理有限定短语的情况
		if (limitPhrase != null) {
			if (limitPhrase.getPositionStyle() == 2) {
				value += ' ' + limitPhrase.toString();
			} else {
				value = limitPhrase.toString() + ' ' + value;
			}
		}
		
		return value;
	}

	/**
	 * 有限定短语时交给限定短语处理, 否则记录常量单元格对应的字段
	 */
	public void setUnitFieldView(IlIlIlllIlIllIII phraseInfo,
			FieldView fieldView) {
		// With a limit phrase, the limit phrase's cells are recorded. Otherwise every constant
		// cell in [start, end) is recorded, not just the first.
		if (limitPhrase != null) {
			limitPhrase.setUnitFieldView(phraseInfo, fieldView);
		} else {
			for (int i = start; i < end; ++i) {
				if (units[i].getSelectedWord() instanceof ConstWord) { // 只设常量单元格
					phraseInfo.addUnitFieldView(units[i], fieldView);
				}
			}
		}
	}
	
	/**
	 * 判断是否是相同维度的筛选条件
	 * @param phrase
	 * @return
	 */
	public boolean isSameTypeFilter(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase cp = (ConstPhrase)phrase;
			return cp.getDim() == getDim(); // 相同维度
		}
		
		return false;
	}

	/**
	 * 常量短语与常量短语比较是否是同字段的筛选条件, 维度相同且限定短语相同
	 */
	public boolean isSameFieldFilter(Phrase phrase) {
		if (phrase instanceof ConstPhrase) {
			ConstPhrase cp = (ConstPhrase)phrase;
			// Same dimension and the same limit phrase object; isSameTypeFilter only checks the
			// dimension.
			return (cp.getDim() == getDim() && 
					cp.limitPhrase == limitPhrase);
		}
		
		return false;
	}
}
