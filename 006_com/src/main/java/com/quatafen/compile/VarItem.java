/*
 * Holds one variable of the generated code: its name, type, optional initial value and its origin
 * flags (cell position, parameter, compiler temporary, static, global, field). It writes itself
 * into source as its bare name, or through CurContext when it is a field with a context set, and
 * builds assignment code the same way. isAssigned and refCount record how the variable is used
 * while code is generated. Equality compares names only.
 */
package com.quatafen.compile;

public class VarItem extends CodeItem {
	private String name;
	private String initValue; // 变量的初始值
	private boolean isStatic; // 是否为静态变量
	private boolean isCell; // 是否为格子编写的变量
	private boolean isGlobal; // 是否为全局变量
	private int r; // 变量对应的单元格行号
	private int c; // 变量对应的单元格列号
	private boolean isField; // 是否为字段
	private String fieldRef;

	private CurContext curContext;

	private boolean isCompilerVar; // 是否为编译器计算用的中间变量
	private boolean isParamVar; // 是否为参数变量
	private boolean isAssigned; // 是否赋过值
	/**
	 * Public counter, raised by refCountIncrease and also open to direct access.
	 */
	public int refCount = 0; // 变量被使用的次数

	public VarItem(String name) {
		// Leaves both the type and the initial value null.
		this(name, null, null);
	}

	public VarItem(String name, DataType type) {
		super(type);
		this.name = name;
	}

	public VarItem(String name, DataType type, String initValue) {
		super(type);
		this.name = name;
		this.initValue = initValue;
	}

	public VarItem(String name, DataType type, String initValue, boolean isCell) {
		super(type);
		this.name = name;
		this.initValue = initValue;
		this.isCell = isCell;
	}

	public VarItem(String name, DataType type, String initValue, boolean isCell, boolean isGlobal) {
		this(name, type, initValue, isCell);
		this.isGlobal = isGlobal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInitValue() {
		return initValue;
	}

	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}

	public String toString() {
		// A field without a context set falls back to its bare name.
		if (isField && curContext != null) {
			return curContext.formatFieldRef(name);
		} else {
			return name;
		}
	}

	public DataType getType() {
		// When no type of its own is set, it borrows the type of relatedVar, inherited from
		// CodeItem.
		if (type == null && relatedVar != null) {
			return relatedVar.getType();
		} else {
			return type;
		}
	}

	public void setType(DataType type) {
		super.setType(type);
		// Only an existing initial value is replaced with the new type's default, so a variable
		// declared without an initialiser keeps none.
		if (initValue != null) {
			setInitValue(type.getInitStr());
		}
	}

	protected Object clone() throws CloneNotSupportedException {
		// Copies only the name, type name, array flag and initial value; flags, cell position,
		// context and refCount start fresh.
		DataType type = new DataType(this.type.getTypeName(), this.type.isArray());
		return new VarItem(name, type, initValue);
	}

	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public boolean isCell() {
		return isCell;
	}

	public void setCell(boolean isCell) {
		this.isCell = isCell;
	}

	public int getR() {
		return r;
	}

	public void setR(int r) {
		this.r = r;
	}

	public int getC() {
		return c;
	}

	public void setC(int c) {
		this.c = c;
	}

	public boolean isField() {
		return isField;
	}

	public void setField(boolean isField) {
		this.isField = isField;
	}

	public boolean isCompilerVar() {
		return isCompilerVar;
	}

	public void setCompilerVar(boolean isCompilerVar) {
		this.isCompilerVar = isCompilerVar;
	}

	public boolean isParamVar() {
		return isParamVar;
	}

	public void setParamVar(boolean isParamVar) {
		this.isParamVar = isParamVar;
	}

	public boolean isAssigned() {
		return isAssigned;
	}

	public void setAssigned(boolean isAssigned) {
		this.isAssigned = isAssigned;
	}

	public void refCountIncrease() {
		refCount++;
	}

	public CodeItem makeAssign(CodeItem value) throws ParseNodeException {
		// The variable is marked as assigned before its assignment code is built, in both
		// branches.
		isAssigned = true;

		if (isField) {
			return new LineItem(curContext.formatCurAssign(value));
		} else {
			return new AssignItem(this, value);
		}
	}

	public String makeAssignString(String value) {
		if (isField) {
			return curContext.formatCurAssignString(value);
		} else {
			// For name "x" and value "1" this gives "x = 1".
			return new StringBuilder(String.valueOf(name)).append(" = ").append(value).toString();
		}
	}

	public void setCurContext(CurContext curContext) {
		this.curContext = curContext;
	}

	public CodeItem cast() {
		return this;
	}

	public CodeItem cast(String type) {
		// For a variable x whose type is not "long", cast("long") yields the text "(long)x" typed
		// long; a matching type returns this unchanged.
		if (!this.type.isType(type)) {
			return new LineItem(new StringBuilder("(").append(type).append(")").append(name).toString(),
					new DataType(type));
		} else {
			return this;
		}
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		VarItem varItem = (VarItem) o;
		// Two variables with the same name are equal whatever their type or flags.
		return varItem.getName().equals(name);
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}

	public String getFieldRef() {
		return fieldRef;
	}

	public void setFieldRef(String fieldRef) {
		this.fieldRef = fieldRef;
	}

}
