// Stand-in for the missing IDE framework: a file tree node that can also stand for a file of a cloud store (its cloud, its area, its check state).
package com.quatafen.ide.spl.base;

public class FileTreeNodeEE extends FileTreeNode {
	private static final long serialVersionUID = 1L;

	/** Check states of the node in a selection tree. */
	public static final byte NOT_SELECTED = 0;
	public static final byte SELECTED = 1;
	public static final byte DONT_CARE = 2;

	private String cloudName;
	private byte area;
	private byte selectedState = NOT_SELECTED;
	private boolean isCheckNode = false;

	public FileTreeNodeEE(Object data, byte type) {
		super(data, type);
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	/**
	 * The area of the cloud store the file belongs to.
	 */
	public byte getArea() {
		return area;
	}

	public void setArea(byte area) {
		this.area = area;
	}

	public byte getSelectedState() {
		return selectedState;
	}

	public void setSelectedState(byte state) {
		this.selectedState = state;
	}

	public boolean isCheckNode() {
		return isCheckNode;
	}

	public void setCheckNode(boolean isCheckNode) {
		this.isCheckNode = isCheckNode;
	}
}
