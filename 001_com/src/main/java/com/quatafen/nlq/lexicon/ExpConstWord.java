/*
 * A lexicon word that stands for a constant expression, keeping the expression text and the data
 * type of its result. It persists through Externalizable, writing the Word base first, then a
 * version byte, the expression and the data type. It also has a JSON form that adds the expression
 * and dataType keys to the base fields.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.nlq.search.Analyzer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpConstWord extends Word {
	private static final long serialVersionUID = 1L;

	/**
	 * 空值词汇
	 */
	public static String[] NULL_WORDS = { "空", "为空" };
	/**
	 * 非空值词汇
	 */
	public static String[] NOTNULL_WORDS = { "非空", "不空", "不为空" };
	/**
	 * These templates carry the ?1 parameter marker, and getExpression(String) hands such a
	 * template to Analyzer.replaceParam.
	 */
	public static String NULL_EXP = "?1 is null";
	public static String NOTNULL_EXP = "?1 is not null";

	/**
	 * 常量表达式
	 */
	private String expression;
	/**
	 * 表达式结果的数据类型
	 */
	private int dataType = 0;

	public ExpConstWord() {
	}

	public ExpConstWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "表达式常数词";
	}

	/**
	 * The stored expression is not changed; the caller gets whatever Analyzer.replaceParam builds
	 * from it and the given field expression.
	 */
	public String getExpression(String fieldExp) {
		return Analyzer.replaceParam(expression, fieldExp);
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public Object deepClone() {
		ExpConstWord word = new ExpConstWord();
		super.cloneWord(word);
		word.setExpression(expression);
		word.setDataType(dataType);

		return word;
	}

	/**
	 * 实现Externalizable接口
	 */

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads must follow the exact order of writeExternal: base fields, version byte,
		// expression, data type. The version byte is read only to advance the stream.
		super.readExternal(in);
		@SuppressWarnings("unused")
		byte v = in.readByte();
		expression = (String) in.readObject();
		dataType = in.readInt();

	}

	/**
	 * 实现Externalizable接口
	 */

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // 版本号
		out.writeObject(expression);
		out.writeInt(dataType);
	}

	/**
	 * Json序列化
	 */
	private static final String EXPRESSION_KEY = "expression";
	private static final String DATA_TYPE_KEY = "dataType";

	/**
	 * A null object leaves expression null and dataType 0, and also skips the base-class JSON
	 * fields.
	 */
	public ExpConstWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		expression = getString(jo, EXPRESSION_KEY);
		dataType = getInt(jo, DATA_TYPE_KEY);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(EXPRESSION_KEY, expression);
		jo.put(DATA_TYPE_KEY, dataType);
		return jo.toString();
	}
}
