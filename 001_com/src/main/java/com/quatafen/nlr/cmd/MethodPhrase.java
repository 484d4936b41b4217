/*
 * Represents a method call inside a call sentence, built either from a configured MethodWord or
 * from a bare method name. Which constructor was used decides every later branch: with a word, the
 * parameter count, value type and expression come from that word; with only a name, the count is
 * the list size, the type is null and the expression is the name followed by the parameter
 * expressions in parentheses. Parameters are collected through addParam or setParamList before
 * toString or toExpression reads them.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.MethodWord;
import com.quatafen.nlr.config.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储于调用句的内部方法描述
 *
 */
class MethodPhrase extends IValuePhrase{
	/**
	 * Null when the phrase was built from a bare name; each branching method tests it to choose
	 * between the word's data and methodName.
	 */
	private MethodWord methodWord; // 方法词
	private String methodName; // 方法名
	private List<Phrase> paramList = new ArrayList<Phrase>(); // 参数列表

	/**
	 * 构造函数
	 * @param methodWord 方法词
	 */
	public MethodPhrase(MethodWord methodWord) {
		this.methodWord = methodWord;
	}
	
	/**
	 * 构造函数
	 * @param methodName 方法名
	 */
	public MethodPhrase(String methodName) {
		this.methodName = methodName;
	}
	
	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		String str = "";
		for(Phrase phrase : paramList){
			str += phrase.toString();
		}
		if(methodWord != null){
			str += methodWord.getName();
		}else{
			// Only the name branch wraps the parameters in parentheses; the word branch appends
			// the word's name after the parameter text instead.
			str = methodName + "(" + str + ")";
		}
		return str;
	}
	
	/**
	 * 添加参数
	 * @param param 参数句
	 */
	public void addParam(Phrase param) {
		paramList.add(param);
	}

	/**
	 * 设置参数列表
	 * @param paramList 参数列表
	 */
	public void setParamList(List<Phrase> paramList) {
		this.paramList = paramList;
	}
	
	/**
	 * 获取参数个数
	 * @return 参数个数
	 */
	public int getParamCount(){
		if(methodWord != null){
			return methodWord.getParamCount();
		}else{
			return paramList.size();
		}
	}

	/**
	 * 返回值的类型
	 * @return 类型
	 */
	public IType getValueType(){
		if(methodWord != null){
			return methodWord.getValueType();
		}else{
			return null;
		}
	}

	/**
	 * 判断方法是否可以省略第一个参数
	 * @return true：可以省略，否则false
	 */
	public boolean canOmitFirstParam(){
		// Reads the method behind methodWord, so it applies only to phrases built from a
		// MethodWord.
		return methodWord.getMethod().isTargetCell();
	}

	/**
	 * 判断句中是否含有表或表列
	 * @return true：含有，否则false
	 */
	public boolean containCell() {
		for(Phrase phrase : paramList){
			if(phrase.containCell()){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 判断句中是否含有字段
	 * @return true：含有，否则false
	 */
	public boolean containField() {
		for(Phrase phrase : paramList){
			if(phrase.containField()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断句中是否含有单元格或字段
	 * @return true：含有，否则false
	 */
	public boolean containCellOrField(){
		for(Phrase phrase : paramList){
			if(phrase.containCell() || phrase.containField()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 获取方法名
	 * @return 方法名
	 */
	public String getWordName() {
		if(methodWord != null){
			return methodWord.getName();
		}else{
			return methodName;
		}
	}

	/**
	 * 判断类型是否相同
	 * @param phrase 要比较的类型
	 * @return true：类型相同，否则false
	 */
	public boolean isSameType(IValuePhrase phrase) {
		if(phrase instanceof MethodPhrase){
			// Types are compared by reference, and a name-only phrase has a null type, so two
			// name-only phrases always count as the same type.
			if(getValueType() == phrase.getValueType())return true;
			else return false;
		}else{
			return false;
		}
	}

	/**
	 * 返回表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		if(methodWord != null){
			int pcount = getParamCount();
			if(pcount == 0){
				return methodWord.getFormula();
			}else{
				int seq = 0;
				String[] paramValues = new String[pcount];
				// When one argument is missing, slot 0 gets "@" and the given phrases fill from
				// slot 1; e.g. pcount 2 with one phrase x gives ["@", x]. The list must not hold
				// more phrases than pcount, or the array write overflows.
				if(paramList.size() < pcount){
					// 少传的是第一个参数，用当前参数
					paramValues[0] = "@";
					seq = 1;
				}
				for(Phrase phrase : paramList){
					paramValues[seq++] = phrase.toExpression(param);
				}
				return methodWord.toExpression(paramValues);
			}
		}else{
			String exp = methodName + '(';
			for(Phrase phrase : paramList){
				exp += phrase.toExpression(param);
			}
			return exp + ')';
		}
	}
}
