/*
 * A method call phrase built in one of two forms. Built from a MethodWord, it holds one slot per
 * declared parameter, filled by addParam and checked by checkValidity. toExpression then fills
 * empty slots with "false" or "null" and lets the method word render the call. Built from a name
 * and a ParenPhrase, it has no method word and counts as a native function. It renders as the
 * name, the opening paren text, the joined argument texts from setParamList and the closing paren
 * text. getMethod, getParamList, isHasObjectParam, isBoolParam and checkValidity's error message
 * all read methodWord, so they need the first form.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.BoolType;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.MethodWord;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

import java.util.List;

class MethodPhrase extends IValuePhrase implements IFunctionCall {
	
	private MethodWord methodWord;
	private String[] paramValues;

	private String methodName;
	private ParenPhrase parenPhrase;
	/**
	 * Becomes true once any argument is supplied. The name form sets it at construction, even with
	 * no arguments.
	 */
	private boolean isParamSet = false;
	
	public MethodPhrase(MethodWord methodWord) {
		this.methodWord = methodWord;
		
		int paramCount = methodWord.getParamCount();
		paramValues = new String[paramCount];
	}
	
	//用于生成新成语
	public MethodPhrase(String methodName, ParenPhrase parenPhrase) {
		this.methodName = methodName;
		this.parenPhrase = parenPhrase;
		// paramValues stays null until setParamList is called, so the call renders with only the
		// name and the paren texts.
		isParamSet = true;
	}
	
	public boolean isParamSet() {
		return isParamSet;
	}
	
	public String toString() {
		// Unlike toExpression, this renders the current slots without filling in defaults, so
		// empty slots reach the method word as null.
		if(methodWord!=null) {
			int pcount = this.paramValues.length;
			if(pcount == 0) {
				return methodWord.toExpression(null);
			}
			return methodWord.toExpression(this.paramValues);
		}else {
			String exp = methodName+parenPhrase.getParen();
			if (paramValues != null) {
				for (String value : paramValues) {
					exp += value;
				}
			}
			exp += parenPhrase.getRightParen();
			return exp;
		}
	}
	
	public void addParam(Parameter param, String value) {
		int index = getMethod().getParamIndex(param);// 根据paramValue确定要放在哪里
		if (paramValues[index] != null) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.multiParamValue", param.getId());
			throw new CommandException(msg);
		}
		paramValues[index] = value;
		// Marks arguments as supplied, which isParamSet reports.
		isParamSet = true;
	}

	public void addParam(int index, String value) {
		paramValues[index] = value;
		isParamSet = true;
	}

	/**
	 * Replaces the slot array with one expression per phrase. The values are later joined with no
	 * separator, so any separator must itself be a phrase in the list. An empty list keeps the old
	 * array but still marks the parameters as set.
	 */
	public void setParamList(List<Phrase> paramList) {
		isParamSet = true;
		int size = paramList.size();
		if(size>0) {
			paramValues = new String[size];
			for(int i=0;i<size;++i) {
				paramValues[i] = paramList.get(i).toExpression();
			}
		}
	}
	
	/**
	 * The name form reports zero parameters.
	 */
	public int getMethodParamCount() {
		if (methodWord != null) {
			return methodWord.getParamCount();
		} else {
			return 0;
		}
	}
	
	/**
	 * The name form has a null value type, so it is never boolean and matches another name-form
	 * MethodPhrase in isSameType.
	 */
	public IType getValueType() {
		if(methodWord!=null) {
			return methodWord.getValueType();
		}else {
			return null;
		}
	}

	public boolean isBoolType() {
		return getValueType() instanceof BoolType;
	}

	public String getWordName() {
		if(methodWord!=null) {
			return methodWord.getName();
		}else {
			return methodName;
		}
	}
	
	//只有补全的时候才有可能是本地函数，这种情况不需要判断了
	public boolean isNativeFunction() {
		// True exactly in the name form, since only that constructor sets methodName.
		if(methodName!=null) {
			return true;
		}
		return false;
	}

	public boolean isSameType(IValuePhrase other) {
		if(!(other instanceof MethodPhrase)) {
			return false;
		}
		
		// Compares the value types by reference.
		if(this.getValueType() == other.getValueType()) {
			return true;
		}
		
		return false;
	}
	
	
	public boolean isHasObjectParam() {
		return methodWord.getMethod().isHasObjectParam();
	}

	public Method getMethod() {
		return methodWord.getMethod();
	}
	public List<Parameter> getParamList() {
		return this.getMethod().getParamList();
	}

	public boolean hasParamValue(int i) {
		if (paramValues[i] != null) {
			return true;
		} else {
			return false;
		}
	}

	
	public boolean isBoolParam(int i) {
		return this.methodWord.getParamList().get(i).isBoolParam();
	}
	
	
	public void checkValidity() {
		List<Parameter> paramList = this.getParamList();
		if (paramList == null) {
			return;
		}

		int size = paramList.size();
		for (int i = 0; i < size; ++i) {
			if (paramValues[i] == null) {
				Parameter param = paramList.get(i);
				if (!param.isCanOmitParam()) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.methodParamError", methodWord.getName());
					throw new CommandException(msg);
				}
			}
		}
	}


	public String toExpression() {
		// The presence of methodWord decides which form renders.
		if (methodWord != null) {
			int pcount = this.paramValues.length;
			if (pcount == 0) {
				return methodWord.toExpression(null);
			}

			// The defaults are written back into the slots, so later hasParamValue calls and
			// toString see them as set.
			for (int i = 0; i < pcount; ++i) {
				if (this.paramValues[i] == null) {
					if (isBoolParam(i)) {
						this.paramValues[i] = "false";
					} else {
						this.paramValues[i] = "null";
					}
				}
			}
			return methodWord.toExpression(this.paramValues);
		}else {
			String exp = methodName+parenPhrase.getParen();
			if (paramValues != null) {
				for (String value : paramValues) {
					exp += value;
				}
			}
			exp += parenPhrase.getRightParen();
			return exp;
		}
	}

	

}
