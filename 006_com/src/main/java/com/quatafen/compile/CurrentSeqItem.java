/*
 * Stands for the current loop index as an int in generated code. Its text is whatever the method
 * maker reports when toString is called, so it follows later changes in the maker.
 */
package com.quatafen.compile;

public class CurrentSeqItem extends CodeItem {
	private RunMethodMaker maker;

	public CurrentSeqItem(RunMethodMaker maker) {
		super(new DataType("int"));
		this.maker = maker;
	}

	public String toString() {
		return maker.getCurrentSeq();
	}

	public CodeItem makeAssign(CodeItem value) {
		throw new RuntimeException();
	}

	public boolean isAssigned() {
		throw new RuntimeException();
	}

	public CodeItem cast() {
		throw new RuntimeException();
	}

	public CodeItem cast(String type) {
		throw new RuntimeException();
	}

	public String makeAssignString(String value) {
		throw new RuntimeException();
	}
}
