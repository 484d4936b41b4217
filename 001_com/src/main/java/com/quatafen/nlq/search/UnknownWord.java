package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.Word;

import org.json.JSONException;

/**
 * 不认识的词语子类，这样能和认识的词语区别开来，避免不必要的分支判断。
 *
 */
class UnknownWord extends Word {

	/**
	 * 构造函数
	 */
	public UnknownWord() {
	}
	
	/**
	 * 构造函数
	 * @param name 显示名
	 */
	public UnknownWord(String name) {
		super(name);
	}
	
	/**
	 * 词语类别
	 * @return 词语类别
	 */
	public String getWordType() {
		return "字符串值";
	}
	
	/**
	 * 不支持克隆对象。
	 * @return 不支持此操作
	 */
	public Object deepClone() {
		// Unknown words exist only during a search and cannot be cloned or exported; both calls
		// always throw.
		throw new RuntimeException();
	}

	/**
	 * 导出为 JSON 串
	 * 不支持此操作。
	 * @return 不支持此操作
	 */
	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
}
