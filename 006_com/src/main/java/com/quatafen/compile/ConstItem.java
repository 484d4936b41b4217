/*
 * A literal constant in generated code. Its name is emitted verbatim as Java text, and its value
 * is kept so the constant can be re-rendered as another type. Shared instances cover the two
 * booleans and the special double values.
 */
package com.quatafen.compile;

public class ConstItem extends CodeItem {
	
	public static final ConstItem TRUE = new ConstItem("true", DataType.BooleanType, Boolean.TRUE);
	public static final ConstItem FALSE = new ConstItem("false", DataType.BooleanType, Boolean.FALSE);
	public static final ConstItem NEGATIVE_INFINITY = new ConstItem("Double.NEGATIVE_INFINITY", DataType.DoubleType, Double.NEGATIVE_INFINITY);
	public static final ConstItem POSITIVE_INFINITY = new ConstItem("Double.POSITIVE_INFINITY", DataType.DoubleType, Double.POSITIVE_INFINITY);
	public static final ConstItem NaN = new ConstItem("Double.NaN", DataType.DoubleType, Double.NaN);
	
	private String name;
	private Object value;

	public ConstItem(String name, DataType type, Object value) {
		super(type);
		this.value = value;
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		// A Double named "Infinity" is emitted as the Java constant, because the bare word would
		// not compile as a Java literal.
		if (this.value instanceof Double && this.name.equals("Infinity")) {
			return "Double.POSITIVE_INFINITY";
		}
		return name;
	}

	public CodeItem makeAssign(CodeItem value) {
		throw new RuntimeException();
	}

	public boolean isAssigned() {
		throw new RuntimeException();
	}

	public CodeItem cast() {
		return this;
	}

	public CodeItem cast(String type) {
		// A null value is returned unchanged whatever the target type.
		if (value == null) {
			return this;
		}
		// Numeric targets re-render the value as a literal of that type. For example, Integer 5
		// cast to long gives 5L and cast to double gives 5.0. A value whose text does not parse,
		// such as Double 2.5 cast to int, throws NumberFormatException.
		if (!this.type.isType(type)) {
			if (type.equals("Integer") || type.equals("int")) {
				String line = value instanceof Integer ? ((Integer) value)
						.intValue() + "" : Integer.parseInt(value + "") + "";
				return new LineItem(line, new DataType(type));
			} else if (type.equals("Long") || type.equals("long")) {
				String line = value instanceof Long ? ((Long) value)
						.longValue() + "L" : Long.parseLong(value + "") + "L";
				return new LineItem(line, new DataType(type));
			} else if (type.equals("Double") || type.equals("double")) {
				String line = value instanceof Double ? ((Double) value)
						.doubleValue() + "" : Double.parseDouble(value + "")
						+ "";
				return new LineItem(line, new DataType(type));
			} else {
				// Other targets prefix a cast to the emitted Java text.
				return new LineItem("(" + type + ")" + toString(), new DataType(
						type));
			}
		} else {
			return this;
		}
	}

	public String makeAssignString(String value) {
		throw new RuntimeException();
	}
}
