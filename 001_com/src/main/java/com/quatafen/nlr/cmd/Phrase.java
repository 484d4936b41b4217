package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;

/**
 * 短语从词生成，是构成句子的组成单位
 */
abstract class Phrase{

	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public abstract String toString();
	
	/**
	 * 判断是否布尔类型
	 * @return true：是，否则false
	 */
	public boolean isBoolType(){
		return false;
	}
	
	/**
	 * 判断是否标识符
	 * @return true：是，否则false
	 */
	public boolean isIdentiferWord(){
		return false;
	}

	/**
	 * 获取词的名字
	 * @return 名字
	 */
	public abstract String getWordName();

	/**
	 * 判断是否可以做目标
	 * @return true：可以做目标，否则false
	 */
	public abstract boolean isValidLeftValue();

	/**
	 * 判断是否匹配参数
	 * @param parameter 参数对象
	 * @return true：匹配，否则false
	 */
	public abstract boolean isMatch(Parameter parameter);

	/**
	 * 返回表达式
	 * @param param 参数
	 * @return 表达式
	 */
	public abstract String toExpression(Parameter param);

	/**
	 * 列出参数
	 * @param function 函数对象
	 */
	public abstract void listParam(FunctionInfo function);

	/**
	 * 判断句中是否含有表或表列
	 * @return true：含有，否则false
	 */
	public abstract boolean containCell();
	
	/**
	 * 判断句中是否含有字段
	 * @return true：含有，否则false
	 */
	public abstract boolean containField();
	
	/**
	 * 判断句中是否含有单元格或字段
	 * @return true：含有，否则false
	 */
	public abstract boolean containCellOrField();
	
	/**
	 * 判断类型是否匹配
	 * @param type 类型
	 * @return true：匹配，否则false
	 */
	public boolean isTypeMatch(IType type){
		return false;
	}
}
