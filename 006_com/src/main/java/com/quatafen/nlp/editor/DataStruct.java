/*
 * Plain holder describing one table column's type, size and precision.
 */
package com.quatafen.nlp.editor;

public class DataStruct {
	public String tableName;
	public String colName;
	public int dataType;
	public int decimalDigits;
	public int columnSize;
	public int numPrecRadix;
}
