/*
 * Describes a named function and its nesting: a parent link, child functions, field names, a
 * generated class name and class text, and a compiled flag. The child and field lists are created
 * on first add, so their getters return null until then.
 */
package com.quatafen.compile;

import java.util.ArrayList;
import java.util.List;

public class FunctionInfo {
	private String name;
	private String option;
	private FunctionInfo superFunc;
	private List<FunctionInfo> subFuncs;
	private List<String> fields;
	private String className;
	private String classStr;
	private boolean compiled;
	
	/**
	 * Splits at the first @: sum@x gives name sum and option x, and a@b@c gives name a and option
	 * b@c. Without an @ the option stays null, and a null name throws.
	 */
	public FunctionInfo(String name) {
		if(name.indexOf("@")!=-1) {
			int idx = name.indexOf("@");
			option = name.substring(idx+1);
			name = name.substring(0,idx);
		}
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<FunctionInfo> getSubFuncs() {
		return subFuncs;
	}
	public FunctionInfo getSuperFunc() {
		return superFunc;
	}
	public void setSuperFunc(FunctionInfo superFunc) {
		this.superFunc = superFunc;
	}
	
	/**
	 * Does not set the child's superFunc; that link has to be set separately through setSuperFunc.
	 */
	public void addSubFunc(FunctionInfo info) {
		if(subFuncs ==null) {
			subFuncs = new ArrayList<FunctionInfo>();
		}
		subFuncs.add(info);
	}
	
	public List<String> getFields() {
		return fields;
	}
	
	public void addFields(String field) {
		if(fields ==null) {
			fields = new ArrayList<String>();
		}
		fields.add(field);
	}
	public String getOption() {
		return option;
	}
	public void setOption(String option) {
		this.option = option;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public boolean isCompiled() {
		return compiled;
	}
	public void setCompiled(boolean compiled) {
		this.compiled = compiled;
	}

	public String getClassStr() {
		return classStr;
	}

	public void setClassStr(String classStr) {
		this.classStr = classStr;
	}
	
}
