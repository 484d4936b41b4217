package com.quatafen.ide.spl.dql;

/**
 * Class for save structure of table.
 *
 */
public class DataStruct {

	/**
	 * Table name
	 */
	public String tableName;
	/**
	 * Column name
	 */
	public String colName;
	/**
	 * Type and size metadata for the column; the code does not define the numeric meaning here.
	 */
	public int dataType;
	public int decimalDigits;
	public int columnSize;
	public int numPrecRadix;
}
