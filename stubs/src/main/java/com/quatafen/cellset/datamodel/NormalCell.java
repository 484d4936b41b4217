// Stand-in for the missing calculation engine: a cell holding its text and value.
package com.quatafen.cellset.datamodel;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;

public class NormalCell implements INormalCell {
	protected CellSet cs;
	protected int row;
	protected int col;
	protected String expStr;
	protected Object value;
	protected String tip;

	public NormalCell() {
	}

	public NormalCell(CellSet cs, int row, int col) {
		this.cs = cs;
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public String getCellId() {
		return CellSet.getCellId(row, col);
	}

	public ICellSet getCellSet() {
		return cs;
	}

	public void setCellSet(CellSet cs) {
		this.cs = cs;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getExpString() {
		return expStr;
	}

	public void setExpString(String exp) {
		this.expStr = exp;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String toString() {
		return getCellId();
	}
}
