/*
 * Collects argument texts for a call to a configured function and renders the call expression. The
 * constructor sizes one slot per declared parameter. addParam fills a slot either by the
 * parameter's index, rejecting a second value, or by a raw index with no check. checkValidity
 * throws when a parameter that cannot be omitted is still empty. toExpression fills the remaining
 * empty slots with "false" for boolean parameters or "null" otherwise, then hands the array to the
 * function.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

import java.util.List;

// 必须要考虑省略的情况，因此参数不能与每一个值进行绑定
class FunctionPhrase extends Phrase implements IFunctionCall {
	private FunctionWord functionWord;
	private Function function;
	private String[] paramValues;

	public FunctionPhrase(FunctionWord functionWord) {
		this.functionWord = functionWord;
		
		this.function = functionWord.getFunction();
		
		int paramCount = function.getParamCount();
		// A null slot means no value has been given for that parameter yet.
		paramValues = new String[paramCount];
	}

	public boolean isHasObjectParam() {
		return function.isHasObjectParam();
	}

	public List<Parameter> getParamList() {
		return function.getParamList();
	}

	public boolean hasParamValue(int i) {
		if (paramValues[i] != null) {
			return true;
		} else {
			return false;
		}
	}

	public void addParam(Parameter param, String value) {
		int index = function.getParamIndex(param);// 根据paramValue确定要放在哪里
		// A parameter given twice is rejected with the multiParamValue message naming its id.
		if (paramValues[index] != null) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.multiParamValue", param.getId());
			throw new CommandException(msg);
		}
		paramValues[index] = value;
	}

	/**
	 * Overwrites any existing value without the duplicate check. The index must lie within the
	 * parameter count.
	 */
	public void addParam(int index, String value) {
		paramValues[index] = value;
	}

	public void checkValidity() {
		List<Parameter> paramList = this.getParamList();
		if (paramList == null) {
			return;
		}

		int size = paramList.size();
		// Matches slot i to parameter i by position, stopping at the parameter list's size.
		for (int i = 0; i < size; ++i) {
			if (paramValues[i] == null) {
				Parameter param = paramList.get(i);
				if (!param.isCanOmitParam()) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.methodParamError", functionWord.getName());
					throw new CommandException(msg);
				}
			}
		}
	}

	public boolean isBoolParam(int i) {
		return this.function.getParamList().get(i).isBoolParam();
	}

	public String toExpression() {
		int pcount = this.paramValues.length;
		// A function with no parameters is rendered with a null argument array, not an empty one.
		if (pcount == 0) {
			return function.toExpression(null);
		}

		// The defaults are written back into paramValues. After the first render, hasParamValue is
		// true for every slot and a later addParam by Parameter would throw.
		for (int i = 0; i < pcount; ++i) {
			if (this.paramValues[i] == null) {
				if (isBoolParam(i)) {
					this.paramValues[i] = "false";
				} else {
					this.paramValues[i] = "null";
				}
			}
		}
		
		
		return function.toExpression(this.paramValues);
	}

	public String toString() {
		return functionWord.getName();
	}

	@Override
	public String getWordName() {
		return functionWord.getName();
	}

	@Override
	public boolean isValidLeftValue() {
		return false;
	}
}
