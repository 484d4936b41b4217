// Stand-in for the missing calculation engine: a grid of cells addressed by row and column
// (1-based).
package com.quatafen.cellset;

import com.quatafen.dm.Context;

public interface ICellSet {
	int getRowCount();

	int getColCount();

	INormalCell getCell(int row, int col);

	/** The cell being calculated, null if none. */
	INormalCell getCurrent();

	Context getContext();
}
