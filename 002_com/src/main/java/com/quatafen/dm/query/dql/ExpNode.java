/*
 * Represents an expression as a flat array of child nodes. Listing, equality, text generation and
 * table-node replacement are forwarded to each child in array order. Single-node expressions are
 * special: only they report an alias, count as a field or aggregate node, or expose their field
 * node.
 */
package com.quatafen.dm.query.dql;

import java.util.List;

/**
 * 常规表达式节点，由表达式、函数节点和字段节点构成
 *
 */
public class ExpNode extends INode {
	/**
	 * Order matters: toExpression and toFinalExpression concatenate the children's text in this
	 * order, and isEquals compares the children position by position.
	 */
	private INode[] nodes;// 前序遍历生成的节点数组

	public ExpNode(INode[] nodes) {
		this.nodes = nodes;
	}

	public void listFieldNode(List<FieldNode> out) {
		for (INode node : nodes) {
			node.listFieldNode(out);
		}
	}
	
	public void listGatherNode(List<GatherNode> out) {
		for (INode node : nodes) {
			node.listGatherNode(out);
		}
	}
	
	/**
	 * 获取表达式的别名，当表达式由一个字段节点构成时，用字段节点的别名
	 * @return 表达式的别名
	 */
	public String getAliasName() {
		if (nodes.length == 1) {
			return nodes[0].getAliasName();
		} else {
			return null;
		}
	}
	
	/**
	 * 判断两个节点是否相等，供递归算法使用
	 * @param node 另一个节点
	 * @see INode
	 * @return
	 */
	public boolean isEquals(INode node) {
		// Two expressions are equal only if they have the same node count and each pair at the
		// same index is equal, so nodes x, y and nodes y, x are not equal.
		if (!(node instanceof ExpNode)) {
			return false;
		}
		INode [] nodes2 = ((ExpNode)node).nodes;
		int len = nodes.length;
		if (nodes2.length != len) {
			return false;
		}
		for (int i = 0; i < len; ++i) {
			if (!nodes[i].isEquals(nodes2[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 生成表达式，含别名
	 * @param out
	 */
	public void toExpression(StringBuffer out) {
		for (INode node : nodes) {
			node.toExpression(out);
		}
	}

	/**
	 * 生成最终表达式，含别名
	 * @param out
	 */
	public void toFinalExpression(StringBuffer out) {
		for (INode node : nodes) {
			node.toFinalExpression(out);
		}
	}

	/**
	 * 判断是否为字段节点
	 * @return true 字段节点，false 不是字段节点
	 */
	public boolean isFieldNode() {
		return nodes.length == 1 && nodes[0].isFieldNode();
	}

	/**
	 * 判断是否为聚合函数，即表达式的第一个子节点是聚合函数
	 * @return true 聚合函数，false 不是聚合函数
	 */
	public boolean isGatherNode() {
		// Unlike isFieldNode, this checks the node's class rather than asking the node.
		return nodes.length == 1 && nodes[0] instanceof GatherNode;
	}

	public INode [] getNodes() {
		return nodes;
	}

	/**
	 * 获取子节点的个数，即一元、二元、三元等
	 * @return 子节点的个数
	 */
	public int getNodeCount() {
		return nodes.length;
	}

	public INode getNode(int i) {
		return nodes[i];
	}

	/**
	 * 当表达式是由一个字段节点构成时，获取该字段节点。
	 * 这在select子句的优化中使用
	 * @return
	 */
	public FieldNode getFieldNode() {
		if (nodes.length == 1 && nodes[0] instanceof FieldNode) {
			return (FieldNode)nodes[0];
		} else {
			return null;
		}
	}

	/**
	 * 表达式用于OLAP关联，需要改变主表的字段链，即维表字段与事实表字段关联
	 * 所以，主表字段链的结束节点要替换掉
	 * @param leftNode 事实表节点
	 */
	public void replaceTableNode(INode leftNode) {
		for (INode node : nodes) {
			node.replaceTableNode(leftNode);
		}
	}
	
}
