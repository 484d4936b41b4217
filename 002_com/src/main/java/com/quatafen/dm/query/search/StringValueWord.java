package com.quatafen.dm.query.search;

import org.json.JSONException;

/**
 * 表示字符串值词
 *
 */
class StringValueWord extends Word {
	/**
	 * 无参构造函数
	 */
	public StringValueWord() {
	}

	/**
	 * 构造函数
	 * @param name 名称
	 */
	public StringValueWord(String name) {
		super(name);
	}

	/**
	 * 返回类型名称
	 * @return String 字符串
	 */
	@Override
	public String getWordType() {
		return "字符串值";
	}

	/**
	 * 不支持复制
	 * @return Object
	 */
	public Object deepClone() {
		// Any attempt to clone this fails at run time.
		throw new RuntimeException();
	}

	@Override
	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
}
