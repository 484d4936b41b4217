package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Table;

import java.util.List;

/**
 * 词组短语, 按短语划分将关键字组织成几种短语, 再产生最终公式
 */
abstract class Phrase {
	public static int TYPE_DIM = 1; // 维表短语
	public static int TYPE_FIELD = 2; // 字段短语
	public static int TYPE_FILTER = 1; // 筛选短语
	
	protected llIIlllIIlIIllIl []units; // 提供信息的单元格
	protected int start; // 开始单元格下标
	/**
	 * Exclusive: the phrase covers cells start to end - 1, as toString and the cell loops show.
	 */
	protected int end; // 结束单元格下标
	protected FieldView []fieldSet; // 与本短语相关的字段集, 在处理局部歧义时要使用
	protected Table [] tableSet; // 与本短语相关的表集
	
	/**
	 * 构造短语
	 */
	public Phrase() {
	}
	
	/**
	 * 构造短语
	 * @param units
	 * @param start
	 * @param end
	 */
	public Phrase(llIIlllIIlIIllIl []units, int start, int end) {
		this.units = units;
		this.start = start;
		this.end = end;
	}
	
	/**
	 * 复制短语
	 * @param another
	 */
	public Phrase(Phrase another) {
		this.units = another.units;
		this.start = another.start;
		this.end = another.end;
		// The copy shares the field and table arrays with the original.
		this.fieldSet = another.fieldSet;
		this.tableSet = another.tableSet;
	}
	
	/**
	 * 取短语类型
	 * @return
	 */
	public int getType() {
		return TYPE_FILTER;
	}
	
	/**
	 * 取词组开始位置
	 * @return
	 */
	public int getStartPos() {
		// A negative start means the phrase has no cells, and the position is reported as -1.
		if (start < 0) {
			return -1;
		} else {
			return units[start].getStartPos();
		}
	}
	
	/**
	 * 取短语所属的单元格数组
	 * @return
	 */
	public llIIlllIIlIIllIl []getUnits() {
		return units;
	}
	
	/**
	 * 重置单元格数组, 在单元格有更新的情况
	 * @param units
	 */
	public void setUnits(llIIlllIIlIIllIl []units) {
		this.units = units;
	}
	
	/**
	 * 取开始单元格下标
	 * @return
	 */
	public int getStart() {
		return start;
	}
	
	/**
	 * 设置开始单元格下标
	 * @param start
	 */
	public void setStart(int start) {
		this.start = start;
	}
	
	/**
	 * 取结束单元格下标
	 * @return
	 */
	public int getEnd() {
		return end;
	}
	
	/**
	 * 设置结束单元格下标
	 * @param end
	 */
	public void setEnd(int end) {
		this.end = end;
	}
	
	public String toString() {
		int startPos = units[start].getStartPos();
		// Text runs from the first cell's start to the last cell's end, so it includes anything
		// between the cells.
		int endPos = units[end - 1].getEndPos();
		return units[start].getSentence().substring(startPos, endPos);
	}
	
	/**
	 * 返回与当前词组相关的字段
	 * @return
	 */
	public FieldView[] getFieldSet() {
		return fieldSet;
	}

	/**
	 * 设置与当前词组相关的字段集
	 * @param fields
	 */
	public void setFieldSet(FieldView[] fields) {
		// The table set is rebuilt only when a different array is passed in.
		if (fieldSet != fields) {
			fieldSet = fields;
			tableSet = Analyzer.getTableSet(fields);
		}
	}

	/**
	 * 返回与当前词组相关的表集
	 * @return
	 */
	public Table[] getTableSet() {
		return tableSet;
	}
	
	/**
	 * 子类完成完整的校验代码
	 */
	public void checkValidity() {
	}
	
	// 短语类型判断
	public boolean isRelation() {
		return false;
	}
	
	public boolean isWhere() {
		return false;
	}
	
	public boolean isHaving() {
		return false;
	}

	public boolean isAggr() { // 有属性词的词组
		return false;
	}
	
	public boolean isTopAggr() { // 有最顶层属性词的词组
		return false;
	}
	
	public boolean isTablePhrase() { // 是否表词组
		return false;
	}
	
	/**
	 * 转成完整型SQL短语描述, 默认无
	 * @param tableWord
	 * @return
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		return null;
	}
	
	/**
	 * 生成计数短语显示文本
	 * @return
	 */
	public String toCountDisplayString() {
		// Callers must only use this on phrases that override it.
		throw new RuntimeException(); // 只有字段短语才会实现
	}

	/**
	 * 找出短语中带统计词的列短语
	 * @param aggrList 缓存生成的列表
	 */
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		// 默认无
	}
	
	/**
	 * 取筛选表达式, 默认无
	 * @param aggrField 聚合字段
	 * @return 筛选表达式
	 */
	public IlIlIlllIlIllIII toWhere(FieldView aggrField) {
		return null;
	}
	
	/**
	 * 取短语位置特性, 头部还是尾部等
	 * @return
	 */
	public int getPositionStyle() {
		return 4;
	}
	
	/**
	 * 生成having表达式, 默认无
	 * @param pis 短语描述数组
	 * @return having表达式
	 */
	public String toHavingString(IlIlIlllIlIllIII []pis) {
		return null;
	}
	
	/**
	 * 将短语开始单元格与对应字段记录到短语描述中
	 * @param phraseInfo 短语描述
	 * @param fieldView 字段信息
	 */
	public void setUnitFieldView(IlIlIlllIlIllIII phraseInfo, FieldView fieldView) {
		// By default only the phrase's first cell is recorded.
		phraseInfo.addUnitFieldView(units[start], fieldView);
	}
	
	/**
	 * 取短语前单元格
	 * @return
	 */
	public llIIlllIIlIIllIl getPrevUnit() {
		// Requires start >= 1.
		return units[start - 1];
	}
	
	/**
	 * 判断筛选条件是否是相同类型
	 * @param phrase 为合并条件短语
	 * @return 可合并返回true
	 */
	public boolean isSameTypeFilter(Phrase phrase) {
		return false;
	}
	
	/**
	 * 判断筛选条件是否是相同字段
	 * @param phrase 为合并条件短语
	 * @return 可合并返回true
	 */
	public boolean isSameFieldFilter(Phrase phrase) {
		return false;
	}
}
