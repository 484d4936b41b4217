/*
 * Describes one function parsed from a tip: its name, an option written after '@', its argument
 * fields and nested sub-functions with a link back to the enclosing function, plus class name,
 * class source and a compiled flag that are set by callers. The field and sub-function lists are
 * created on first add, so their getters return null until then.
 */
package com.quatafen.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数信息
 *
 */
public class FuncInfo{
	private String name;
	private String option;
	private FuncInfo superFunc;
	private List<FuncInfo> subFuncs;
	private List<String> fields;
	private String className;
	private String classStr;
	private boolean compiled;
	
	/**
	 * Constructor
	 * @param name 函数名
	 */
	public FuncInfo(String name){
		// Splits at the first '@', so "k@2" gives name k and option "2"; without '@' the option
		// stays null.
		if(name.indexOf("@")!=-1){
			int idx=name.indexOf("@");
			option=name.substring(idx+1);
			name=name.substring(0, idx);
		}
		this.name=name;
	}
	
	/**
	 * 获得函数名
	 * @return String
	 */
	public String getName(){
		return name;
	}
	/**
	 * 设置函数名
	 * @param name String
	 */
	public void setName(String name){
		this.name=name;
	}
	
	public List<FuncInfo> getSubFuncs(){
		return subFuncs;
	}
	public FuncInfo getSuperFunc(){
		return superFunc;
	}
	public void setSuperFunc(FuncInfo funcInfo){
		this.superFunc=funcInfo;
	}
	public void addSubFunc(FuncInfo funcInfo){
		if(subFuncs==null){
			subFuncs=new ArrayList<>();
		}
		subFuncs.add(funcInfo);
	}
	public List<String> getFields(){
		return fields;
	}
	public void addFields(String field){
		if(fields==null){
			fields=new ArrayList<>();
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
	public String getClassStr(){
		return classStr;
	}
	public void setClassStr(String classStr){
		this.classStr=classStr;
	}
}
