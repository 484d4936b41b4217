package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Parameter;

/**
 * 存储于调用句的内部句法符号描述
 *
 */
class SeparatorPhrase extends Phrase{
	private SeparatorWord separatorWord; // 句法符号词

	/**
	 * 构造函数
	 * @param separatorWord 句法符号词
	 */
	public SeparatorPhrase(SeparatorWord separatorWord) {
		this.separatorWord = separatorWord;
	}

	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		return separatorWord.getName();
	}

	/**
	 * 返回句法符号词
	 * @return 句法符号词
	 */
	public SeparatorWord getSeparatorWord(){
		return separatorWord;
	}

	/**
	 * 设置句法符号词
	 * @param separatorWord 句法符号词
	 */
	public void setSeparatorWord(SeparatorWord separatorWord) {
		this.separatorWord = separatorWord;
	}

	/**
	 * 返回句法符号词的名字
	 * @return 名字
	 */
	public String getWordName() {
		return separatorWord.getName();
	}

	/**
	 * 目前不包含表或列
	 * @return true：包含，否则false
	 */
	public boolean containCell(){
		return false;
	}
	
	/**
	 * 目前不包含字段
	 * @return true：包含，否则false
	 */
	public boolean containField(){
		return false;
	}
	
	/**
	 * 判断是否包含单元格或字段
	 * @return true：包含，否则false
	 */
	public boolean containCellOrField(){
		return false;
	}
	
	/**
	 * 判断是否可以做为左值，不可以
	 * @return true，可以，否则false
	 */
	public boolean isValidLeftValue(){
		return false;
	}
	
	/**
	 * 判断是否匹配参数类型
	 * @return true：匹配，否则false
	 */
	public boolean isMatch(Parameter parameter){
		// A separator matches any parameter, so it never blocks a parameter match.
		return true;
	}

	/**
	 * 返回表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		// The normalised ASCII symbol is emitted, so full-width input produces ASCII output.
		return separatorWord.getName();
	}

	/**
	 * 列出参数
	 * @param function 函数对象
	 */
	public void listParam(FunctionInfo function) {
		// Always throws; separators contribute no parameters.
		throw new CommandException();
	}
}
