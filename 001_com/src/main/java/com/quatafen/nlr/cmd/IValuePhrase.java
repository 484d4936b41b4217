/*
 * Base for phrases that carry a value, holding the parameter the phrase is bound to and deciding
 * whether the phrase can fill a given parameter. isMatch combines the constant rule, isTypeMatch
 * and the component limits, and listParam uses it to turn the phrase into a ParamInfo added to a
 * FunctionInfo. Subclasses supply the value type, the type comparison and the cell and field
 * checks.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.CellType;
import com.quatafen.nlr.config.EnumType;
import com.quatafen.nlr.config.FieldType;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.resources.CommandMessage;

import java.util.List;

abstract class IValuePhrase extends Phrase {
	protected Parameter parameter;
	public Parameter getParameter() {
		return parameter;
	}
	public void setParamPhrase(ParamPhrase paramPhrase) {
		parameter = paramPhrase.getParameter();
	}
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}
	public boolean isConst() {
		return false;
	}

	public boolean isCell() {
		return false;
	}

	public boolean isField() {
		return false;
	}

	/**
	 * A boolean-valued phrase cannot serve as a left value.
	 */
	public boolean isValidLeftValue() {
		return !isBoolType();
	}

	/**
	 * By default a value already counts as having a left value and refuses to take another;
	 * ConjPhrase and IfPhrase override this.
	 */
	public boolean hasLeftValuePhrase() {
		return true;
	}

	public boolean setLeftValuePhrase(IValuePhrase phrase) {
		return false;
	}
	public abstract IType getValueType();
	public abstract boolean isSameType(IValuePhrase other);
	/**
	 * A CellType or FieldType parameter only asks whether the phrase itself is a cell or a field;
	 * any other non-null type must be compatible with this phrase's type; a null type accepts any
	 * value except one of enum type.
	 */
	public boolean isTypeMatch(IType valueType) {
		if(valueType instanceof CellType) {
			return isCell();
		}else if(valueType instanceof FieldType) {
			return isField();
		}else {
			if(valueType!=null) {
				IType dataType = getValueType();
				return valueType.isCompatible(dataType);
			}else {
				IType dataType = getValueType();
				if(dataType instanceof EnumType) {
					return false;
				}else {
					return true;
				}
			}
		}
	}
	public boolean isMatch(Parameter parameter) {
		if(parameter.getType() == Parameter.TYPE_CONST && !isConst()) {//类型为0的参数，值必须是常量
			return false;
		}
		IType valueType = parameter.getValueType();
		if(!isTypeMatch(valueType)) return false;
		// A null component list forbids any cell or field; a single cell component forbids cells
		// and a single non-cell component forbids fields; lists with two or more components add no
		// restriction.
		List<IType> componentList = parameter.getComponentList();
		if(componentList==null) {
			if(containCellOrField()) return false;//不允许有单元格或字段
		}else {
			if(componentList.size()==1) {
				IType component = componentList.get(0);
				if(component instanceof CellType) {
					if(containCell()) return false;//不允许有单元格
				}else {
					if(containField()) return false;//不允许有字段
				}
			}
		}
		return true;
	}
	public void listParam(FunctionInfo function) {
		// For an unbound phrase, the first parameter in the function's order that can omit its
		// name and matches wins, and the method returns right after adding it; leaving the loop
		// means no parameter fits.
		if(this.parameter==null) {
			List<Parameter> paramList = function.getFunction().getParamList();
			for(Parameter parameter:paramList) {//找一个可匹配的参数
				if(parameter.canOmitParamName()) {
					if(isMatch(parameter)) {
						String exp = toExpression(parameter);//转换成匹配参数值的表达式
						boolean isConst = isConst();
						ParamInfo param = new ParamInfo(parameter, exp, isConst);
						function.addParam(param);
						return;
					}
				}
			}
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.unknownValue", toString());
			throw new CommandException(msg);//未知的值
		}else {
			if(isMatch(this.parameter)) {//在ValuePhrase中如果指定了参数名，则各个ValuePhrase被拆分后都应该和参数匹配
				String exp = toExpression(this.parameter);
				boolean isConst = isConst();
				ParamInfo param = new ParamInfo(this.parameter, exp, isConst);
				function.addParam(param);
			}else {
				// A bound phrase that fails to match is an error rather than falling back to
				// another parameter.
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.paramValueError", this.parameter.getId());
				throw new CommandException(msg);//参数值错误
			}
		}
	}

}
