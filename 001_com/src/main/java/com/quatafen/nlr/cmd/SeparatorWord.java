/*
 * Normalizes punctuation into one of four ASCII separators, folding the full-width comma and full
 * stop into their ASCII forms. isSeparator lists the six accepted characters.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Word;

import org.json.JSONException;

/**
 * 存放定义的句法符号
 *
 *
 */
class SeparatorWord extends Word{
	/**
	 * 构造函数
	 * @param separatorChar 句法符号
	 */
	public SeparatorWord(char separatorChar) {
		if(separatorChar == ',' || separatorChar == '，'){
			name = ",";
		}else if(separatorChar == ':'){
			name = ":";
		}else if(separatorChar == '.' || separatorChar == '。'){
			name = ".";
		}else{
			// Every character not matched above becomes ";", including ';' itself.
			name = ";";
		}
	}

	/**
	 * 判断是否合法的句法符号
	 * @param ch 待检测字符
	 * @return true：是，否则false
	 */
	static boolean isSeparator(char ch){
		if(ch == ',' || ch == ':' || ch == ';' || ch == '.' || ch == '，' || ch == '。'){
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
