/*
 * Holds the DataType of one piece of generated code; a null type becomes a new DataType whose name
 * is UnknownType. relatedVar links the piece to another item, and adjustType fills in a
 * still-unknown type name from a given type.
 */
package com.quatafen.compile;

/**
 * 用于生成代码，处理某一个基本对象或表达式的接口
 *
 */
public class CodeItem {

	protected DataType type;

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public CodeItem(DataType type) {
		if (type == null)
			type = new DataType();
		this.type = type;
	}
	protected CodeItem relatedVar;
	public CodeItem getRelatedVar(){
		return relatedVar;
	}
	public void setRelatedVar(CodeItem item){
		this.relatedVar=item;
	}

	//类型未知时，采用给定类型的类型名
	public void adjustType(DataType thisType){
		// The name is changed in place, so every item sharing this DataType instance sees the new
		// name.
		if(type!=null && type.isType("UnknownType")){
			type.setTypeName(thisType.getTypeName());
		}
	}
}
