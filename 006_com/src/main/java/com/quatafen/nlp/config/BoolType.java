/*
 * Boolean value type reporting kind code 4, with helpers giving the literals true and false.
 */
package com.quatafen.nlp.config;

/**
 * 布尔类型
 *
 */
public class BoolType extends IType {
	public int getKind() {
		return 4;
	}
	
	public static String trueValue() {
		return "true";
	}

	public static String falseValue() {
		return "false";
	}

	public boolean isNormalType(){
		return true;
	}
}
