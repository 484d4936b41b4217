/*
 * Variable item that stands for fixed text: it prints its value rather than a name and is never a
 * parameter or assigned. It rejects assignment, cloning and reference counting with
 * RuntimeException.
 */
package com.quatafen.compile;

public class MacroVarItem extends VarItem {
	private String value;
	
	public MacroVarItem(String name, String value, DataType type) {
		super(name, type);
		this.value = value;
	}
	
	public String toString() {
		return value;
	}
	
	public DataType getType() {
		// When this item has no type of its own, the related variable's type is used.
		if (type == null && relatedVar != null) {
			return relatedVar.getType();
		} else {
			return type;
		}
	}

	protected Object clone() throws CloneNotSupportedException {
		throw new RuntimeException();
	}

	public boolean isParamVar() {
		return false;
	}
	
	public void setParamVar(boolean isParamVar) {
	}

	public boolean isAssigned() {
		return false;
	}

	public void setAssigned(boolean isAssigned) {
		throw new RuntimeException();
	}

	public void refCountIncrease() {
		throw new RuntimeException();
	}

	public CodeItem makeAssign(CodeItem value) throws ParseNodeException {
		throw new RuntimeException();
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MacroVarItem varItem = (MacroVarItem) o;
		// Equality depends only on the value text.
		return varItem.value.equals(value);
	}
	
	public CodeItem cast() {
		return this;
	}
	
	@Override
	public CodeItem cast(String type) {
		// A differing type yields a new line with a cast prefix, e.g. value x cast to long gives
		// (long)x; a matching type returns this.
		if (!this.type.isType(type)) {
			return new LineItem("("+type+")" + value, new DataType(type));
		}
		return this;
	}
}
