/*
 * Holds an ordered sequence of child nodes that together form one expression. Rendering
 * concatenates the children's output with no separator, and each tree walk visits the children in
 * order. Single-node expressions are special: only they report an alias, count as field or
 * aggregate nodes, or yield a FieldNode.
 */
package com.quatafen.nlq.dql;

import java.util.List;

/**
 * 普通表达式
 */
public class ExpNode extends INode {
	private INode[] nodes;

	/**
	 * 创建表达式
	 * 
	 * @param nodes 表达式节点列表
	 */
	public ExpNode(INode[] nodes) {
		this.nodes = nodes;
	}

	@Override
	public void listFieldNode(List<FieldNode> out) {
		for (INode node : nodes) {
			node.listFieldNode(out);
		}
	}

	@Override
	public void listGatherNode(List<GatherNode> out) {
		for (INode node : nodes) {
			node.listGatherNode(out);
		}
	}

	@Override
	public String getAliasName() {
		if (nodes.length == 1) {
			return nodes[0].getAliasName();
		}

		return null;
	}

	@Override
	public boolean isEquals(INode node) {
		if (!(node instanceof ExpNode)) {
			return false;
		}

		// Equality is checked position by position, so the same nodes in a different order do not
		// match.
		INode[] nodes2 = ((ExpNode) node).nodes;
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

	@Override
	public void toExpression(StringBuffer out) {
		for (INode node : nodes) {
			node.toExpression(out);
		}
	}

	@Override
	public void toFinalExpression(StringBuffer out) {
		for (INode node : nodes) {
			node.toFinalExpression(out);
		}
	}

	@Override
	public boolean isFieldNode() {
		// Defers to the child, so a DimNode or DimLevelNode child counts as a field here, while
		// getFieldNode returns only FieldNode instances.
		return nodes.length == 1 && nodes[0].isFieldNode();
	}

	/**
	 * 判断表达式是否为聚合函数表达式
	 * 
	 * @return true/false
	 */
	public boolean isGatherNode() {
		// Tests the child's concrete type directly rather than asking the child.
		return nodes.length == 1 && nodes[0] instanceof GatherNode;
	}

	/**
	 * 取表达式节点列表
	 * 
	 * @return INode[]
	 */
	public INode[] getNodes() {
		// Returns the array held by this expression, so writes to it change the expression.
		return nodes;
	}

	/**
	 * 取表达式节点个数
	 * 
	 * @return 节点个数
	 */
	public int getNodeCount() {
		return nodes.length;
	}

	/**
	 * 按下标取节点
	 * 
	 * @param i 下标
	 * @return INode
	 */
	public INode getNode(int i) {
		return nodes[i];
	}

	/**
	 * 取节点中的字段，仅当表达式只有一个节点时有用
	 * 
	 * @return 字段节点，没有时返回null
	 */
	public FieldNode getFieldNode() {
		if (nodes.length == 1 && nodes[0] instanceof FieldNode) {
			return (FieldNode) nodes[0];
		}

		return null;
	}

	@Override
	public void replaceTableNode(INode leftNode) {
		for (INode node : nodes) {
			node.replaceTableNode(leftNode);
		}
	}
}
