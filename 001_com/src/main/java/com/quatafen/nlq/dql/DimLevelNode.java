/*
 * Refers to a named level of a dimension and reports itself as a field node.
 */
package com.quatafen.nlq.dql;

public class DimLevelNode extends INode {
	private DimNode dimNode;
	private String levelName;

	public DimLevelNode(DimNode dimNode, String levelName) {
		this.dimNode = dimNode;
		this.levelName = levelName;
	}

	@Override
	public boolean isEquals(INode node) {
		if (node instanceof DimLevelNode) {
			DimLevelNode dimLevelNode = (DimLevelNode) node;
			// The dimension is compared by identity, so two levels match only when they share the
			// same DimNode instance.
			return dimLevelNode.dimNode == dimNode && isSame(dimLevelNode.levelName, levelName);
		}

		return false;
	}

	@Override
	public boolean isFieldNode() {
		return true;
	}

	public DimNode getDimNode() {
		return dimNode;
	}

	public String getLevelName() {
		return levelName;
	}
}
