/*
 * An operator word whose expression text defaults to the word itself and can be replaced through
 * JSON or setExpression. Static helpers classify single characters as operators.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 运算符词语
 *
 */
public class OperatorWord extends Word {
	private String expression;   //根据运算生成的表达式。对“+”，“-”，是本单词

	public OperatorWord() {
	}

	public OperatorWord(String word) {
		super(word);
		expression = word;
	}
	
	/**
	 * isAdd and isSubtract test the word name, while isDot tests the expression text, so they can
	 * disagree after setExpression.
	 */
	public boolean isAdd() {
		return name.equals("+");
	}
	
	public boolean isSubtract() {
		return name.equals("-");
	}
	
	
	public static boolean isOperator(char ch) {
		switch (ch) {
		case '+':
		case '-':
		case '*':
		case '/':
		case '%':   //求模
		case '\\':  //整除
		case '^':
			return true;
		default:
			return false;
		}
	}
	/**
	 * Same set as isOperator, except that '^' is left out and '=' is accepted.
	 */
	public static boolean isOperator2(char ch) {
		switch (ch) {
		case '+':
		case '-':
		case '*':
		case '/':
		case '%':   //求模
		case '\\':  //整除
		case '=':
			return true;
		default:
			return false;
		}
	}

	public boolean isDot() {
		return expression.equals(".");
	}
	
	public String getExpression() {
		return expression;
	}
	
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	public Object deepClone() {
		OperatorWord w = new OperatorWord();
		super.cloneWord(w);
		w.setExpression(expression);
		
		return w;
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		super.readExternal(in);
		// Version byte read and ignored before the expression, mirroring writeExternal.
		in.readByte(); //version
		expression = (String)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		out.writeByte(1);		//version
		out.writeObject(expression);
	}

	//WORD-------------------------------------------
	private static final String KEY_EXPRESSION = "expression";

	/**
	 * Here the expression comes only from the JSON key; it is not defaulted to the name.
	 */
	public OperatorWord(JSONObject json) {
		if (json == null) return;
		super.setJSONObject(json);

		expression = getString(json, KEY_EXPRESSION);
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		
		super.putJSONString(json);
		json.put(KEY_EXPRESSION, expression);
		
		return json.toString();
	}
	
	public String toExpression() {
		return expression;
	}
}
