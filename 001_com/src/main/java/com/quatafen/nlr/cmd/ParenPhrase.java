package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储于调用句的括号
 *
 */
class ParenPhrase extends IValuePhrase{
	private ParenWord parenWord; // 括号词
	private List<Phrase> phraseList = new ArrayList<Phrase>(); // 内容句列表

	/**
	 * 构造函数
	 * @param parenWord 括号词
	 * @param phraseList 内容句列表
	 */
	public ParenPhrase(ParenWord parenWord, List<Phrase> phraseList) {
		this.parenWord = parenWord;
		// The given list is kept by reference, not copied, so later changes by the caller show
		// through.
		this.phraseList = phraseList;
	}

	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		// Inner phrases are concatenated without separators between them.
		String str = "(";
		for(Phrase phrase : phraseList){
			str += phrase.toString();
		}
		str += ")";
		return str;
	}
	
	/**
	 * 获取内容句列表
	 * @return 内容句列表
	 */
	public List<Phrase> getPhraseList(){
		return phraseList;
	}
	
	/**
	 * 设置内容句列表
	 * @param list 内容句列表
	 */
	public void setPhraseList(List<Phrase> list){
		phraseList = list;
	}

	/**
	 * 获取词的名字
	 * @return 名字
	 */
	public String getWordName() {
		// Always throws; a parenthesis group has no single word name.
		throw new RuntimeException();
	}

	/**
	 * 获取当前的词
	 * @return 词
	 */
	public ParenWord getParenWord(){
		return parenWord;
	}

	/**
	 * 判断是否布尔类型
	 * @return true：是，否则false
	 */
	public boolean isBoolType(){
		// Only a group holding exactly one phrase can be boolean; empty or multi-phrase groups are
		// not.
		if(phraseList.size() == 1){
			return (phraseList.get(0).isBoolType());
		}else{
			return false;
		}
	}

	/**
	 * 只有一个内容句才可能是有效左值
	 * @return true:有，否则false
	 */
	public boolean hasLeftValuePhrase(){
		if(phraseList.size() == 1){
			// The single inner phrase is assumed to be an IValuePhrase; any other phrase type
			// causes a ClassCastException.
			IValuePhrase phrase = (IValuePhrase) phraseList.get(0);
			return phrase.hasLeftValuePhrase();
		}else{
			return false;
		}
	}

	/**
	 * 判断能否设置左值句
	 * @param phrase 左值句
	 * @return true：能，否则false
	 */
	public boolean setLeftValuePhrase(IValuePhrase phrase){
		if(phraseList.size() == 1){
			IValuePhrase iphrase = (IValuePhrase) phraseList.get(0);
			return iphrase.setLeftValuePhrase(phrase);
		}else{
			return false;
		}
	}

	/**
	 * 获取内容句对应的值的类型
	 * @return 类型
	 */
	public IType getValueType() {
		// Empty or multi-phrase groups have no value type and return null.
		if(phraseList.size() == 1){
			IValuePhrase phrase = (IValuePhrase) phraseList.get(0);
			return phrase.getValueType();
		}else{
			return null;
		}
	}

	/**
	 * 判断类型是否一样
	 * @param phrase 要比较的句
	 * @return true:是，否则false
	 */
	public boolean isSameType(IValuePhrase phrase){
		if(phrase instanceof ParenPhrase){
			// Type identity is compared by reference, so two multi-phrase groups (both null)
			// compare equal.
			if(getValueType() == phrase.getValueType())return true;
			else return false;
		}else{
			return false;
		}
	}

	/**
	 * 判断内容句列表中是否含有表或表列
	 * @return true：含有，否则false
	 */
	public boolean containCell(){
		for(Phrase phrase : phraseList){
			if(phrase.containCell())return true;
		}
		return false;
	}
	
	/**
	 * 判断内容句列表中是否含有字段
	 * @return true：含有，否则false
	 */
	public boolean containField(){
		for(Phrase phrase : phraseList){
			if(phrase.containField())return true;
		}
		return false;
	}
	
	/**
	 * 判断内容句列表中是否含有单元格或字段
	 * @return true：含有，否则false
	 */
	public boolean containCellOrField(){
		for(Phrase phrase : phraseList){
			if(phrase.containCellOrField())return true;
		}
		return false;
	}

	/**
	 * 返回表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		// Round brackets are always emitted here, whatever bracket the ParenWord holds.
		String result = "(";
		for(Phrase phrase : phraseList){
			result += phrase.toExpression(param);
		}
		return result + ")";
	}
}
