/*
 * A keyword word for the fixed set in KEYS. isIf, isThen and isElse test its name, which must be
 * non-null. Cloning, toJSONString and toExpression all throw RuntimeException.
 */
package com.quatafen.nlr.config;

import org.json.JSONException;

/**
 * 关键词
 *
 */
public class KeyWord extends Word{
	public static String[] KEYS = {"如果", "则", "否则"};
	public Object deepClone(){
		throw new RuntimeException();
	}
	
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}

	public static String getIfName(){
		return "如果";
	}
	
	public boolean isIf(){
		return name.equals("如果");
	}
	
	public boolean isThen(){
		return name.equals("则");
	}
	
	public boolean isElse(){
		return name.equals("否则");
	}
	
	public String toExpression(boolean ifAddDsName) {
		throw new RuntimeException();
	}
}
