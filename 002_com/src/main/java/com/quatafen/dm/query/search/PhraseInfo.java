/*
 * Carries one DQL expression produced from a phrase, together with the details needed to place it
 * in a query. The field expressions and their aliases sit in parallel lists. Unit and field-view
 * pairs are queued, and addFieldViewToUnit later pushes them onto their units. conj folds another
 * PhraseInfo into an AND/OR expression, merging its field expressions and queued pairs.
 * setTableAliasName rewrites a table name in every stored expression.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * 短语信息，用于把短语转为SQL表达式
 * 
 *
 */
class PhraseInfo {
	private Phrase phrase;
	// 短语的SQL表达式
	private String dql;
	// 表达式里的字段表达式列表，可能是普通字段，也可能是聚合运算
	// 表达式里可能包含量词固定值参数，比如COUNT(1)，显然没有字段表达式
	private ArrayList<String> fieldExpList = new ArrayList<String>();
	// 字段别名列表，对应fieldExpList
	private ArrayList<String> aliasNameList = new ArrayList<String>();
	// 表达式是否是聚合运算
	private boolean isAggr = false;
	// 指标字段视图，目前都有一个字段
	private FieldView fieldView;

	/**
	 * unitList and fieldViewList are parallel lists, so entry i of one pairs with entry i of the
	 * other.
	 */
	private ArrayList<Unit> unitList = new ArrayList<Unit>(2);
	private ArrayList<FieldView> fieldViewList = new ArrayList<FieldView>(2);

	public PhraseInfo(Phrase phrase, String dql) {
		this.phrase = phrase;
		this.dql = dql;
	}

	public PhraseInfo(Phrase phrase, String dql, boolean isAggr) {
		this.phrase = phrase;
		this.dql = dql;
		this.isAggr = isAggr;
	}

	/**
	 * The lists are copied into this object's own lists, so adding entries to the copy leaves the
	 * source unchanged, although the elements themselves are shared.
	 */
	public PhraseInfo(PhraseInfo pi) {
		this.phrase = pi.phrase;
		this.dql = pi.dql;
		this.fieldExpList.addAll(pi.fieldExpList);
		this.aliasNameList.addAll(pi.aliasNameList);
		this.isAggr = pi.isAggr;
		this.fieldView = pi.fieldView;

		this.unitList.addAll(pi.unitList);
		this.fieldViewList.addAll(pi.fieldViewList);
	}

	public int getType() {
		return phrase.getType();
	}

	/**
	 * 是否是维表字段
	 * 
	 * @return
	 */
	public boolean isDimField() {
		if (fieldView != null && fieldView.getDim() != null) {
			return true;
		} else
			return false;
	}

	public void addFieldExp(String exp, String aliasName) {
		fieldExpList.add(exp);
		aliasNameList.add(aliasName);
	}

	public void setAggr(boolean b) {
		isAggr = b;
	}

	public FieldView getFieldView() {
		return fieldView;
	}

	/**
	 * Valid only when the phrase is a FieldPhrase; any other phrase causes a ClassCastException.
	 */
	public TableWord getCountTable() {
		return ((FieldPhrase) phrase).getTableWord();
	}

	/**
	 * 获取第一个表
	 * 
	 * @return
	 */
	public Table getStartTable() {
		// With no field view, the start table comes from the count table, so the phrase must then
		// be a FieldPhrase.
		if (fieldView == null)
			return getCountTable().getTable();
		else {
			return fieldView.getStartTable();
		}
	}

	public void setFieldView(FieldView fieldView) {
		this.fieldView = fieldView;
	}

	public Phrase getPhrase() {
		return phrase;
	}

	/**
	 * 获取DQL表达式
	 * 
	 * @return
	 */
	public String getDql() {
		return dql;
	}

	/**
	 * 获取字段表达式列表
	 * 
	 * @return
	 */
	public ArrayList<String> getFieldExpList() {
		return fieldExpList;
	}

	/**
	 * Returns the first field expression and throws IndexOutOfBoundsException when none was added;
	 * getFieldAliasName behaves the same way.
	 */
	public String getFieldExp() {
		return fieldExpList.get(0);
	}

	public String getFieldAliasName() {
		return aliasNameList.get(0);
	}

	public ArrayList<String> getAliasNameList() {
		return aliasNameList;
	}

	public boolean isAggr() {
		return isAggr;
	}

	/**
	 * 转为AND或OR组合
	 * 
	 * @param other
	 *            另一个短语信息
	 * @param conjPhrase
	 *            AND或OR
	 */
	public void conj(PhraseInfo other, ConjPhrase conjPhrase) {
		// After the merge, this object represents the whole conjunction rather than its original
		// phrase.
		this.phrase = conjPhrase;
		String conj;
		// Any relation other than AND is rendered as OR.
		if (conjPhrase.getRelation() == ConjWord.AND)
			conj = " && ";
		else
			conj = " || ";
		// Each side is parenthesised; for example, "a>1" AND "b<2" becomes "(a>1) && (b<2)".
		dql = new StringBuilder().append('(').append(dql).append(')').append(conj).append('(').append(other.dql)
				.append(')').toString();

		for (int i = 0; i < other.fieldExpList.size(); i++) {
			String field = other.fieldExpList.get(i);
			// A field expression already present is skipped and keeps its first alias, so
			// aliasNameList stays aligned with fieldExpList.
			if (!this.fieldExpList.contains(field)) {
				this.fieldExpList.add(field);
				this.aliasNameList.add(other.aliasNameList.get(i));
			}
		}

		// Unit and field-view pairs are appended without any duplicate check.
		unitList.addAll(other.unitList);
		fieldViewList.addAll(other.fieldViewList);
	}

	/**
	 * Rewrites the table name in the field expressions and in dql.
	 */
	public void setTableAliasName(String tableName, String aliasName) {
		for (int i = 0; i < fieldExpList.size(); i++) {
			String exp = fieldExpList.get(i);
			exp = Tokenizer.replaceTable(exp, tableName, aliasName);
			fieldExpList.set(i, exp);
		}
		// dql may be null if it was passed as null to a constructor.
		if (dql != null) {
			dql = Tokenizer.replaceTable(dql, tableName, aliasName);
		}
	}

	public void addUnitFieldView(Unit unit, FieldView fieldView) {
		unitList.add(unit);
		fieldViewList.add(fieldView);
	}

	/**
	 * 给单元分别设置字段视图
	 */
	public void addFieldViewToUnit() {
		int size = unitList.size();
		// This relies on both lists having equal length, which addUnitFieldView and conj preserve
		// by appending in pairs.
		for (int i = 0; i < size; i++) {
			unitList.get(i).addFieldView(fieldViewList.get(i));
		}
	}

}
