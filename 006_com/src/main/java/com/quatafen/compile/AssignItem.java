/*
 * Represents an assignment of one code item to another and renders it as Java text. toString first
 * casts the right side to the left side's type name. It then fills the left item's assignStr
 * format pattern when one is set, or otherwise asks the left item to build the assignment string.
 * The item's own type is copied from the left side at construction.
 */
package com.quatafen.compile;

public class AssignItem extends CodeItem {
	private CodeItem left;
	private CodeItem right;

	public AssignItem(CodeItem left, CodeItem right) {
		super(left.getType());
		this.left = left;
		this.right = right;
	}

	public CodeItem makeAssign(CodeItem value) throws ParseNodeException {
		throw new RuntimeException();
	}

	public CodeItem getLeft() {
		return left;
	}

	public CodeItem getRight() {
		return right;
	}

	public void setLeft(CodeItem left) {
		this.left = left;
	}
	
	public void setRight(CodeItem right) {
		this.right = right;
	}
	
	public boolean isAssigned() {
		return false;
	}

	public String toString() {
		CodeItem left0 = left;
		String assignStr0 = left0.assignStr;
		DataType type0 = left0.type;
		CodeItem value0 = right.cast(type0.getTypeName());
		if (assignStr0 == null) {
			String valueStr = value0.toString();
			return left0.makeAssignString(valueStr);
		} else {
			return String.format(assignStr0, value0.toString());
		}
	}

	public CodeItem cast() {
		String type = this.type.getTypeName();
		// This compares the left side's current type with the type captured at construction, so a
		// later setType on the left item makes the assignment be wrapped in an explicit cast.
		if (!left.type.isType(type)) {
			return new LineItem("(" + type + ")(" + toString() + ")",
					new DataType(type));
		} else {
			return this;
		}
	}

	public CodeItem cast(String type) {
		if (!left.type.isType(type)) {
			return new LineItem("(" + type + ")(" + toString() + ")",
					new DataType(type));
		} else {
			return this;
		}
	}

	public String makeAssignString(String value) {
		throw new RuntimeException();
	}
}
