/*
 * Holds the phrases that follow a relation symbol in a parsed command, in the order they were
 * added. Callers append phrases and may call checkValidity to reject an empty value. The contain*
 * and hasParamPhrase methods scan every phrase, but getValueType and toExpression look only at the
 * first phrase. getUsedParam and getValuePhrase match phrases to Parameter objects, either through
 * a link already stored on the phrase or by resolving it at call time.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.resources.CommandMessage;

import java.util.ArrayList;
import java.util.List;

// 关系符后面的值
class Value {	
	// 值通常只有一段,但当月份为了转换成日期区间可能有两段
	private List<IValuePhrase> list = new ArrayList<IValuePhrase>();
	
	public Value() {		
	}
	
	/**
	 * Concatenates each phrase's text with no separator, so an empty list gives "".
	 */
	public String toString() {
		String str = "";
		for (IValuePhrase phrase : list) {
			str += phrase.toString();
		}
		
		return str;
	}
	
	public void addValuePhrase(IValuePhrase valuePhrase) {
		list.add(valuePhrase);
	}
	
	/**
	 * An empty list is the only failure here: it throws CommandException with the
	 * missing-relation-value message.
	 */
	public void checkValidity() {
		if (list.size() == 0) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.missingRelationValue");
			throw new CommandException(msg);
		}
	}
	
	public int count() {
		return list.size();
	}
	
	public List<IValuePhrase> getValuePhraseList() {
		return list;
	}
	
	/**
	 * getLast and removeLast throw IndexOutOfBoundsException when no phrase has been added.
	 */
	public IValuePhrase getLast() {
		return list.get(list.size() - 1);
	}
	
	public void removeLast() { 
		list.remove(list.size() - 1);		
	}
	
	public boolean containCell() {
		for (IValuePhrase phrase : list) {
			if (phrase.containCell()) {
				return true;
			}
		}
		
		return false;
	}

	// 隐含字段
	public boolean containField() {
		for (IValuePhrase phrase : list) {
			if (phrase.containField()) {
				return true;
			}
		}
		
		return false;
	}
	
	// 隐含字段
	public boolean containCellOrField() {
		for (IValuePhrase phrase : list) {
			if (phrase.containCell() || phrase.containField()) {
				return true;
			}
		}
		
		return false;
	}
	
	// 是否包含已关联命令格参数的短语
	public boolean hasParamPhrase() {
		for (IValuePhrase valuePhrase : list) {
			if (valuePhrase.getParameter() != null) {
				return true;
			}
		}
		
		return false;
	}

	// 取值类型
	public IType getValueType() {
		// Only the first phrase decides the type. An empty list throws IndexOutOfBoundsException.
		return list.get(0).getValueType();
	}
	
	// 生成程序
	public String toExpression(Parameter param) {
		return list.get(0).toExpression(param);
	}
	
	/**
	 * A phrase with no linked Parameter is resolved through function.getParameter. If that also
	 * gives null, CommandException names the phrase's word. Each parameter is appended only if
	 * usedParamList does not already contain it, so two phrases that resolve to the same parameter
	 * add one entry.
	 */
	public void getUsedParam(FunctionInfo function, List<Parameter> usedParamList) {
		for (IValuePhrase valuePhrase : list) {			
			Parameter param = valuePhrase.getParameter();
			if (param == null) { // 还没有和命令格参数关联
				param = function.getParameter(valuePhrase);				
				if (param == null) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.paramValueError", valuePhrase.getWordName());
					throw new CommandException(msg);
				}
			}			
			
			if (!usedParamList.contains(param)) {
				usedParamList.add(param);
			}
		}
	}
	
	// 取命令格某个参数对应的语汇或常数
	public IValuePhrase getValuePhrase(Parameter parameter) {
		// The parameter is compared by reference. An unlinked phrase matches only when the
		// parameter allows its name to be omitted and the phrase reports isMatch. The first match
		// in list order wins, and null means no match.
		for (IValuePhrase valuePhrase : list) {
			Parameter param = valuePhrase.getParameter();
			if (parameter == param) {
				return valuePhrase;
			} else if (param == null) { // 语义划分的时候没有和命令格参数对应起来
				if (parameter.canOmitParamName() && valuePhrase.isMatch(parameter)) {
					return valuePhrase;
				}
			}
		}
		return null;
	}
}
