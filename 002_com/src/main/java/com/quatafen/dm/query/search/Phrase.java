/*
 * Holds a phrase as a half-open span [start, end) over an array of units, together with the fields
 * it mentions and the tables those fields belong to. The table set is rebuilt from the field set
 * whenever a different field array is assigned. Subclasses override the type, the role checks and
 * the conversions to phrase info, where and having forms. The base versions return false or null,
 * or do nothing, and the count display string throws.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Table;

import java.util.List;

/**
 * 短语
 * 
 */
abstract class Phrase {
	/**
	 * TYPE_DIM and TYPE_FILTER hold the same value, 1.
	 */
	public static int TYPE_DIM = 1; // 过滤
	public static int TYPE_FIELD = 2; // 指标

	// 筛选短语
	public static int TYPE_FILTER = 1;

	protected Unit[] units;
	/**
	 * start is the index of the first unit and end is one past the last, as toString reads
	 * units[end - 1]; a negative start means the phrase has no position.
	 */
	protected int start, end;
	protected FieldView[] fieldSet; // 短语里全部字段的集合
	protected Table[] tableSet; // 字段所属表的集合

	public Phrase() {
	}

	public Phrase(Unit[] units, int start, int end) {
		this.units = units;
		this.start = start;
		this.end = end;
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

	public int getStartPos() {
		// A negative start gives -1 without indexing the array; otherwise the result is the first
		// unit's character position in the sentence.
		if (start < 0)
			return -1;
		else
			return units[start].getStartPos();
	}

	public Unit[] getUnits() {
		return units;
	}

	public void setUnits(Unit[] units) {
		this.units = units;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public String toString() {
		int startPos = units[start].getStartPos();
		int endPos = units[end - 1].getEndPos();
		// Text is cut from the first unit's sentence, e.g. units spanning 4..7 and 8..11 give
		// substring(4, 11).
		return units[start].getSentence().substring(startPos, endPos);
	}

	/**
	 * 获取短语里全部字段的集合
	 * 
	 * @return
	 */
	public FieldView[] getFieldSet() {
		return fieldSet;
	}

	public void setFieldSet(FieldView[] fields) {
		// Compared by reference, so passing the same array again does not recompute tableSet even
		// if its contents changed.
		if (fieldSet != fields) {
			fieldSet = fields;
			tableSet = Analyzer.getTableSet(fields);
		}
	}

	/**
	 * 获取短语对应的表的集合
	 * 
	 * @return
	 */
	public Table[] getTableSet() {
		return tableSet;
	}

	public void checkValidity() {
	}

	public boolean isRelation() {
		return false;
	}

	public boolean isWhere() {
		return false;
	}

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

	/**
	 * 转为短语信息的列表，字段短语可能转成多个短语信息，比如两个相同字段转为三个不同短语信息
	 * 
	 * @param tableWord
	 * @return
	 */
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		// Returns null rather than an empty list when a subclass does not override it.
		return null;
	}

	/**
	 * 将短语转为计数显示字符串
	 * 
	 * @return
	 */
	public String toCountDisplayString() {
		throw new RuntimeException();
	}

	/**
	 * 获取短语中简单聚合运算的列表
	 * 
	 * @param aggrList
	 */
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
	}

	/**
	 * 将短语转为Where短语
	 * 
	 * @return
	 */
	public PhraseInfo toWhere(FieldView aggrField) {
		return null;
	}

	/**
	 * 短语位置风格
	 * 
	 * @return
	 */
	public int getPositionStyle() {
		return Word.PS_NONE;
	}

	/**
	 * 将短语转为字符串表达式
	 * 
	 * @return
	 */
	public String toHavingString(PhraseInfo[] pis) {
		return null;
	}

	public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
		// Attaches the field view to the phrase's first unit only.
		phraseInfo.addUnitFieldView(units[start], fieldView);
	}

	public Unit getPrevUnit() {
		// Needs start of at least 1; with start 0 the index is -1 and the array access throws.
		return units[start - 1];
	}

	public boolean isSameTypeFilter(Phrase phrase) {
		return false;
	}

	public boolean isSameFieldFilter(Phrase phrase) {
		return false;
	}

}
