package com.quatafen.dm.query.dql;

import java.util.List;

/**
 * 查询语句中参与查询列表的节点，节点是表达式树的基本单位
 * SQL表达式ExpNode：由这些节点的组成
 */
public abstract class INode {
	/**
	 * 判断两个字符串是否相等
	 * @param src 字符串1
	 * @param dest 字符串2
	 * @return  boolean，true：相同，false：不同
	 */
	static boolean isSameString(String src, String dest) {
		// Two nulls are equal, and null against non-null is not. For example (null, null) is true
		// and (null, "a") is false.
		if (src == dest) {
			return true;
		} else if (src == null) {
			return false;
		} else {
			return src.equals(dest);
		}
	}

	/**
	 * 判断两个表达式是否相等
	 * @param src 表达式1
	 * @param dest 表达式2
	 * @return  boolean，true：相同，false：不同
	 */
	static boolean isSameExp(ExpNode src, ExpNode dest) {
		if (src == dest) {
			return true;
		} else if (src == null) {
			return false;
		} else {
			// A non-null src delegates to ExpNode.isEquals, which must handle a null dest.
			return src.isEquals(dest);
		}
	}
	
	/**
	 * 归并所有字段结点到数组中
	 * @param out 保存字段结点的数组
	 */
	public void listFieldNode(List<FieldNode> out) {}

	/**
	 * 归并所有聚合函数结点到数组中
	 * @param out 保存聚合函数结点的数组
	 */
	public void listGatherNode(List<GatherNode> out) {}
	/**
	 * Default equality is identity. Subclasses compare content.
	 */
	public boolean isEquals(INode node) {
		return node == this;
	}

	public String getAliasName() {
		return null;
	}
    
	/**
	 * 节点转换为SQL表达式
	 * @param out 保存SQL表达式的缓冲区
	 */
	public void toExpression(StringBuffer out) {
		// Node types that support conversion must override this method, otherwise it throws.
		throw new RuntimeException();
	}
	
	
	/**
	 * 节点转换为SPL表达式
	 * @param out 保存SPL表达式的缓冲区
	 */
	public void toFinalExpression(StringBuffer out) {
		throw new RuntimeException();
	}

	/**
	 * 判断是否是字段结点
	 * @return boolean，true：是字段结点，false：不是字段结点
	 */
	public boolean isFieldNode() {
		return false;
	}

	/**
	 * 判断是否是逻辑运算符，包括&&、||和AND、OR
	 * @return boolean，true：是逻辑运算符，false：不是逻辑运算符
	 */
	public boolean isLogicalOperator() {
		return false;
	}

	/**
	 * 判断是否是运算符Not
	 * @return boolean，true：是Not，false：不是Not
	 */
	public boolean isNotOperator() {
		return false;
	}

	/**
	 * 判断是否是逗号，，
	 * @return boolean，true：是逗号，false：不是逗号
	 */
	public boolean isComma() {
		return false;
	}


	/**
	 * The default is a no-op for nodes that hold no table reference.
	 */
	public void replaceTableNode(INode leftNode) {
	}
}
