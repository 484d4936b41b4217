/*
 * A word that stands for a literal value, pairing its text with a value object and an optional
 * IType. The type decides isConst and isNumber; scanDefaultValue recognises null keywords in a
 * command.
 */
package com.quatafen.nlp.config;

import org.json.JSONException;

/**
 * 参数对象的值类型
 * 
 */
public class ValueWord extends Word {
	private static final String[] NULL_VALUES = { "null", "空" };
	private Object value;
	private IType type;

	public ValueWord() {
	}

	public ValueWord(String str) {
		super(str);
		value = str;
	}

	public ValueWord(String str, IType type) {
		super(str);
		value = str;
		this.type = type;
	}

	public ValueWord(Object value) {
		this.value = value;
	}

	public ValueWord(String name, Object value) {
		super(name);
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public IType getType() {
		return type;
	}

	public void setType(IType type) {
		this.type = type;
	}

	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		return name;
	}

	public String toString() {
		return name;
	}

	/**
	 * 是否是常数，日期不是常数
	 */
	@Override
	public boolean isConst() {
		// A null type counts as constant.
		if (type instanceof DateType) {
			return false;
		} else {
			return true;
		}
	}

	/** 固定的值 */
	@Override
	public boolean isData() {
		return true;
	}

	@Override
	public IType getValueType() {
		return type;
	}

	@Override
	public boolean isNumber() {
		if (type instanceof NumberType) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toExpression() {
		return value.toString();
	}

	/**
	 * Tries each entry of NULL_VALUES at startPos. A match followed by an identifier character, as
	 * in "nullable", makes the method return null at once. A match returns a word named by the
	 * matched text, whose value is the string "null" and whose type is null.
	 */
	public static ValueWord scanDefaultValue(String command, int startPos) {
		for (String str : NULL_VALUES) {
			int len = str.length();
			if (command.regionMatches(startPos, str, 0, len)) {
				if (startPos + len < command.length()) {
					char c = command.charAt(startPos + len);
					if (Character.isJavaIdentifierPart(c)) {
						return null;
					}
				}
				return new ValueWord(str, "null");
			}
		}

		return null;
	}
}
