/*
 * Pure table kept in memory that also records a distribution expression, a partition number and
 * its segment fields; it is built from another pure table's data structure and column data.
 */
package com.quatafen.pdm;

/**
 * 内表形式的纯序表，记下分布、分区和分段字段
 *
 */
public class PureMemoryTable extends PureTable {
	private static final long serialVersionUID = 1L;

	private String distribute; // 分布表达式
	private int part = -1; // 分区，-1表示没有分区
	private String[] segmentFields; // 分段字段
	private boolean isSegmentField1; // 是否用第一个字段分段

	/**
	 * 用纯序表的数据结构和列数据构建内表
	 * @param table 纯序表
	 */
	public PureMemoryTable(PureTable table) {
		super(table.dataStruct(), table.getColDatas());
	}

	public String getDistribute() {
		return distribute;
	}

	public void setDistribute(String distribute) {
		this.distribute = distribute;
	}

	public int getPart() {
		return part;
	}

	public void setPart(int part) {
		this.part = part;
	}

	/**
	 * 用第一个字段作为分段字段
	 */
	public void setSegmentField1() {
		// The field name is read at the time of this call, and the flag records that the first
		// field was chosen.
		isSegmentField1 = true;
		segmentFields = new String[] {dataStruct().getFieldName(0)};
	}

	public void setSegmentFields(String[] fields) {
		// Giving explicit fields clears the first-field flag, so isSegmentField1 reflects
		// whichever setter was called last.
		isSegmentField1 = false;
		segmentFields = fields;
	}

	public String[] getSegmentFields() {
		return segmentFields;
	}

	public boolean isSegmentField1() {
		return isSegmentField1;
	}
}
