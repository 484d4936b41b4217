package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Word;

import org.json.JSONException;

/**
 * 存放定义的括号，分为左右括号
 *
 *
 */
class ParenWord extends Word{
	/**
	 * 构造函数
	 * @param parenChar 括号符号
	 */
	public ParenWord(char parenChar) {
		// Full-width round brackets become ASCII; square and curly brackets keep their own
		// character.
		if(parenChar == '(' || parenChar == '（'){
			name = "(";
		}else if(parenChar == ')' || parenChar == '）'){
			name = ")";
		}else{
			name = String.valueOf(parenChar);
		}
	}

	/**
	 * 判断是否是合法的括号字符
	 * @param ch 待检测字符
	 * @return true：是，否则false
	 */
	static boolean isParen(char ch){
		// Full-width round brackets are accepted as well as the three ASCII pairs.
		if(ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '{' || ch == '}' || ch == '（' || ch == '）'){
			return true;
		}else{
			return false;
		}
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
		return name;
	}
}
