/*
 * Stands for the current loop element in generated code. Both its text and its type are read from
 * the method maker on every call. getType therefore ignores the constructor's type and builds a
 * fresh DataType from the maker's sequence type each time.
 */
package com.quatafen.compile;

public class CurrentVarItem extends CodeItem {
	private RunMethodMaker maker;

	public CurrentVarItem(DataType type, RunMethodMaker maker) {
		super(type);
		this.maker = maker;
	}

	public DataType getType() {
		return new DataType(maker.getSeqType(), true);
	}

	public String toString() {
		return maker.getCurrentVar();
	}

	/**
	 * Only an UnknownType sequence type is replaced, by the new type name.
	 */
	public void adjustType(DataType newType) {
		String type = maker.getSeqType();
		if (type != null && type.equals("UnknownType")) {
			maker.setSeqType(newType.getTypeName());
		}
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
