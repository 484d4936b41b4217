package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.Parameter;

/**
 * 参数信息
 * 
 **/
public class ParamInfo {
	private Parameter parameter; // 参数对象
	private String paramValue; // 参数值
	/**
	 * Defaults to false when the two-argument constructor is used.
	 */
	private boolean isConst = false; // 是否是常量值
	
	/**
	 * 构造函数
	 * @param parameter 参数对象
	 * @param paramValue 参数值
	 */
	public ParamInfo(Parameter parameter, String paramValue){
		this.parameter = parameter;
		this.paramValue = paramValue;
	}
	
	/**
	 * 构造函数
	 * @param parameter 参数对象
	 * @param paramValue 参数值
	 * @param isConst 是否为常量
	 */
	public ParamInfo(Parameter parameter, String paramValue, boolean isConst){
		this.parameter = parameter;
		this.paramValue = paramValue;
		this.isConst = isConst;
	}
	
	/**
	 * 获取参数对象
	 * @return 参数对象
	 */
	public Parameter getParameter() {
		return parameter;
	}

	/**
	 * 获取参数名
	 * @return 参数名
	 */
	public String getParamName() {
		// Requires a non-null parameter; the constructors do not check it.
		return parameter.getId();
	}
	
	/**
	 * 设置参数对象
	 * @param parameter 参数对象
	 */
	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	/**
	 * 获取参数值
	 * @return 参数值
	 */
	public String getParamValue() {
		return paramValue;
	}

	/**
	 * 设置参数值
	 * @param paramValue 参数值
	 */
	public void setParamValue(String paramValue) {
		// The value is stored as text whatever the parameter's type.
		this.paramValue = paramValue;
	}
	
	/**
	 * 判断是否常量
	 * @return true：常量，否则false
	 */
	public boolean isConst(){
		return isConst;
	}
	
	/**
	 * 设置是否常量
	 * @param isConst true：常量
	 */
	public void setConst(boolean isConst){
		this.isConst = isConst;
	}
}
