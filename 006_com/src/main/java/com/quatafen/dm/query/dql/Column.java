package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.LogicMetaData;

import java.util.List;

/**
 * 表示查询选择字段结点
 *
 */
class Column {
	private ExpNode expNode; // 显示表达式
	private String aliasName; // 字段别名
	private FieldNode tempTableField; // 用于临时表的字段
	
	/**
	 * 构造函数
	 * @param expNode 显示表达式
	 * @param aliasName 字段别名
	 */
	public Column(ExpNode expNode, String aliasName) {
		this.expNode = expNode;
		// Without an explicit alias the column takes the expression's own alias, which may be
		// null.
		if (aliasName == null) {
			this.aliasName = expNode.getAliasName();
		} else {
			this.aliasName = aliasName;
		}
	}

	/**
	 * 字段名或别名比较
	 * @param name 比较的字段名或别名
	 * @return boolean，true：相同，false：不同
	 */
	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(name, aliasName);
	}

	/**
	 * 表达式比较
	 * @param exp 参与比较的表达式
	 * @return boolean，true：相同，false：不同
	 */
	public boolean isEquals(ExpNode exp) {
		return expNode.isEquals(exp);
	}

	/**
	 * 获取字段别名
	 * @return 字段别名
	 */
	public String getAliasName() {
		if (aliasName != null) {
			int len = aliasName.length();
			// One pair of enclosing single quotes is removed only when the alias is longer than
			// two characters. For example 'ab' gives ab, while '' is returned unchanged. isEquals
			// still compares the stored quoted form.
			if (len > 2 && aliasName.charAt(0) == '\'' && aliasName.charAt(len - 1) == '\'') {
				return aliasName.substring(1, len - 1);
			}
		}
		return aliasName;
	}

	/**
	 * 获取表达式
	 * @return ExpNode 表达式
	 */
	public ExpNode getExpNode() {
		return expNode;
	}

	/**
	 * 归并所有字段结点到数组中
	 * @param out 保存字段结点的数组
	 */
	public void listFieldNode(List<FieldNode> out) {
		expNode.listFieldNode(out);
	}

	/**
	 * 归并所有聚合函数结点到数组中
	 * @param out 保存聚合函数结点的数组
	 */
	public void listGatherNode(List<GatherNode> out) {
		expNode.listGatherNode(out);
	}

	/**
	 * 判断是否是字段
	 * @return boolean，true：是，false：不是
	 */
	public boolean isFieldNode() {
		return expNode.isFieldNode();
	}

	/**
	 * 判断是否是表的维字段或维函数
	 * @return boolean，true：是，false：不是
	 */
	public boolean isDimFieldNode() {
		FieldNode fieldNode = expNode.getFieldNode();
		// getStartNode walks to the leftmost node, so chains such as dim.f1.f2 also count as
		// dimension fields.
		if (fieldNode != null && fieldNode.getStartNode() instanceof DimNode) {
			return true;
		}
		return false;
	}

	/**
	 * 判断是否是聚合函数结点
	 * @return boolean，true：是，false：不是
	 */
	public boolean isGatherNode() {
		return expNode.isGatherNode();
	}

	/**
	 * 字段列时，把字段换成临时表上对应的字段
	 * @param tableNode 表节点
	 */
	public void changeDimField(TempTableNode tableNode) {
		// Only plain field columns are redirected to the temp table. Other columns keep
		// tempTableField null and are emitted from expNode.
		if (expNode.isFieldNode()) {
			INode node = expNode.getNode(0);
			if (node instanceof DimNode) {
				tempTableField = tableNode.changeField((DimNode) node);
			} else if (node instanceof DimLevelNode) {
				tempTableField = tableNode.changeField((DimLevelNode) node);
			} else {
				// Any first node that is neither a DimNode nor a DimLevelNode must be a FieldNode.
				tempTableField = tableNode.changeField((FieldNode) node);
			}
		}
	}

	/**
	 * 转换成SPL表达式
	 * @param out 保存SPL表达式
	 */
	public void toFinalExpression(StringBuffer out) {
		// Once changeDimField has set tempTableField, the column is emitted as the temp table
		// field instead of its original expression.
		if (tempTableField == null) {
			expNode.toFinalExpression(out);
		} else {
			tempTableField.toExpression(out);
		}
	}

	// 转换成完整的表达式
	/**
	 * 转换成SPL表达式
	 * @param out 保存SPL表达式
	 */
	public void toExpression(StringBuffer out) {
		expNode.toExpression(out);
	}
}
