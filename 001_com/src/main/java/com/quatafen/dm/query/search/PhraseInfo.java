/*
 * Carries the DQL built for one phrase: a filter or expression string, parallel lists of field
 * expressions and aliases, an aggregate flag, and pairs of units with the fields they refer to.
 * Phrases create it, and conj merges two of them under a conjunction phrase. setTableAliasName
 * rewrites table names, and addFieldViewToUnit pushes the recorded fields into their units.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * 维度短语的相关信息，一个短语对应至少一个字段，一个字段对应一个表达式
 *
 */
class PhraseInfo {
	private Phrase phrase;
	private String dql;
	/**
	 * fieldExpList and aliasNameList are kept index-aligned by addFieldExp and conj.
	 */
	private ArrayList<String> fieldExpList = new ArrayList<String>();
	private ArrayList<String> aliasNameList = new ArrayList<String>();
	private boolean isAggr = false;
	
	// unit及其指代的字段
	private FieldView fieldView;
	/**
	 * unitList and fieldViewList are parallel: entry i of one goes with entry i of the other.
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
	 * The new lists hold the same elements, while phrase and fieldView are shared with the source.
	 */
	public PhraseInfo(PhraseInfo pi) { // clone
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
	 * 判断是否为维度字段
	 */
	public boolean isDimField() {
		if (fieldView != null) {
			if (fieldView.getDim() != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public void addFieldExp(String exp, String aliasName) {
		this.fieldExpList.add(exp);
		this.aliasNameList.add(aliasName);
	}
	
	public void setAggr(boolean b) {
		isAggr = b;
	}
	
	public FieldView getFieldView() {
		return fieldView;
	}
	
	public TableWord getCountTable() {
		// Valid only while phrase is a FieldPhrase. After conj replaces it with a ConjPhrase, the
		// cast throws ClassCastException.
		FieldPhrase fp = (FieldPhrase) phrase;
		return fp.getTableWord();
	}

	public Table getStartTable() {
		if (fieldView == null) {
			return getCountTable().getTable();
		} else {
			return fieldView.getStartTable();
		}
	}
	
	public void setFieldView(FieldView fv) {
		fieldView = fv;
	}

	public Phrase getPhrase() {
		return phrase;
	}

	public String getDql() {
		return dql;
	}

	public ArrayList<String> getFieldExpList() {
		return fieldExpList;
	}
	
	public String getFieldExp() {
		// Throws IndexOutOfBoundsException when no expression has been added.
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
	
	public void conj(PhraseInfo other, ConjPhrase conjPhrase) {
		phrase = conjPhrase; // getSortPhrase中需要从关联关系中得到where，需要关联词
		
		String conj;
		if (conjPhrase.getRelation() == 0) { // 与关系
			conj = " && ";
		} else {
			conj = " || ";
		}
		
		// Example: x>1 joined with y<2 under relation 0 gives (x>1) && (y<2). Any other relation
		// uses ||.
		dql = '(' + dql + ')' + conj + '(' + other.dql + ')';
		
		// The other's expressions are appended only if not already present, each with its own
		// alias, so both lists stay aligned.
		for (int i = 0; i < other.fieldExpList.size(); i++) {
			String field = other.fieldExpList.get(i);
			if (!fieldExpList.contains(field)) { // TODO 可能形如pt.utid == op.utid && pt.id == op.id
				fieldExpList.add(field);
				aliasNameList.add(other.aliasNameList.get(i));
			}
		}
		
		// Unit links are appended with no duplicate check.
		unitList.addAll(other.unitList);
		fieldViewList.addAll(other.fieldViewList);
	}
	
	/**
	 * 替换字段表达式和过滤表达式中的表格名称
	 * @param tableName
	 * @param aliasName
	 */
	public void setTableAliasName(String tableName, String aliasName) {
		for (int i = 0; i < fieldExpList.size(); i++) {
			String exp = fieldExpList.get(i);
			exp = Tokenizer.replaceTable(exp, tableName, aliasName);
			fieldExpList.set(i, exp);			
		}
		if (dql != null) {
			dql = Tokenizer.replaceTable(dql, tableName, aliasName);
		}
	}

	/**
	 * 添加unit及其指带的字段
	 * @param unit
	 * @param fieldView
	 */
	public void addUnitFieldView(Unit unit, FieldView fieldView) {
		unitList.add(unit);
		fieldViewList.add(fieldView);
	}
	
	/**
	 * 复制units中指代的字段
	 */
	public void addFieldViewToUnit() {
		// Each recorded field is added to its unit in insertion order.
		int size = unitList.size();
		for (int i = 0; i < size; i++) {
			unitList.get(i).addFieldView(fieldViewList.get(i));
		}
	}
	
	public SortPhrase getSortPhrase() {
		return phrase.getSortPhrase();
	}
}
