package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * 表达式短语获得的详细信息
 *
 */
class PhraseInfo {
	private IIlIlIlIllIlllll phrase; // 短语
	private String dql; // 短语对应的dql
	private ArrayList<String> fieldExpList = new ArrayList<String>(); // 字段信息
	private ArrayList<String> aliasNameList = new ArrayList<String>(); // 别名
	private boolean aggr = false; // 是否聚合短语
	// 记录字段视图，用于在合并短语时判断是否可合并
	private FieldView fieldView;

	private ArrayList<llIIlllIIlIIllIl> units = new ArrayList<llIIlllIIlIIllIl>(2); // 短语单元
	private ArrayList<FieldView> fieldViews = new ArrayList<FieldView>(2); // 短语单元对应的字段数组，在toPhraseInfo时用
	
	/**
	 * 构造函数
	 * @param phrase 短语
	 * @param dql dql
	 */
	public PhraseInfo(IIlIlIlIllIlllll phrase, String dql) {
		this.phrase = phrase;
		this.dql = dql;
	}

	/**
	 * 构造函数
	 * @param phrase 
	 * @param dql 
	 * @param isAggr
	 */
	public PhraseInfo(IIlIlIlIllIlllll phrase, String dql, boolean isAggr) {
		this.phrase = phrase;
		this.dql = dql;
		this.aggr = isAggr;
	}

	/**
	 * 构造函数
	 * @param src
	 */
	public PhraseInfo(PhraseInfo src) {
		// The lists are copied into new lists, so later appends do not reach the source. The
		// phrase and field view are shared.
		phrase = src.phrase;
		dql = src.dql;
		fieldExpList.addAll(src.fieldExpList);
		aliasNameList.addAll(src.aliasNameList);
		aggr = src.aggr;
		fieldView = src.fieldView;
		units.addAll(src.units);
		fieldViews.addAll(src.fieldViews);
	}

	/**
	 * 返回短语类型
	 * @return int
	 * @see llIIlllIIlIIllIl#TYPE_WHERE
	 */
	public int getType() {
		return phrase.getType();
	}

	/**
	 * 是否维字段
	 * @return
	 */
	public boolean isDimField() {
		return fieldView != null && fieldView._$2() != null;
	}
	
	/**
	 * 添加字段信息
	 * @param fieldExp
	 */
	public void addFieldExp(String fieldExp, String aliasName) {
		// fieldExpList and aliasNameList are kept in step by index. conj breaks this by adding
		// expressions without aliases.
		fieldExpList.add(fieldExp);
		aliasNameList.add(aliasName);
	}

	/**
	 * 设置是否聚合短语
	 * @param b
	 */
	public void setAggr(boolean b) {
		aggr = b;
	}

	/**
	 * 返回字段视图
	 * @return 当有多个字段时返回null
	 */
	public FieldView getFieldView() {
		return fieldView;
	}

	/**
	 * 返回计数短语的表词
	 * @return
	 */
	public TableWord getCountTable() {
		// Valid only when phrase is an IIlIIIllIIllllII. Otherwise the cast throws.
		return ((IIlIIIllIIllllII) phrase).getTableWord();
	}
	
	/**
	 * 返回统计起始表
	 * @return
	 */
	public Table getStartTable() {
		// With no field view this is a count phrase, so the start table comes from its table word.
		if (fieldView == null) {
			return getCountTable().getTable();
		} else {
			return fieldView._$4();
		}
	}
	
	/**
	 * 设置字段视图
	 * @param fieldView
	 */
	public void setFieldView(FieldView fieldView) {
		this.fieldView = fieldView;
	}

	/**
	 * 返回短语
	 * @return
	 */
	public IIlIlIlIllIlllll getPhrase() {
		return phrase;
	}

	/**
	 * 返回短语的DQL
	 * 
	 * @return String
	 */
	public String getDql() {
		return dql;
	}

	/**
	 * 返回字段信息列表
	 * @return ArrayList
	 */
	public ArrayList<String> getFieldExpList() {
		return fieldExpList;
	}

	/**
	 * 返回字段表达式
	 * @return
	 */
	public String getFieldExp() {
		// Throws if no field expression has been added.
		return fieldExpList.get(0);
	}
	
	public String getFieldAliasName() {
		return aliasNameList.get(0);
	}
	
	public ArrayList<String> getAliasNameList() {
		return aliasNameList;
	}

	/**
	 * 是否聚合短语
	 * @return boolean
	 */
	public boolean isAggr() {
		return aggr;
	}

	/**
	 * 合并两个短语，短语的连接关系由phrase指定
	 * @param other 另一个短语
	 * @param conjPhrase 连词短语
	 */
	public void conj(PhraseInfo other, llIIllIlIllIllIl conjPhrase) {
		// The connective phrase replaces this phrase. Both sides are bracketed so precedence is
		// kept: relation 0 gives "(a) && (b)" and anything else gives "(a) || (b)".
		phrase = conjPhrase;
		String conj;
		if (conjPhrase.getRelation() == 0) {
			conj = " && ";
		} else {
			conj = " || ";
		}
		dql = '(' + dql + ')' + conj + '(' + other.dql + ')';
		// 合并当前字段列表中不存在的字段表达式
		for (String name : other.fieldExpList) {
			if (!fieldExpList.contains(name)) {
				fieldExpList.add(name);
			}
		}
		units.addAll(other.units);
		fieldViews.addAll(other.fieldViews);
	}
	
	/**
	 * 为短语中的表添加别名
	 * @param tableName
	 * @param aliasName
	 */
	public void setTableAliasName(String tableName, String aliasName) {
		// Only the field expressions are rewritten. dql keeps the table name.
		for (int i = 0; i < fieldExpList.size(); i++) {
			String fieldExp = fieldExpList.get(i);
			fieldExp = Tokenizer.replaceTable(fieldExp, tableName, aliasName);
			fieldExpList.set(i, fieldExp);
		}
	}

	/**
	 * 记录短语单元及其对应的字段视图，之后由addFieldViewToUnit添加到单元
	 * @param unit
	 * @param fieldView
	 */
	public void addUnitFieldView(llIIlllIIlIIllIl unit, FieldView fieldView) {
		units.add(unit);
		fieldViews.add(fieldView);
	}

	/**
	 * 为每个记录的短语单元添加对应的字段视图
	 */
	public void addFieldViewToUnit() {
		// units and fieldViews are filled together, so index i pairs them.
		for (int i = 0, len = units.size(); i < len; i++) {
			units.get(i).addFieldView(fieldViews.get(i));
		}
	}
}
