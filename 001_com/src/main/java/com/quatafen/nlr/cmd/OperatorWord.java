package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Word;

import org.json.JSONException;

/**
 * 符号词
 *
 *
 */
class OperatorWord extends Word{
	/**
	 * 构造函数
	 * @param name 运算符
	 */
	public OperatorWord(String name) {
		super(name);
	}

	/**
	 * 判断是否运算符
	 * @param ch 待检测字符
	 * @return true：是运算符，否则false
	 */
	static boolean isOperator(char ch){
		// Backslash and caret are accepted alongside the four arithmetic signs and modulo.
		if(ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '\\' || ch == '^')return true;
		else return false;
	}

	/**
	 * 深层克隆
	 */
	public Object deepClone(){
		throw new RuntimeException();
	}
	
	/**
	 * 返回JSON格式的字符串
	 */
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}

	/**
	 * 返回表达式
	 * @param ifAddDsName true：添加引用
	 * @return 表达式
	 */
	public String toExpression(boolean ifAddDsName) {
		// The operator name is emitted unchanged; the reference flag has no effect here.
		return name;
	}
}
