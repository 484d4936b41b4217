/*
 * Holds a conditional value: parallel lists of conditions and their values plus an optional else
 * value, rendered as if(cond:value,cond:value;else). Conditions and values are added in pairs
 * through addRelationValue, so index i of each list belongs together, and checkValidity rejects a
 * phrase with no condition. setLeftValuePhrase shares a left operand across the chained
 * conditions. listParam either emits one if-expression for a bound parameter or splits into one
 * if-expression per parameter the branch values use.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.KeyWord;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.resources.CommandMessage;

import java.util.ArrayList;
import java.util.List;

class IfPhrase extends IValuePhrase {
	private List<IValuePhrase> relationList = new ArrayList<IValuePhrase>();	
	private List<Value> valueList = new ArrayList<Value>();
	private Value elseValue;
	
	public IfPhrase() {
		
	}

	public String toString() {
		String str = "";
		for(int i=0;i<relationList.size();i++) {
			str += relationList.get(i).toString();
			str += valueList.get(i).toString();
		}
		if(elseValue!=null) {
			str += elseValue.toString();
		}
		return str;
	}

	/**
	 * Each value is validated before the pair is stored, and both lists grow together so their
	 * indices stay aligned.
	 */
	public void addRelationValue(IValuePhrase relation, Value value) {
		value.checkValidity();
		relationList.add(relation);
		valueList.add(value);
	}
	

	public Value getElseValue() {
		return elseValue;
	}

	public void setElseValue(Value elseValue) {
		elseValue.checkValidity();
		this.elseValue = elseValue;
	}

	public void checkValidity() {
		if(relationList.size()==0) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.logicError", KeyWord.getIfName());
			throw new CommandException(msg);//条件错误
		}
	}

	public boolean setLeftValuePhrase(IValuePhrase valuePhrase) {
		// Needs at least one condition; if the first condition rejects the left value, nothing
		// else is touched and false is returned.
		IValuePhrase relationPhrase = relationList.get(0);	//第一个关系中需要设置左值表达式
		if(relationPhrase.setLeftValuePhrase(valuePhrase)) {
			//若第一个关系的左值表达式设置成功，从第二个关系起，尝试设置左值
			int size = relationList.size();
			// Later conditions that lack their own left value borrow one; the first condition that
			// already has a left value ends the loop.
			for(int i=1;i<size;i++) {
				relationPhrase = relationList.get(i);	//之后的关系设置左值。
				if(relationPhrase.hasLeftValuePhrase()) {//已有左值则停止
					break;
				}else {
					Value prevValue = valueList.get(i-1);
					// For example, with conditions r0 and r1 and a value v0 holding two phrases
					// whose last has the same type as the current left value, that last phrase is
					// removed from v0 and becomes r1's left value, and it also carries on to later
					// conditions; otherwise r1 reuses the current left value.
					if(prevValue.count()>1) {//上一个值有多个短语时，尝试将其最后一个同类型的值表达式设为左值表达式
						Phrase phrase = prevValue.getLast();
						if(phrase instanceof IValuePhrase) {
							IValuePhrase vp = (IValuePhrase)phrase;
							if(valuePhrase.isSameType(vp)) {
								prevValue.removeLast();
								valuePhrase = vp;
							}
						}
					}
					// A condition that still refuses the left value makes the whole phrase an
					// error instead of returning false.
					if(!relationPhrase.setLeftValuePhrase(valuePhrase)) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.relationError", relationPhrase.getWordName());
						throw new CommandException(msg);//条件缺少左值或右值
					}
				}
			}
			return true;
		}else {
			return false;
		}
	}
	public boolean containCell() {
		for(IValuePhrase phrase:relationList) {
			if(phrase.containCell()) return true;
		}
		for(Value value:valueList) {
			if(value.containCell()) return true;
		}
		if(elseValue==null) return false;
		return elseValue.containCell();
	}
	public boolean containField() {
		for(IValuePhrase phrase:relationList) {
			if(phrase.containField()) return true;
		}
		for(Value value:valueList) {
			if(value.containField()) return true;
		}
		if(elseValue==null) return false;
		return elseValue.containField();
	}
	/**
	 * Asks each part for cells and for fields separately rather than calling containCellOrField.
	 */
	public boolean containCellOrField() {
		for(IValuePhrase phrase:relationList) {
			if(phrase.containCell() || phrase.containField()) return true;
		}
		for(Value value:valueList) {
			if(value.containCell() || value.containField()) return true;
		}
		if(elseValue==null) return false;
		if(elseValue.containCell()) return true;
		if(elseValue.containField()) return true;
		return false;
	}
	public void setParamPhrase(ParamPhrase paramPhrase) {//各值只能有一个短语且不含参数短语
		for(Value value:valueList) {
			if(value.count()>1||value.hasParamPhrase()) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.paramValueError", paramPhrase.getWordName());
				throw new CommandException(msg);//参数值错误
			}
		}
		if(elseValue!=null) {
			if(elseValue.count()>1||elseValue.hasParamPhrase()) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.paramValueError", paramPhrase.getWordName());
				throw new CommandException(msg);//参数值错误
			}
		}
		parameter = paramPhrase.getParameter();
	}
	/**
	 * The type of the first value that reports one wins; the else value is consulted only when
	 * none does, and null results when neither gives a type.
	 */
	public IType getValueType() {
		for(Value value:valueList) {
			IType type = value.getValueType();
			if(type!=null) return type;
		}
		if(elseValue!=null) return elseValue.getValueType();
		return null;
	}
	public String getWordName() {
		return relationList.get(0).getWordName();
	}
	/**
	 * Never reports the same type, not even for another if phrase.
	 */
	public boolean isSameType(IValuePhrase other) {
		return false;
	}

	/**
	 * Two conditions and an else give if(c1:v1,c2:v2;e), every part rendered with the same
	 * parameter.
	 */
	public String toExpression(Parameter param) {
		String result = "if(";
		int size = relationList.size();
		for(int i=0;i<size;i++) {
			if(i>0) {
				result += ",";
			}
			result += relationList.get(i).toExpression(param);
			result += ":";
			result += valueList.get(i).toExpression(param);
		}
		if(elseValue!=null) {
			result += ";";
			result += elseValue.toExpression(param);
		}
		result += ")";
		return result;
	}
	/**
	 * An unbound if phrase is not matched as a whole; it is split per parameter instead.
	 */
	public void listParam(FunctionInfo function) {
		if(this.parameter==null) {
			splitParam(function);
		}else {
			if(isMatch(this.parameter)) {//在ValuePhrase中如果指定了参数名，则各个ValuePhrase被拆分后都应该和参数匹配
				String exp = toExpression(this.parameter);
				ParamInfo param = new ParamInfo(this.parameter, exp);
				function.addParam(param);
			}else {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.paramValueError", this.parameter.getId());
				throw new CommandException(msg);//参数值错误
			}
		}
	}
	/**
	 * Collects the parameters any branch value uses, then builds one if-expression per parameter
	 * in which each branch keeps only its phrase for that parameter and writes null where it has
	 * none. For example, if the first branch sets A and the else sets B, A gets if(c:a;null) and B
	 * gets if(c:null;b).
	 */
	private void splitParam(FunctionInfo function) {
		List<Parameter> usedParamList = new ArrayList<Parameter>();
		for(Value value:valueList) {
			value.getUsedParam(function, usedParamList);
		}
		if(elseValue!=null) {
			elseValue.getUsedParam(function, usedParamList);
		}
		for(Parameter parameter:usedParamList) {
			String exp = "if(";
			int size = relationList.size();
			for(int i=0;i<size;i++) {
				if(i>0) {
					exp += ",";
				}
				exp += relationList.get(i).toExpression(parameter);
				IValuePhrase valuePhrase = valueList.get(i).getValuePhrase(parameter);
				if(valuePhrase==null) {
					exp += ":null";
				}else {
					exp += ":";
					exp += valuePhrase.toExpression(parameter);
				}
			}
			if(elseValue!=null) {
				IValuePhrase valuePhrase = elseValue.getValuePhrase(parameter);
				if(valuePhrase==null) {
					exp += ";null";
				}else {
					exp += ";";
					exp += valuePhrase.toExpression(parameter);
				}
			}
			exp += ")";
			ParamInfo param = new ParamInfo(parameter, exp);
			function.addParam(param);
		}
	}
}
