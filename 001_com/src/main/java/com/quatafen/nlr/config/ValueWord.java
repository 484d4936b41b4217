package com.quatafen.nlr.config;

import org.json.JSONException;

/**
 * 值词
 *
 */
public class ValueWord extends Word {
	private Object value;

	private IType type;

	/**
	 * 构造值词
	 */
	public ValueWord() {
	}

	/**
	 * 构造值词
	 * 
	 * @param name
	 *            词名
	 */
	public ValueWord(String name) {
		super(name);
		value = name;
	}

	/**
	 * 构造值词
	 * 
	 * @param name
	 *            词名
	 * @param value
	 *            词值
	 */
	public ValueWord(String name, String value) {
		super(name);
		this.value = value;
	}

	/**
	 * 构造值词
	 * 
	 * @param value
	 *            词值
	 */
	public ValueWord(Object value) {
		this.value = value;
	}

	/**
	 * 返回值词名称
	 * 
	 * @return 词名称
	 */
	public String getWordType() {
		// Throws NullPointerException if no type has been set; kinds not listed fall back to the
		// string label.
		if (type.getKind() == IType.NUMBER)
			return "数值";

		if (type.getKind() == IType.STRING)
			return "字符串值";

		if (type.getKind() == IType.BOOL)
			return "布尔值";

		if (type.getKind() == IType.DATE)
			return "日期值";

		return "字符串值";
	}

	/**
	 * 返回值
	 * 
	 * @return 值
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * 设置值
	 * 
	 * @param value
	 *            值
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * 返回词类型
	 * 
	 * @return IType
	 */
	public IType getType() {
		return type;
	}

	/**
	 * 设置词类型
	 * 
	 * @param type
	 *            IType
	 */
	public void setType(IType type) {
		this.type = type;
	}

	/**
	 * 拷贝对象
	 * 
	 * @return 拷贝的对象
	 */
	public Object deepClone() {
		// Cloning is not supported for value words.
		throw new RuntimeException();
	}

	/**
	 * 转换为JSON字符串
	 * 
	 * @return JSON字符串
	 */
	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}

	/**
	 * 返回名
	 * 
	 * @return 名
	 */
	public String toString() {
		return name;
	}

	/**
	 * 是否是常量词
	 * 
	 * @return 是否是常量
	 */
	public boolean isConst() {
		// Date values are not treated as constants; every other type, including a null type, is.
		if (type instanceof DateType) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isData() {
		return true;
	}

	public IType getValueType() {
		return type;
	}

	/**
	 * 转为解析用的表达式
	 * 
	 * @param ifAddDsName
	 *            是否添加数据集名参数
	 * @return
	 */
	public String toExpression(boolean ifAddDsName) {
		// Throws NullPointerException when value is null, which happens with the no-argument
		// constructor.
		return value.toString();
	}
}
