// Stand-in for the missing calculation engine: a cell of a cell set.
package com.quatafen.cellset;

public interface INormalCell {
	int getRow();

	int getCol();

	/** The cell name, A1 for row 1 column 1. */
	String getCellId();

	ICellSet getCellSet();

	Object getValue();

	void setValue(Object value);

	String getExpString();

	void setExpString(String exp);
}
