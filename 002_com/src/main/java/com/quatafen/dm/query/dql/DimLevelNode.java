package com.quatafen.dm.query.dql;

/**
 * Level字段节点，可以简写为<Dim>{Level}形式
 *
 */
public class DimLevelNode extends INode {
	private DimNode dimNode;
	private String levelName;
	
	public DimLevelNode(DimNode dimNode, String levelName) {
		this.dimNode = dimNode;
		this.levelName = levelName;
	}
	
	/**
	 * 判断两个节点是否相等，供递归算法使用
	 * @param node 另一个节点
	 * @see INode
	 * @return
	 */
	public boolean isEquals(INode node) {
		if (node instanceof DimLevelNode) {
			DimLevelNode dimLevelNode = (DimLevelNode)node;
			return dimLevelNode.dimNode == dimNode &&
				isSameString(dimLevelNode.levelName, levelName);
		} else {
			return false;
		}
	}
	
	/**
	 * 判断是否为字段节点
	 * @return true 字段节点，false 不是字段节点
	 */
	public boolean isFieldNode() {
		return true;
	}

	/**
	 * 获得维字段的节点信息
	 * @return DimNode
	 */
	public DimNode getDimNode() {
		return dimNode;
	}

	/**
	 * 获得Level关联字段的名称
	 * @return 字段名称
	 */
	public String getLevelName() {
		return levelName;
	}
	
}
