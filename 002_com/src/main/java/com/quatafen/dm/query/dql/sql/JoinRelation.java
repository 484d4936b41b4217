/*
 * Holds one equality link between fields of two FROM-clause tables. The field whose table has the
 * smaller FROM sequence is stored on the left, so writing a=b or b=a gives the same relation.
 * isSameTable depends on this order, because it compares left with left and right with right.
 */
package com.quatafen.dm.query.dql.sql;

/**
 * from子句中的连接关系
 *
 */
public class JoinRelation {
	private TableField leftTableField;
	private TableField rightTableField;
	
	/**
	 * 构建连接关系
	 * @param leftTableField 左字段
	 * @param rightTableField 右字段
	 */
	public JoinRelation(TableField leftTableField, TableField rightTableField) {
		// When the sequence numbers are equal, the else branch runs and the two fields swap
		// places.
		if (leftTableField.getTable().getSeq() < rightTableField.getTable().getSeq()) {
			this.leftTableField = leftTableField;
			this.rightTableField = rightTableField;
		} else {
			this.leftTableField = rightTableField;
			this.rightTableField = leftTableField;
		}
	}
	
	/**
	 * 取左表
	 * @return
	 */
	public TableNode getLeftTable() {
		return leftTableField.getTable();
	}

	/**
	 * 取左字段名
	 * @return
	 */
	public String getLeftTableField() {
		return leftTableField.getFieldName();
	}
	
	/**
	 * 取右表
	 * @return
	 */
	public TableNode getRightTable() {
		return rightTableField.getTable();
	}
	
	/**
	 * 取右字段名
	 * @return
	 */
	public String getRightTableField() {
		return rightTableField.getFieldName();
	}
	
	/**
	 * 检查两个连接关系的表是否相同
	 * @param relation 其它连接关系
	 * @return
	 */
	public boolean isSameTable(JoinRelation relation) {
		// TableField.isSameTable compares TableNode references, not names.
		return leftTableField.isSameTable(relation.leftTableField) && 
			rightTableField.isSameTable(relation.rightTableField);
	}
}
