/*
 * Abstract base for fragments of generated Java code. Each fragment carries an inferred DataType,
 * an optional related variable, a chain of items that must be emitted before it, and an optional
 * assignment format pattern. Subclasses supply assignment and cast behaviour.
 */
package com.quatafen.compile;

import java.util.ArrayList;
import java.util.List;

abstract public class CodeItem {
	protected DataType type;
	protected CodeItem relatedVar;
	protected CodeItem preItem;
	protected String assignStr;

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		// A Long or long item keeps its wider type when an int arrives, and a long item given
		// Integer becomes the nullable long type. UnknownType never overwrites a type, and Object
		// only replaces Object or UnknownType.
		if (this.type.isType("Long") && (type.isType("Integer") || type.isType("int"))) {
			return;
		} else if (this.type.isType("long")) {
			if (type.isType("int")) {
				return;
			} else if (type.isType("Integer")) {
				this.type = DataType.LongTypeNullable;
				return;
			}
		}

		if (type.isType("UnknownType")) {
			return;
		}
		if (!this.type.isType("Object") && 
				!this.type.isType("UnknownType") && 
				type.isType("Object")) {
			return;
		}

		this.type = type;
	}

	public CodeItem(DataType type) {
		if (type == null) {
			type = new DataType();
		}
		this.type = type;
	}

	public CodeItem getRelatedVar() {
		return relatedVar;
	}

	public void setRelatedVar(CodeItem relatedVar) {
		this.relatedVar = relatedVar;
	}

	public void adjustType(DataType newType) {
		if (this.type != null && this.type.isType("UnknownType")) {
			this.type.setTypeName(newType.getTypeName());
		}
	}

	public CodeItem getPreItem() {
		return preItem;
	}

	public void setPreItem(CodeItem preItem) {
		this.preItem = preItem;
	}
	
	/**
	 * The recursion reaches the farthest predecessor first, so the list runs from oldest to
	 * nearest; for a chain A <- B <- C, calling it on C yields [A, B].
	 */
	private void seekPreItems(List<CodeItem> list) {
		if (preItem != null) {
			preItem.seekPreItems(list);
			list.add(preItem);
		}
	}
	
	public List<CodeItem> getPreItems() {
		List<CodeItem> list = new ArrayList<>();
		this.seekPreItems(list);
		return list;
	}

	public String getPreLine() {
		String preLine = "";
		if (this.getPreItems() != null && this.getPreItems().size() > 0) {
			for (CodeItem citem : this.getPreItems()) {
				preLine += citem.toString() + ";";
			}
			return preLine;
		} else {
			return preLine;
		}
	}

	public void setAssignStr(String assignStr) {
		this.assignStr = assignStr;
	}

	abstract public CodeItem makeAssign(CodeItem value)
			throws ParseNodeException;

	abstract public String makeAssignString(String value);

	abstract public boolean isAssigned();

	abstract public CodeItem cast();

	abstract public CodeItem cast(String type);
}
