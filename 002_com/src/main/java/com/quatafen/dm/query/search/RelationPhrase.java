/*
 * Models a comparison in which a relation word joins a left and a right field phrase.
 * setComparePhrase must run before isAggr, the conversions or toString, since all of them read
 * first and second. Whether the left side aggregates decides if the phrase acts as a where or a
 * having condition. Each conversion substitutes the rendered sides into the relation word's
 * expression through Analyzer.replaceParam.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 关系短语，其中包含关系词左右两边的比较表达式短语
 *
 */
class RelationPhrase extends Phrase {
	private RelationWord relationWord;
	// 比较表达式短语，关系词左边
	private AbstractFieldPhrase first;
	// 比较表达式短语，关系词右边
	private AbstractFieldPhrase second;
	
	public RelationPhrase(Unit[] units, int start, int end, RelationWord relationWord) {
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
	 * 获取第一个短语
	 * @return
	 */
	public AbstractFieldPhrase getFirstPhrase() {
		return first;
	}
	
	public AbstractFieldPhrase getSecondPhrase() {
		return second;
	}
	
	public boolean isRelation() {
		return true;
	}
	
	public boolean isWhere() {
		return !isAggr();
	}
	
	public boolean isHaving() {
		return isAggr();
	}
	
	/**
	 * Only the left side is checked; setComparePhrase has already required both sides to agree.
	 */
	public boolean isAggr() {
		return first.isAggr();
	}
	
	/**
	 * 是否有compare短语
	 * @return
	 */
	public boolean hasComparePhrase() {
		// first and second are assigned together, so testing first is enough.
		if (first != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置比较短语
	 * @param left 关系词左边的短语
	 * @param right 关系词右边的短语
	 */
	public void setComparePhrase(AbstractFieldPhrase left, AbstractFieldPhrase right) {

		// Both sides must be aggregates or both plain, otherwise RQException is thrown; tableSet
		// becomes the intersection of the two sides' tables, and an empty non-null intersection is
		// also rejected. The sides are stored only after every check passes.
		if (left.isAggr()) {
			if (!right.isAggr()) {
				throw new RQException();
			} else {
				Table[] leftTables = left.getTableSet();
				Table[] rightTables = right.getTableSet();
				tableSet = Analyzer.isect(leftTables, rightTables);
				// 左右表可以存在间接关系，但除了共同的一张表外，不能存在其他没有直接或间接关联的表
				if (tableSet != null && tableSet.length == 0) {
					throw new RQException();
				}
			}
		} else {
			if (right.isAggr()) {
				throw new RQException();
			} else {
				Table[] leftTables = left.getTableSet();
				Table[] rightTables = right.getTableSet();
				tableSet = Analyzer.isect(leftTables, rightTables);
				// 左右表可以存在间接关系，但除了共同的一张表外，不能存在其他没有直接或间接关联的表
				if (tableSet != null && tableSet.length == 0) {
					throw new RQException();
				}
			}
		}
		first = left;
		second = right;
	}
	
	/**
	 * 转为短语信息的列表，字段短语可能转成多个短语信息，比如两个相同字段转为三个不同短语信息
	 * @param tableWord
	 * @return
	 */
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		// Each side is limited to the fields of the given table, then every pairing is expanded:
		// with 2 left fields and 3 right fields the loops yield 2 × 3 = 6 PhraseInfo entries, each
		// with its own substituted expression.
		Table table = tableWord.getTable();
		FieldView []fields1 = Analyzer.isect(table, first.getFieldSet());
		FieldView []fields2 = Analyzer.isect(table, second.getFieldSet());

		List<PhraseInfo> result = new ArrayList<PhraseInfo>(fields1.length * fields2.length);
		String exp = relationWord.getExpression();
		String aliasName1 = first.toAliasName();
		String aliasName2 = second.toAliasName();
		boolean isAggr = isAggr();

		for (FieldView field1 : fields1) {
			for (FieldView field2 : fields2) {
				String exp1 = first.toExpression(field1);
				String exp2 = second.toExpression(field2);
				String newExp = Analyzer.replaceParam(exp, exp1, exp2);
				PhraseInfo phraseInfo = new PhraseInfo(this, newExp, isAggr);
				phraseInfo.addFieldExp(exp1, aliasName1);
				phraseInfo.addFieldExp(exp2, aliasName2);
				
				// Each side records the field chosen for this PhraseInfo.
				first.setUnitFieldView(phraseInfo, field1);
				second.setUnitFieldView(phraseInfo, field2);
				result.add(phraseInfo);
			}
		}

		return result;
	}
	
	/**
	 * 将短语转为Where短语
	 * @return
	 */
	public PhraseInfo toWhere(FieldView aggrField) {
		// Returns null for an aggregate phrase, or when either side has no field related to
		// aggrField.
		if (isAggr())
			return null;
		FieldView field1 = Analyzer.getRelationField(first.getFieldSet(), aggrField);
		if (field1 == null) 
			return null;
		FieldView field2 = Analyzer.getRelationField(second.getFieldSet(), aggrField);
		if (field2 == null) 
			return null;

		String exp = relationWord.getExpression();
		String exp1 = first.toExpression(field1);
		String exp2 = second.toExpression(field2);
		exp = Analyzer.replaceParam(exp, exp1, exp2);
		PhraseInfo phraseInfo = new PhraseInfo(this, exp, false);

		first.setUnitFieldView(phraseInfo, field1);
		second.setUnitFieldView(phraseInfo, field2);
		return phraseInfo;
	}

	/**
	 * Each side renders itself against the given phrase infos, and both results are substituted
	 * into the relation expression.
	 */
	public String toHavingString(PhraseInfo[] pis) {
		String exp = relationWord.getExpression();
		String exp1 = first.toHavingString(pis);
		String exp2 = second.toHavingString(pis);
		return Analyzer.replaceParam(exp, exp1, exp2);
	}
	
	/**
	 * 获取短语中简单聚合运算的列表
	 * @param aggrList
	 */
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		first.getAggrPhrase(aggrList);
		second.getAggrPhrase(aggrList);
	}
	
	public String toString() {
		return first.toString() + ' ' + relationWord.getName() + ' ' + second.toString();
	}
}
