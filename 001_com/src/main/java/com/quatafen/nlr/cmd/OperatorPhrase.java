package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;

/**
 * 存储于调用句的内部操作符
 *
 */
class OperatorPhrase extends IValuePhrase{
	private OperatorWord operatorWord; // 操作符词

	/**
	 * 构造函数
	 * @param operatorWord 操作符词
	 */
	public OperatorPhrase(OperatorWord operatorWord) {
		this.operatorWord = operatorWord;
	}
	
	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		// The word's name is used both for display and, through toExpression, as the emitted
		// operator text.
		return operatorWord.getName();
	}

	/**
	 * 返回表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		return operatorWord.toExpression(false);
	}

	/**
	 * 获取词的名字
	 * @return 名字
	 */
	public String getWordName() {
		return operatorWord.getName();
	}

	/**
	 * 返回值的类型
	 * @return 类型
	 */
	public IType getValueType(){
		// An operator carries no value type, so it never matches another phrase by type.
		return null;
	}

	/**
	 * 判断类型是否相同
	 * @param phrase 要比较的类型
	 * @return true：类型相同，否则false
	 */
	public boolean isSameType(IValuePhrase phrase){
		return false;
	}

	/**
	 * 判断句中是否含有表或表列
	 * @return true：含有，否则false
	 */
	public boolean containCell(){
		return false;
	}
	
	/**
	 * 判断句中是否含有字段
	 * @return true：含有，否则false
	 */
	public boolean containField(){
		return false;
	}
	
	/**
	 * 判断句中是否含有单元格或字段
	 * @return true：含有，否则false
	 */
	public boolean containCellOrField(){
		return false;
	}
}
