package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 无效词
 *
 */
public class UselessWord extends Word {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造无效词
	 */
	public UselessWord() {
	}
	
	/**
	 * 构造无效词
	 * @param name 无效词名称
	 */
	public UselessWord(String name) {
		super(name);
	}

	/**
	 * 返回无效词名称，用于配置
	 * @return 无效名
	 */
	public String getWordType() {
		return "无效词";
	}

	/**
	 * 拷贝对象
	 * @return 拷贝的对象
	 */
	public Object deepClone() {
		UselessWord word = new UselessWord();
		super.cloneWord(word);

		return word;
	}

	/**
	 * 读外部对象
	 * @param in 输入流
	 * @exception IOException Read trouble
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads the version byte written by writeExternal after the base fields; the two must stay
		// in step.
		super.readExternal(in);
		in.readByte();
	}
	
	/**
	 * 写外部对象
	 * @param out 输出流
	 * @exception IOException Write trouble
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Version byte for this subclass, written after the base data; readExternal reads and
		// discards it.
		out.writeByte(1);
	}

	/**
	 * 以JSON数据对象构造无效词
	 * 
	 * @param jo JSONObject
	 */
	public UselessWord(JSONObject jo) {
		if (jo == null)
			return;

		super.setJSONObject(jo);
	}

	/**
	 * 转换为JSON对象字符串
	 * @return JSON对象字符串
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		return jo.toString();
	}

	/**
	 * 转为解析用的表达式
	 * 
	 * @param ifAddDsName
	 *            是否添加数据集名参数
	 * @return
	 */
	public String toExpression(boolean ifAddDsName) {
		// Useless words add nothing to the parse expression.
		return "";
	}
}
