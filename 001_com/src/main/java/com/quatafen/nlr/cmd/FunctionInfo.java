package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.resources.CommandMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述信息
 *
 */
public class FunctionInfo {
	private Function function;
	private List<ParamInfo> paramInfos = new ArrayList<ParamInfo>();
	
	/**
	 * the constructor
	 * @param function the Function which is parsed from the command
	 */
	public FunctionInfo(Function function) {
		super();
		this.function = function;
	}
	
	/**
	 * get the Function
	 * @return the Function
	 */
	public Function getFunction() {
		return function;
	}
	
	/**
	 * set the Function
	 * @param cmdFunction the Function
	 */
	public void setFunction(Function cmdFunction) {
		this.function = cmdFunction;
	}
	
	/**
	 * get the parameters of the function
	 * @return the parameters of the function
	 */
	public List<ParamInfo> getParamList() {
		return paramInfos;
	}
	
	/**
	 * add a param of the function
	 * @param paramInfo a param of the function
	 */
	public void addParam(ParamInfo paramInfo) {
		// Parameters are compared by identity, so one parameter given two values is rejected
		// instead of overwritten.
		for(ParamInfo pi:paramInfos) {
			if(pi.getParameter()==paramInfo.getParameter()) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.multiParamValue", paramInfo.getParamName());
				throw new CommandException(msg);//有多个参数使用同一参数名
			}
		}		
		paramInfos.add(paramInfo);
	}
	
	/**
	 * get the Parameter which can match the value phrase
	 * @param computePhrase the value phrase
	 * @return the Parameter which can match the value phrase
	 */
	public Parameter getParameter(IValuePhrase computePhrase) {
		List<Parameter> paramList = function.getParamList();
		for(Parameter param:paramList) {
			if(param.canOmitParamName()) {
				if(computePhrase.isMatch(param)) {
					return param;
				}
			}
		}
		return null;
	}

	/**
	 * to be string
	 * @return the string
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("功能：");
		sb.append(function.getId());
		for(ParamInfo pi:paramInfos) {
			sb.append("\r\n");
			sb.append(pi.getParamName());
			sb.append('：');
			sb.append(pi.getParamValue());
		}
		return sb.toString();
	}
}
