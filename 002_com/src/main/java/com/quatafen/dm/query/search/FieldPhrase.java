/*
 * Phrase built from a field word, a table word, or a table word followed by a field word,
 * optionally carrying one aggregation. The constructors fix the candidate field set and table set;
 * a "table field" pair keeps only the field word's fields that belong to that table, and fails
 * with a syntax error if none remain. setAggrPhrase then widens the phrase's unit span and narrows
 * the field set to the aggregation's data type. Afterwards the phrase is rendered as expressions
 * such as "T.sum(F)", display strings, alias names and PhraseInfo lists, all driven by the shared
 * fieldWord, tableWord, aggrPhrase and fieldSet state.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 字段短语
 * <br>字段短语一般是字段词或表名；或("字段词 聚合词")/("表名 聚合词")
 *
 */
class FieldPhrase extends AbstractFieldPhrase {
	
	// 字段短语中的表分词
	private TableWord tableWord;

	// 字段短语中的字段分词
	private FieldWord fieldWord;

	/**
	 * Unit holding the field word: units[start] for a field-only phrase, units[start+1] for "table
	 * field", and null for a table-only phrase. setUnitFieldView does nothing while it is null.
	 */
	private Unit fieldUnit;
	
	// 对字段的聚合短语
	private AggrPhrase aggrPhrase;

	/**
	 * 构造函数
	 * @param units Unit[]
	 * @param start int
	 * @param end int
	 * @param fieldWord FieldWord
	 */
	public FieldPhrase(Unit[] units, int start, int end, FieldWord fieldWord) {
		super(units, start, end);
		this.fieldWord = fieldWord;
		// The field set comes from the word, and the table set is derived from those fields so
		// both stay consistent.
		fieldSet = fieldWord.getFieldSet();
		tableSet = Analyzer.getTableSet(fieldSet);
		fieldUnit = units[start];
	}

	/**
	 * 构造函数
	 * @param units Unit[]
	 * @param start int
	 * @param end int
	 * @param tableWord TableWord
	 */
	public FieldPhrase(Unit[] units, int start, int end, TableWord tableWord) {
		super(units, start, end);
		this.tableWord = tableWord;
		tableSet = tableWord.getTableSet();
	}


	/**
	 * 构造函数
	 * @param units Unit[]
	 * @param start int
	 * @param end int
	 * @param tableWord TableWord
	 * @param fieldWord FieldWord
	 */
	public FieldPhrase(Unit[] units, int start, int end, TableWord tableWord,
			   FieldWord fieldWord) {
		super(units, start, end);
		
		this.tableWord = tableWord;
		tableSet = tableWord.getTableSet();
		// Without a field word this is a table phrase; fieldWord and fieldUnit stay null, which
		// later methods use to pick the table-only branches.
		if(fieldWord==null)return;
		
		// "表名 字段名"的形式	
		fieldUnit = units[start+1];
		this.fieldWord = fieldWord;		
		Table table = tableWord.getTable();
		// 相交取字段。同名的表可能有不同的字段，在不同的表中的字段取自己的。
		fieldSet = Analyzer.isect(table, fieldWord.getFieldSet());
		// An empty intersection means the field name does not exist in this table. The error
		// message gets the first unit's start position appended.
		if (fieldSet.length == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error")
					+ units[start].getStartPos());
		}
	}

	/**
	 * 获得此短语的类型，如字段短语、聚合短语
	 * @return int
	 */
	public int getType() {
		return TYPE_FIELD;
	}

	/**
	 * 获得此短语中的表型词
	 * @return TableWord, 表型词
	 */
	public TableWord getTableWord() {
		return tableWord;
	}

	/**
	 * 设置此短语中的表型词
	 * @param tableWord 表型词
	 */
	public void setTableWord(TableWord tableWord) {
		this.tableWord = tableWord;
	}

	/**
	 * 获得此短语中的的字段词
	 * @return FieldWord 字段词
	 */
	public FieldWord getFieldWord() {
		return fieldWord;
	}

	/**
	 * 此短语是否为聚合短语
	 * @return boolean, true为聚合短语
	 */
	public boolean isAggr() {
		if (aggrPhrase != null)
			return true;
		return false;
	}

	/**
	 * 是否为顶层聚合短语
	 * @return boolean, true为顶层聚合短语
	 */
	public boolean isTopAggr() {
		if (aggrPhrase != null && aggrPhrase.isTopAggr())
			return true;
		return false;
	}

	/**
	 * 此短语如果含有聚合词短语，则返回此聚合词短语
	 * @return AggrPhrase 聚合短语
	 */
	public AggrPhrase getAggrPhrase() {
		return aggrPhrase;
	}

	/**
	 * 判断aggrWord是否为有效的聚合短语，如果已含有聚合短语，则返回false
	 * @param aggrPhrase AggrPhrase
	 * @return boolean，false为无效
	 */
	public boolean isValidAggr(AggrPhrase aggrPhrase) {
		// A phrase holds at most one aggregation, so a second one is rejected.
		if (this.aggrPhrase != null)
			return false;
		int aggrType = aggrPhrase.getType();
		// A table-only phrase can only be counted; every other aggregate type is rejected.
		if (fieldWord == null) {
			// 表名只能计数
			if (aggrType == AggrWord.COUNT)
				return true;
			else
				return false;
		}
		// 求和、平均需要可聚合的字段
		if (aggrType == AggrWord.SUM || aggrType == AggrWord.AVG) {
			// SUM and AVG require an aggregatable field; any other aggregate type is accepted for
			// a field phrase.
			return fieldWord.isAggrField();
		}
		return true;
	}

	/**
	 * 此短语是否为表短语
	 * @return boolean, true为是表短语
	 */
	public boolean isTablePhrase() {
		if (fieldWord == null && aggrPhrase==null)
			return true;
		return false;
	}


	/**
	 * 如果此短语是聚合短语，获得其聚合词；否则返回空
	 * @return AggrWord 聚合词
	 */
	public AggrWord getAggrWord() {
		if (aggrPhrase == null)
			return null;
		return aggrPhrase.getAggrWord();
	}

	
	/**
	 * 设置此短语的聚合短语
	 * @param aggrPhrase
	 */
	public void setAggrPhrase(AggrPhrase aggrPhrase) {
		this.aggrPhrase = aggrPhrase;
		// The span grows toward the aggregation's side. With the phrase at 3..3, an aggregation at
		// 1..2 moves start to 1, while one at 4..5 moves end to 5.
		if (aggrPhrase.start < start) {
			start = aggrPhrase.start;
		} else {
			end = aggrPhrase.end;
		}

		// 设置此短语的字段集，字段集与聚合词类型相交
		int dataType = aggrPhrase.getDataType();
		FieldView[] fieldViews = Analyzer.isect(fieldSet, dataType);
		// fieldSet and tableSet are replaced only when isect returns a different array. An empty
		// result is a syntax error reported at the new start unit.
		if (fieldViews != fieldSet) {
			// 设置字段集
			if (fieldViews.length == 0) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error")
						+ units[start].getStartPos());
			}
			fieldSet = fieldViews;			
			tableSet = Analyzer.getTableSet(fieldViews);
		}
	}

	/**
	 * 设置聚合词，并由此聚合词生成一个聚合短语
	 * @param aggrWord
	 */
	public void setAggrWord(AggrWord aggrWord) {
		// Unlike setAggrPhrase, this changes neither the span nor the field and table sets.
		aggrPhrase = new AggrPhrase(aggrWord);
	}

	/**
	 * 将此短语转换为某个字段的表达式
	 * @param field 被转换的字段
	 */
	public String toExpression(FieldView field) {
		// With no aggregation, the field's plain expression is used.
		if (aggrPhrase == null) {
			return field.getExpString();
		}
		// Aggregate expressions take the form startTable.func(fieldExpr). For example, table T,
		// field expression F and SUM give "T.sum(F)".
		String tableName = field.getStartTable().getName();
		String fieldName = field.getExpString();

		int type = aggrPhrase.getType();
		StringBuilder sb = new StringBuilder();
		switch (type) {
		case AggrWord.SUM://sum(xx.f)
			sb.append(tableName);
			sb.append(".sum(");
			sb.append(fieldName);
			sb.append(")");
			return sb.toString();
		case AggrWord.COUNT://count(1)
			// Counting a table gives "T.count(1)"; counting a field gives "T.icount(F)".
			if (fieldWord == null) {
				sb.append(tableName);
				sb.append(".count(1)");
			} else {
				sb.append(tableName);
				sb.append(".icount(");
				sb.append(fieldName);
				sb.append(")");
			}
			return sb.toString();
		case AggrWord.MAX://max(xx.f)
			sb.append(tableName);
			sb.append(".max(");
			sb.append(fieldName);
			sb.append(")");
			return sb.toString();
		case AggrWord.MIN://min(xx.f)
			sb.append(tableName);
			sb.append(".min(");
			sb.append(fieldName);
			sb.append(")");
			return sb.toString();
		case AggrWord.AVG://avg(xx.f)
			sb.append(tableName);
			sb.append(".avg(");
			sb.append(fieldName);
			sb.append(")");
			return sb.toString();
		// Aggregate types not listed here fall back to the bare field expression.
		default:
			return fieldName;
		}
	}

	/**
	 * 将此短语的某个字段转换为显示字符串
	 */
	public String toDisplayString(FieldView fieldView) {
		// Base form is tableName, FIELD_SEPARATOR, field id. The aggregation text is placed before
		// or after it according to its position style.
		String field = fieldView.getTableName() + Analyzer.FIELD_SEPARATOR + fieldView.getId();
		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == Word.PS_LEFT) {
				field = aggrPhrase.toString()
						+ Analyzer.WORD_SEPARATOR + field;
			} else {
				field = field + Analyzer.WORD_SEPARATOR
						+ aggrPhrase.toString();
			}
		}
		return field;
	}

	/**
	 * 将此短语转换为聚合词的显示字符串，即自己对应的聚合词
	 */
	public String toCountDisplayString() {
		// Precondition: the phrase has an aggregation and a table word. Both are dereferenced here
		// without a null check.
		AggrWord aggr = getAggrWord();
		if (aggr.getPositionStyle() == Word.PS_LEFT) {
			return aggr.getName() + Analyzer.WORD_SEPARATOR
					+ tableWord.getName();
		} else {
			return tableWord.getName() + Analyzer.WORD_SEPARATOR
					+ aggr.getName();
		}
	}

	/**
	 * 将此短语转换为别名
	 */
	public String toAliasName() {
		// Names are joined with no separator. A table-only phrase must carry an aggregation, since
		// aggr is dereferenced before the null check further down.
		AggrWord aggr = getAggrWord();
		// 表名 聚合词
		if (fieldWord == null) {
			if (aggr.getPositionStyle() == Word.PS_LEFT) {
				return aggr.getName() + tableWord.getName();
			} else
				return tableWord.getName() + aggr.getName();
		}

		// 只有字段词
		if(aggr==null){
			return fieldWord.getName();
		}

		// 字段词 聚合词
		if (aggr.getPositionStyle() == Word.PS_LEFT) {
			return aggr.getName() + fieldWord.getName();
		} else
			return fieldWord.getName() + aggr.getName();
	}

	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		// Uses the table of the tableWord argument, not this phrase's own table word.
		Table table = tableWord.getTable();
		if (fieldWord == null) {
			List<PhraseInfo> result = new ArrayList<PhraseInfo>(1);

			// Table-only without aggregation selects "table.*", aliased by the table word's name.
			// With aggregation it becomes "table.count(1)", marked as aggregate.
			if (aggrPhrase == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(table.getName());
				sb.append(".*");
				String fieldExp = sb.toString();

				PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp);
				phraseInfo.addFieldExp(fieldExp, tableWord.getName());
				result.add(phraseInfo);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(table.getName());
				sb.append(".count(1)");
				String fieldExp = sb.toString();

				// 字段短语是表名，按表计数
				PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, true);
				phraseInfo.addFieldExp(fieldExp, toAliasName());
				result.add(phraseInfo);
			}
			return result;
		}

		// 字段集与表相交
		FieldView[] fields = Analyzer.isect(table, fieldSet);
		List<PhraseInfo> result = new ArrayList<PhraseInfo>(
				fields.length);
		boolean isAggr = aggrPhrase == null ? false : true;
		String aliasName = toAliasName();

		for (FieldView field : fields) {
			String fieldExp = toExpression(field);
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field);
			setUnitFieldView(phraseInfo, field);
			result.add(phraseInfo);
		}
		return result;
	}

	/**
	 * 将此短语转换成PhraseInfo
	 * @return List<PhraseInfo>
	 */
	public List<PhraseInfo> toPhraseInfo() {
		// The alias is computed first, so a table-only phrase without an aggregation fails here.
		String aliasName = toAliasName();
		// A table-only phrase always yields a single "tableName.count(1)" aggregate entry here,
		// using getTableName of the table word.
		if (fieldWord == null) {
			List<PhraseInfo> result = new ArrayList<PhraseInfo>(1);

			StringBuilder sb = new StringBuilder();
			sb.append(tableWord.getTableName());
			sb.append(".count(1)");
			String fieldExp = sb.toString();

			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, true);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			result.add(phraseInfo);
			return result;
		}

		List<PhraseInfo> result = new ArrayList<PhraseInfo>(
				fieldSet.length);
		boolean isAggr = aggrPhrase == null ? false : true;
		// One PhraseInfo per field in the whole field set, with no table filter and no unit
		// mapping, unlike the overload that takes a TableWord.
		for (FieldView field : fieldSet) {
			String fieldExp = toExpression(field);
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field);
			result.add(phraseInfo);
		}
		return result;
	}

	/**
	 * 将此短语放到aggrList中，如果此短语是聚合短语
	 * @param aggrList List<FieldPhrase>，存聚合字段短语
	 */
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		// Only aggregated phrases are collected.
		if (aggrPhrase != null)
			aggrList.add(this);
	}

	/**
	 * 将此短语的字段（表名）+聚合词（区分前缀后缀）转换成字符串
	 */
	public String toString() {
		// For example, table word A, field word B and a right-side aggregation S give "A.B S". A
		// table-only phrase uses just the table word's name.
		String name;
		if (fieldWord == null) {
			name = tableWord.getName();
		} else {
			name = fieldWord.getName();
			if (tableWord != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(tableWord.getName());
				sb.append('.');
				sb.append(name);
				name = sb.toString();
			}
		}
		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == Word.PS_LEFT) {
				StringBuilder sb = new StringBuilder();
				sb.append(aggrPhrase.toString());
				sb.append(' ');
				sb.append(name);
				name = sb.toString();
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(name);
				sb.append(' ');
				sb.append(aggrPhrase.toString());
				name = sb.toString();
			}
		}
		return name;
	}

	public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
		// Table-only phrases have no field unit, so no mapping is recorded.
		if(fieldUnit!=null){
			phraseInfo.addUnitFieldView(fieldUnit, fieldView);
		}
	}

	public boolean isDim(){
		// True only for a field phrase whose field view has a dimension field; table phrases
		// always give false.
		if(fieldWord!=null){
			FieldView fv = fieldWord.getFieldView();
			if(fv.getDim()!=null){
				return true;
			}
		}
		return false;
	}
}
