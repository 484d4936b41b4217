/*
 * Models a comparison in which a relation word joins two operand phrases, and turns it into
 * expressions. setComparePhrase must run before any method that reads the operands, because those
 * methods dereference firstPhrase and secondPhrase. That call rejects operands that mix aggregate
 * and non-aggregate parts, and operands whose table sets have an empty intersection. toPhraseInfo
 * expands every pairing of the operands' field views in one table into PhraseInfo objects. toWhere
 * builds a single row filter tied to an aggregated field, and toHavingString builds the group
 * filter text.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 表示比较短语，由关系词连接两个操作数短语
 *
 */
class ComparePhrase extends Phrase {
	private RelationWord relationWord; // 关系词

	private OperandPhrase firstPhrase; // 第一个短语
	private OperandPhrase secondPhrase; // 第二个短语

	/**
	 * 构造函数
	 * @param wordArray 词数组
	 * @param start 开始位置
	 * @param end 结束位置
	 * @param relationWord 关系词
	 */
	public ComparePhrase(Unit[] wordArray, int start,
			int end, RelationWord relationWord) {
		super(wordArray, start, end);
		this.relationWord = relationWord;
	}

	/**
	 * 返回关系词
	 * @return RelationWord
	 */
	public RelationWord getRelationWord() {
		return relationWord;
	}

	/**
	 * 设置关系词
	 * @param relationWord 关系词
	 */
	public void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
	}

	/**
	 * 返回关系词位置类型
	 * @return int
	 */
	@Override
	public int getPositionStyle() {
		return relationWord.getPositionStyle();
	}

	/**
	 * 返回第一个操作数短语
	 * @return OperandPhrase
	 */
	public OperandPhrase getFirstPhrase() {
		return firstPhrase;
	}

	/**
	 * 返回第二个操作数短语
	 * @return OperandPhrase
	 */
	public OperandPhrase getSecondPhrase() {
		return secondPhrase;
	}

	/**
	 * 是否为关联表达式
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isRelation() {
		return true;
	}

	/**
	 * 是否为筛选条件
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isWhere() {
		return !isAggr();
	}

	/**
	 * 是否为分组条件
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isHaving() {
		return isAggr();
	}

	/**
	 * 判断短语是否为度量相关的短语，即第一子短语是否为度量短语
	 * @return boolean
	 * @see FieldPhrase
	 */
	@Override
	public boolean isAggr() {
		// Only the first operand is checked, because setComparePhrase rejects mixed operands.
		// Before setComparePhrase has run, firstPhrase is null and this throws
		// NullPointerException, which also affects isWhere and isHaving.
		return firstPhrase.isAggr();
	}

	/**
	 * 是否已设置了两个比较短语
	 * @return	true：有 
	 */
	public boolean hasComparePhrase() {
		// Both operands are assigned together, so a non-null first operand means both are present.
		return firstPhrase != null;
	}

	/**
	 * 设置两个比较短语
	 * @param firstPhrase
	 * @param secondPhrase
	 */
	public void setComparePhrase(OperandPhrase firstPhrase,
			OperandPhrase secondPhrase) {
		// An aggregate operand compared with a non-aggregate one throws RQException with no
		// message.
		if (firstPhrase.isAggr()) { // 两个短语须同为聚合或同为非聚合
			if (!secondPhrase.isAggr()) {
				throw new RQException();
			} else {
				Table[] tableArray1 = firstPhrase.getTableSet();
				Table[] tableArray2 = secondPhrase.getTableSet();
				// tableSet becomes the intersection of the two operands' tables. A null result
				// passes the check below, and only an empty array is rejected.
				tableSet = Analyzer.isect(tableArray1, tableArray2);
				if (tableSet != null && tableSet.length == 0) {
					throw new RQException();
				}
			}
		} else {
			if (secondPhrase.isAggr()) {
				throw new RQException();
			} else {
				Table[] tableArray1 = firstPhrase.getTableSet();
				Table[] tableArray2 = secondPhrase.getTableSet();
				tableSet = Analyzer.isect(tableArray1, tableArray2);
				if (tableSet != null && tableSet.length == 0) {
					throw new RQException();
				}
			}
		}
		// The operands are stored only after every check passes. However, tableSet was already
		// overwritten above, even if a check then throws.
		this.firstPhrase = firstPhrase;
		this.secondPhrase = secondPhrase;
	}

	/**
	 * 得到所有成对的字段对应的短语信息
	 * @param tableWord 表
	 * @return List < PhraseInfo >
	 * @see PhraseInfo
	 */
	@Override
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		Table table = tableWord.getTable();
		// Each operand's field set is narrowed to the field views that belong to the given table.
		FieldView[] fieldViews1 = Analyzer.isect(table, firstPhrase.getFieldSet());
		FieldView[] fieldViews2 = Analyzer.isect(table, secondPhrase.getFieldSet());
		// Every pairing yields one PhraseInfo; for example, 2 field views on the left and 3 on the
		// right give 6 results.
		List<PhraseInfo> phraseInfoList = new ArrayList<PhraseInfo>(fieldViews1.length * fieldViews2.length);
		String relationExp = relationWord.getExpression();
		String aliasName1 = firstPhrase.toAliasName();
		String aliasName2 = secondPhrase.toAliasName();
		boolean isAggr = isAggr();
		for (FieldView fv1 : fieldViews1) {
			for (FieldView fv2 : fieldViews2) {
				String exp1 = firstPhrase.toExpression(fv1);
				String exp2 = secondPhrase.toExpression(fv2);
				// The two operand expressions are substituted into the relation word's expression
				// template.
				String exp = Analyzer.replaceParam(relationExp, exp1, exp2);
				PhraseInfo pi = new PhraseInfo(this, exp, isAggr);
				// 两个操作数的表达式分别保存
				pi.addFieldExp(exp1, aliasName1);
				// The aliases are added in the same order as the expressions, which keeps
				// fieldExpList and aliasNameList aligned by index.
				pi.addFieldExp(exp2, aliasName2);
				// Each operand records, in this PhraseInfo, the field view it was bound to for
				// this pairing.
				firstPhrase.setUnitFieldView(pi, fv1);
				secondPhrase.setUnitFieldView(pi, fv2);

				phraseInfoList.add(pi);
			}
		}
		return phraseInfoList;
	}

	/**
	 * 转成感兴趣字段对应的筛选条件。如果表达式中有聚合或者和aggrField不同表则返回空
	 * @param aggrField	聚合的字段
	 * @return PhraseInfo
	 */
	@Override
	public PhraseInfo toWhere(FieldView aggrField) {
		// An aggregate comparison cannot act as a row filter, so callers receive null.
		if (isAggr()) {
			return null;
		}
		// If either operand has no field related to aggrField, no filter is produced.
		FieldView fv1 = Analyzer.getRelationField(firstPhrase.getFieldSet(), aggrField);
		if (fv1 == null) {
			return null;
		}

		FieldView fv2 = Analyzer.getRelationField(secondPhrase.getFieldSet(), aggrField);
		if (fv2 == null) {
			return null;
		}

		String exp = relationWord.getExpression();
		String exp1 = firstPhrase.toExpression(fv1);
		String exp2 = secondPhrase.toExpression(fv2);
		exp = Analyzer.replaceParam(exp, exp1, exp2);
		// Unlike toPhraseInfo, no field expressions or aliases are added here, so this
		// PhraseInfo's fieldExpList stays empty.
		PhraseInfo pi = new PhraseInfo(this, exp, false);
		firstPhrase.setUnitFieldView(pi, fv1);
		secondPhrase.setUnitFieldView(pi, fv2);
		return pi;
	}

	/**
	 * 返回Having表达式
	 * @param piArray 短语信息数组
	 * @return String 表达式
	 */
	@Override
	public String toHavingString(PhraseInfo[] piArray) {
		String exp = relationWord.getExpression();
		// Each operand renders itself against the already-built aggregate PhraseInfos before
		// substitution into the relation template.
		String exp1 = firstPhrase.toHavingString(piArray);
		String exp2 = secondPhrase.toHavingString(piArray);
		return Analyzer.replaceParam(exp, exp1, exp2);
	}

	/**
	 * 返回字符形式
	 * @return String
	 */
	@Override
	public String toString() {
		return firstPhrase.toString() + ' ' + relationWord.getName() + ' ' + secondPhrase.toString();
	}

	@Override
	public void getAggrPhrase(List<FieldPhrase> aggrPhraseList) {
		// Aggregate field phrases are appended from the first operand and then from the second.
		firstPhrase.getAggrPhrase(aggrPhraseList);
		secondPhrase.getAggrPhrase(aggrPhraseList);
	}
}
