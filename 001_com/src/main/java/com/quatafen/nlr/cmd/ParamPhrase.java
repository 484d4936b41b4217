package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.BoolType;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.ParamWord;
import com.quatafen.nlr.config.Parameter;

import java.util.List;

/**
 * 存储于调用句的内部参数描述
 *
 */
class ParamPhrase extends Phrase{
	private ParamWord paramWord; // 参数词
	private ComputePhrase computePhrase; // 计算句

	/**
	 * 构造函数
	 * @param paramWord 参数词
	 */
	public ParamPhrase(ParamWord paramWord) {
		this.paramWord = paramWord;
	}
	
	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		return paramWord.getName();
	}
	
	/**
	 * 获取参数词
	 * @return 参数词
	 */
	public ParamWord getParamWord(){
		return paramWord;
	}
	
	/**
	 * 设置参数词
	 * @param word 参数词
	 */
	public void setParamWord(ParamWord word){
		paramWord = word;
	}
	
	/**
	 * 获取对应的计算句
	 * @return 计算句
	 */
	public ComputePhrase getComputePhrase() {
		return computePhrase;
	}

	/**
	 * 设置对应的计算句
	 * @param computePhrase 计算句
	 */
	public void setComputePhrase(ComputePhrase computePhrase) {
		this.computePhrase = computePhrase;
	}

	/**
	 * 返回值的类型
	 * @return 类型
	 */
	public IType getValueType(){
		return paramWord.getValueType();
	}

	/**
	 * 获取函数对象
	 * @return 函数对象
	 */
	public Function getFunction() {
		return paramWord.getFunction();
	}

	/**
	 * 获取构成的公式的部件
	 * @return 部件列表
	 */
	public List<IType> getComponentList(){
		return paramWord.getComponentList();
	}

	/**
	 * 判断是否布尔参数
	 * @return true：布尔参数，否则false
	 */
	public boolean isBoolParam(){
		// True only when the parameter word's value type is a BoolType instance.
		return (getValueType() instanceof BoolType);
	}

	/**
	 * 返回常量的位置类型
	 * @return 位置类型
	 */
	public int getPositionStyle(){
		return paramWord.getPositionStyle();
	}

	/**
	 * 获取参数对象
	 * @return 参数对象
	 */
	public Parameter getParameter(){
		return paramWord.getParameter();
	}

	/**
	 * 获取词的名字
	 * @return 名字
	 */
	public String getWordName() {
		return paramWord.getName();
	}

	/**
	 * 判断是否可以做目标
	 * @return true：可以做目标，否则false
	 */
	public boolean isValidLeftValue(){
		// A parameter phrase can never serve as the target of an assignment or comparison.
		return false;
	}

	/**
	 * 判断是否含有表或表列
	 * @return true：含有，否则false
	 */
	public boolean containCell(){
		// Always reports no cells, fields or both, so containment checks over parameters never
		// stop on this phrase.
		return false;
	}
	
	/**
	 * 判断是否含有字段
	 * @return true：含有，否则false
	 */
	public boolean containField(){
		return false;
	}
	
	/**
	 * 判断是否含有单元格或字段
	 * @return true：含有，否则false
	 */
	public boolean containCellOrField(){
		return false;
	}
	
	/**
	 * 如果参数用到表或字段则不允许生成表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		// Always throws; a parameter phrase has to be resolved into something else before an
		// expression is produced.
		throw new CommandException();
	}

	/**
	 * 列出参数
	 * @param function 函数对象
	 */
	public void listParam(FunctionInfo function) {
		// Listing parameters is not supported for this phrase and always throws.
		throw new CommandException();
	}

	/**
	 * 判断是否匹配参数，不匹配
	 * @return false
	 */
	public boolean isMatch(Parameter parameter) {
		// Never matches any parameter.
		return false;
	}
}
