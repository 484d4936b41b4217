package com.quatafen.dm.query.dql.sql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.Table;

/**
 * SELECT语句中的一张表
 *
 */
public class TableNode {
	private Table table;
	private String aliasName; // 别名
	/**
	 * Used by JoinRelation to put the earlier table on the left.
	 */
	private int seq; // 序号
	private TableNode leftTableNode;
	private IField leftField;
	
	/**
	 * 构建表节点
	 * @param table 表
	 * @param aliasName 表的别名
	 * @param seq 表在FROM子句中的序号
	 */
	public TableNode(Table table, String aliasName, int seq) {
		this.table = table;
		this.seq = seq;
		if (aliasName == null) {
			// Without an alias, the table name serves as the alias, so isEquals matches the table
			// name.
			this.aliasName = table.getName();
		} else {
			this.aliasName = aliasName;
		}
	}

	/**
	 * 取在FROM子句中的序号
	 * @return
	 */
	public int getSeq() {
		return seq;
	}

	/**
	 * 取左表节点
	 * @return
	 */
	public TableNode getLeftTableNode() {
		return leftTableNode;
	}

	/**
	 * 设置左数据来源表
	 * @param leftTableNode 左表
	 * @param leftField 左表字段，仅作取名用，用来输出dql字符串
	 */
	public void setLeftTableNode(TableNode leftTableNode, IField leftField) {
		// While leftTableNode is set, leftField must not be null, since toDql reads its name.
		this.leftTableNode = leftTableNode;
		this.leftField = leftField;
	}

	/**
	 * 检查名称和别名是否相等
	 * @param name 名称
	 * @return
	 */
	public boolean isEquals(String name) {
		return SQL.equalSymbol(aliasName, name);
	}
	
	/**
	 * 检查字段是否属于当前表，是则返回真实字段
	 * @param tableName 表名或别名
	 * @param fieldName 字段名
	 * @return null：不是表,Field：数据表字段
	 */
	public Field getTableField(String tableName, String fieldName) {
		// A null table name matches any table; only the field name then decides.
		if (tableName != null && !isEquals(tableName)) {
			return null;
		}
		
		return table.getFieldIgnoreCase(fieldName);
	}
	
	/**
	 * 取表
	 * @return
	 */
	public Table getTable() {
		return table;
	}
	
	/**
	 * 取别名
	 * @return
	 */
	public String getAliasName() {
		return aliasName;
	}
	
	/**
	 * 转换为SPL中的表达式
	 * @return
	 */
	public String toDql() {
		if (leftTableNode == null) {
			return aliasName;
		} else {
			// Joins the parent path and the left field name recursively, e.g. T.f for a node
			// reached through field f of T.
			return leftTableNode.toDql() + '.' + leftField.getName();
		}
	}
	
	/**
	 * 转换为SPL中的表达式
	 * @param dqlBuffer 字符串缓冲区
	 */
	public void toDql(StringBuffer dqlBuffer) {
		if (leftTableNode == null) {
			dqlBuffer.append(aliasName);
		} else {
			leftTableNode.toDql(dqlBuffer);
			dqlBuffer.append('.');
			dqlBuffer.append(leftField.getName());
		}
	}
	
}
