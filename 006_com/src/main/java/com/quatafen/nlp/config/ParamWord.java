/*
 * A runtime word for one name of a Parameter, created by Parameter.toParamWord. It is not built
 * from JSON, and its JSON form is just its name.
 */
package com.quatafen.nlp.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 计算方法参数对应的词语，运行用
 *
 */
public class ParamWord extends Word {
	private Parameter parameter;

	public ParamWord() {
	}

	public ParamWord(String word, Parameter parameter) {
		super(word);
		this.parameter = parameter;
	}
	
	public Parameter getParameter() {
		return parameter;
	}
	
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}
	
	public Object deepClone() {
		return new ParamWord(name, parameter);
	}

	//WORD-------------------------------------------
	public ParamWord(JSONObject json) {
		//不需要
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		return name;
	}
	
	public String toExpression() {
		throw new RuntimeException();
	}
	
	/**
	 * Shows the parameter's English id when it is asked for and non-empty, otherwise its id.
	 */
	public String toString(boolean isEN) {
		if (isEN) {
			String idEN = parameter.getIdEN();
			if (idEN != null && idEN.length() > 0) {
				return idEN;
			}
		}

		return parameter.getId();
	}
}
