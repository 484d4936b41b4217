/*
 * Represents an operator word, a lexicon word bound to an arithmetic operator symbol. It carries
 * base Word data plus the operator string through copying, Java serialization and JSON, and offers
 * checks for addition and subtraction.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运算符词
 */
public class OperatorWord extends Word {
	private static final long serialVersionUID = 1L;
	/**
	 * These are the four arithmetic symbols. Nothing in this class checks that the operator field
	 * is one of them.
	 */
	public static final String[] OPERATORS = {"+","-","*","/"};

	/**
	 * 运算符
	 */
	private String operator;
	
	private static final String OPERATOR_KEY="operator";
	
	/**
	 * 创建空的运算符词
	 */
	public OperatorWord() {
	}

	/**
	 * 构建运算符词
	 * @param name 运算符词名
	 */
	public OperatorWord(String name) {
		super(name);
	}
	
	/**
	 * 构建运算符词
	 * @param name 词名
	 * @param operator 运算符
	 */
	public OperatorWord(String name,String operator) {
		super(name);
		this.operator = operator;
	}

	/**
	 * 判断是否为加号
	 * @return 加号返回true，否则返回false
	 */
	public boolean isAdd() {
		// The operator is dereferenced directly, so it must be set. The no-argument and name-only
		// constructors leave it null.
		return operator.equals("+");
	}
	
	/**
	 * 判断是否为减号
	 * @return 减号返回true，否则返回false
	 */
	public boolean isSubtract() {
		return operator.equals("-");
	}
	
	/**
	 * 获取词类型
	 * @return 运算符词
	 */
	public String getWordType() {
		return "运算符词";
	}

	/**
	 * 获取运算符
	 * @return 运算符
	 */
	public String getOperator() {
		return operator;
	}

	/**
	 * 设置运算符
	 * @param operator 运算符
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	/**
	 * 深度克隆运算符词
	 */
	public Object deepClone() {
		OperatorWord word = new OperatorWord();
		super.cloneWord(word);
		word.setOperator(operator);
		return word;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Read after the base Word fields and in the same order as writeExternal; the version
		// value is discarded.
		in.readByte(); //版本号
		operator = (String)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); //版本号
		out.writeObject(operator);
	}
	
	/**
	 * 构建对象
	 * @param jo JSONObject，包含所有信息的Json对象
	 */
	public OperatorWord(JSONObject jo) {
		if( jo == null ){
			return;
		}
		super.setJSONObject(jo);
		operator = getString(jo,OPERATOR_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(OPERATOR_KEY, operator);
		return jo.toString();
	}
}
