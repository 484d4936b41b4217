/*
 * Stands for the sequence element at the current position; its type and text are read from the
 * maker on each call instead of the stored type, so getType returns a new array-flagged DataType
 * of the maker's sequence type. adjustType sets that sequence type on the maker itself when it is
 * unknown.
 */
package com.quatafen.compile;

/**
 * 序列在当前序号位置的元素
 *
 */
public class CurrentVarItem extends CodeItem {
	
	private RunMethodMaker maker;

	/**
	 * Constructor
	 * @param type 类型
	 * @param maker 方法构造器
	 */
	public CurrentVarItem( DataType type, RunMethodMaker maker ) {
		super( type );
		this.maker = maker;
	}
	
	public DataType getType() {
		return new DataType(maker.getSeqType(), true);
	}
	
	public String toString() {
		return maker.getCurrentVar();
	}

	@Override
	public void adjustType(DataType thisType) {
		String type=maker.getSeqType();
		if(type!=null && type.equals(DataType.UnknownType)){
			maker.setSeqType(thisType.getTypeName());
		}
	}
}
