/*
 * Base class for phrases: a span from start up to but not including end over a shared array of
 * sentence units, plus the candidate fields and their tables. Subclasses override the type, the
 * aggregate and filter checks and the PhraseInfo conversions. The defaults here answer false or
 * null, or do nothing.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Table;

import java.util.List;

/**
 * 短语的基本单位，描述连续的一组单元在数据集合中的含义
 *
 */
abstract class Phrase {

	public static int TYPE_DIM = 1;
	public static int TYPE_FIELD = 2;
	public static int TYPE_FILTER = 1;
	
	// 短语所在的sentence
	protected Unit []units;
	protected int start; // 跟起始单元的序号
	/**
	 * end is exclusive, since toString reads up to units[end - 1].
	 */
	protected int end; // 跟结束单元的序号

	// 包含的字段集合
	protected FieldView []fieldSet;
	protected Table []tableSet;

	public Phrase() {
	}

	public Phrase(Unit []us, int s, int e) {
		units = us;
		start = s;
		end = e;
	}

	/**
	 * Copies references only, so both phrases share the same units, fieldSet and tableSet arrays.
	 */
	public Phrase(Phrase phrase) {
		units = phrase.units;
		start = phrase.start;
		end = phrase.end;
		fieldSet = phrase.fieldSet;
		tableSet = phrase.tableSet;
	}

	public int getType() {
		return TYPE_FILTER;
	}

	/**
	 * 取起始位置
	 * @return
	 */
	public int getStartPos() {
		if (start < 0) { // start可能为-1，这时取不到单元的开始位置
			return -1;
		}
		return units[start].getStartPos();
	}

	public Unit []getUnits() {
		return units;
	}

	public void setUnits(Unit []us) {
		units = us;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int s) {
		start = s;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int e) {
		end = e;
	}

	/**
	 * 输出短语字符串
	 * @return
	 */
	public String toString() {
		int startPos = units[start].getStartPos();
		// Cuts the sentence from the first unit's start to the last unit's end, so any text
		// between units is included. It needs start of zero or more.
		int endPos = units[end - 1].getEndPos();
		String sentence = units[start].getSentence();
		return sentence.substring(startPos, endPos);
	}

	public FieldView []getFieldSet() {
		return fieldSet;
	}
	
	public void setFieldSet(FieldView []fields) {
		// tableSet is recomputed only when a different array is passed, which keeps the two in
		// step.
		if (fieldSet != fields) {
			fieldSet = fields;
			tableSet = Analyzer.getTableSet(fields);
		}
 	}

	public Table []getTableSet() {
		return tableSet;
	}

	public void checkValidity() {
	}

	/**
	 * 判断是否为关联短语
	 * @return boolean
	 */
	public boolean isRelation() {
		return false;
	}
	
	/**
	 * 判断是否为Where过滤
	 * @return boolean
	 */
	public boolean isWhere() {
		return false;
	}

	/**
	 * 判断是否为Having过滤
	 * @return boolean
	 */
	public boolean isHaving() {
		return false;
	}

	public boolean isAggr() {
		return false;
	}
	
	public boolean isTopAggr() {
		return false;
	}
	
	public boolean isTablePhrase() {
		return false;
	}
	
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		return null;
	}
	
	public String toCountDisplayString() {
		// Subclasses that support count display override this; the base always throws.
		throw new RuntimeException();
	}
	
	public void getAggrPhrase(List<FieldPhrase> aggrList)  {
	}
	
	public PhraseInfo toWhere(FieldView aggrField) {
		return null;
	}

	public int getPositionStyle() {
		return 4;
	}
	
	public String toHavingString(PhraseInfo []pis) {
		return null;
	}
	
	public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
		// By default the phrase's first unit is linked to the field.
		phraseInfo.addUnitFieldView(units[start], fieldView);
	}

	public SortPhrase getSortPhrase() {
		return null;
	}
	
	public Unit getPrevUnit() {
		// Requires start of at least 1.
		return units[start - 1];
	}
	
	public boolean isSameTypeFilter(Phrase p) {
		return false;
	}
	
	public boolean isSameFieldFilter(Phrase p) {
		return false;
	}
}
