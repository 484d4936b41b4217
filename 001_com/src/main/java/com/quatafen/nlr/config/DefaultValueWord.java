/*
 * A word holding a default value as a string, with a flag marking it as boolean. It counts as both
 * a constant and a data item, and its expression is the raw string.
 */
package com.quatafen.nlr.config;

import org.json.JSONException;

/**
 * 缺省值类型
 *
 */
public class DefaultValueWord extends Word {	
	// 缺省值，不管类型，统一为字符串
	private String value;
	
	// 是否为逻辑型
	private boolean boolType;
	
	public String getValue() {
		return value;
	}

	// 设置缺省值，不管类型，统一为字符串
	public void setValue(String defaultValue) {
		this.value = defaultValue;
	}
	
	public boolean isBoolType() {
		return boolType;
	}

	public void setBoolType(boolean isBoolType) {
		this.boolType = isBoolType;
	}
	
	public boolean isConst() {
		return true;
	}
	
	// 是数据项
	public boolean isData() {
		return true;
	}
	
	// 不支持克隆和JSON序列化
	public Object deepClone() {
		throw new RuntimeException();
	}
	
	public String toJSONString() throws JSONException {
		throw new RuntimeException();
	}
	
	/**
	 * Returns null if setValue was never called. ifAddDsName has no effect here.
	 */
	public String toExpression(boolean ifAddDsName) {
		return value;
	}
}
