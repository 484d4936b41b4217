/*
 * Typed int, its source text is whatever the maker reports as the current position when toString
 * runs, so it follows the maker's later state.
 */
package com.quatafen.compile;

/**
 * 当前序号的语句\变量
 *
 */
public class CurrentSeqItem extends CodeItem {
	
	private RunMethodMaker maker;

	/**
	 * Constructor
	 * @param maker 方法构造器
	 */
	public CurrentSeqItem( RunMethodMaker maker ) {
		super( new DataType( "int" ) );
		this.maker = maker;
	}
	
	public String toString() {
		return maker.getCurrentSeq();
	}
}
