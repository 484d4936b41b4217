/*
 * Shared by function and method phrases to list the parameters, bind argument text and test
 * whether a slot is filled.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.Parameter;

import java.util.List;

interface IFunctionCall {
	List<Parameter> getParamList();
	
	void addParam(Parameter param, String value);
	
	boolean hasParamValue(int index);//是否已经有值
}
