/*
 * Keeps a report grid in a Matrix where row 0 holds column descriptors, column 0 holds row
 * descriptors, and ordinary cells sit at 1-based [row, col], so each count is the matrix size
 * minus one. Row and column inserts and removals follow a fixed sequence: merge spans are
 * adjusted, the matrix is reshaped, new descriptors and cells come from the subclass factories,
 * the shifted entries are renumbered, and then the subclass relativeRegulate hook runs. Each
 * removal returns an undo handler holding the removed slices, the cells relativeRegulate listed,
 * and the merge areas whose bottom or right part was cut away. Border getters settle each edge
 * shared by two neighbouring cells. The report-wide settings are copied by deepClone and written
 * in a fixed field order by two paired formats, writeExternal/readExternal and
 * serialize/fillRecord, whose halves must stay in step.
 */
package com.brirotec.cellset;

import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.IRecord;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditRefList;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.print.PageConfig;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A cellset without structure information. the main function of this parent
 * class:1. Defines basic structure of a simple report, 2.Implements basic cell
 * operations such as inserting and deleting rows/cols and getting border
 * styles. 3. Shares some common attributes like dispRatio, tip 4. Implements
 * some common functions like serializing, fillRecord and deep cloning.
 *
 */
public abstract class BaseReport implements ICellSet {
	private static final long serialVersionUID = 67174403L;
	/**
	 * Written as the first byte by writeExternal; readExternal reads it and discards it.
	 */
	private static final byte version = 1;

	/**
	 * Prefix marking an invalid cell reference.
	 */
	public static final String ErrorRefPrefix = "#REF!";

	/**
	 * Codes for the size unit kept in the unit field and understood by unitTransfer,
	 * unUnitTransfer and getUnitRate; a code other than these is treated as inches by getUnitRate.
	 */
	public static final byte UNIT_PIXEL = (byte) 0;
	public static final byte UNIT_MM = (byte) 1;
	public static final byte UNIT_INCH = (byte) 2;
	/**
	 * Holds (rowCount + 1) x (colCount + 1) slots, with index 0 of each axis reserved for the
	 * descriptors.
	 */
	protected Matrix cellMatrix;

	/**
	 * Undo for removeRow: puts a contiguous block of whole matrix rows back where it was. Each
	 * srcRows entry is a full matrix row, so index 0 is the IRowCell and the rest are that row's
	 * cells.
	 */
	private class RemoveRowUndoHandler implements UndoHandler {
		private Object[][] srcRows;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveRowUndoHandler(Object[][] srcRows) {
			this.srcRows = srcRows;
		}

		/**
		 * An empty list leaves the field null, and undo then skips the matching restore step; the
		 * same applies to setMergeAreaList.
		 */
		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// The first saved row descriptor still carries its number from before removal, because
			// adjustRow only renumbered the rows that stayed in the matrix.
			int row = ((IRowCell) srcRows[0][0]).getRow();
			int count = srcRows.length;
			int oldRowCount = getRowCount();
			int oldColCount = getColCount();

			// 文件的相对位置调整
			List errorCells = new ArrayList();
			// A positive row count tells the subclass that rows are coming back. It runs while the
			// grid still has its post-removal size, matching the old counts read just above.
			relativeRegulate(row, count, -1, 0, oldRowCount, oldColCount, errorCells);

			// Each saved cell is copied with set onto the cell now at its recorded row and column,
			// before the removed rows are put back.
			if (errorRefCells != null) {
				int size = errorRefCells.length;
				for (int i = 0; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getNormalCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// 插入行
			cellMatrix.insertRows(row, count);
			// After insertRows opens a gap, the original row arrays fill it, so the same cell and
			// descriptor objects return rather than new ones.
			Object[][] srcRows = this.srcRows;
			for (int i = 0, r = row; i < count; i++, r++) {
				cellMatrix.setRow(r, srcRows[i]);
			}

			// Only rows below the restored block need new numbers; the restored rows already carry
			// theirs.
			adjustRow(row + count);
			adjustRowMergeArea(row, count, null);

			// adjustRowMergeArea has just enlarged the areas crossing the gap. Areas recorded
			// during removal had their whole bottom cut off, so their exact original spans are set
			// back here.
			if (mergeAreaList != null) {
				int size = mergeAreaList.length;
				for (int i = 0; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getNormalCell(area.getStartRow(), area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * Undo for removeCol. Each srcCols entry is one column as an array indexed by row: [0] is the
	 * IColCell and [1..rowCount] are its cells.
	 */
	private class RemoveColUndoHandler implements UndoHandler {
		private Object[][] srcCols;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveColUndoHandler(Object[][] srcCols) {
			this.srcCols = srcCols;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		public void undo() {
			// Same order as the row undo: relativeRegulate with a positive column count first,
			// then the saved cells, then the reinsertion.
			int col = ((IColCell) srcCols[0][0]).getCol();
			int count = srcCols.length;
			int oldRowCount = getRowCount();
			int oldColCount = getColCount();

			// 文件的相对位置重算
			List errorCells = new ArrayList();
			relativeRegulate(-1, 0, col, count, oldRowCount, oldColCount, errorCells);

			if (errorRefCells != null) {
				int size = errorRefCells.length;
				for (int i = 0; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getNormalCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// 插入列
			cellMatrix.insertCols(col, count);
			// Columns are not stored as one array in the Matrix, so they are written back slot by
			// slot. setCell also resets each cell's row and column numbers.
			Object[][] srcCols = this.srcCols;
			for (int i = 0, c = col; i < count; i++, c++) {
				Object[] colCells = srcCols[i];
				// Column removal leaves the row count unchanged, so oldRowCount equals the length
				// each saved column array had minus one.
				setColCell(c, (IColCell) colCells[0]);
				for (int r = 1; r <= oldRowCount; r++)
					setCell(r, c, (INormalCell) colCells[r]);
			}

			// Renumbers the columns to the right of the restored block, then enlarges the merge
			// areas that cross it before the exact recorded spans are restored.
			adjustCol(col + count);
			adjustColMergeArea(col, count, null);
			if (mergeAreaList != null) {
				int size = mergeAreaList.length;
				for (int i = 0; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getNormalCell(area.getStartRow(), area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * Undo for removeRows, where the removed rows need not be adjacent. rowSeqs holds their
	 * original numbers in the ascending order that removeRows relies on.
	 */
	private class RemoveRowsUndoHandler implements UndoHandler {
		private Object[][] rows;
		private int[] rowSeqs;
		private BaseCell[] errorRefCells;
		private MergeArea[] mergeAreaList;

		public RemoveRowsUndoHandler(Object[][] srcRows, int[] deleteSeqs) {
			this.rows = srcRows;
			rowSeqs = deleteSeqs;
		}

		public void setErrorRefCells(List list) {
			if (list.size() > 0) {
				errorRefCells = new BaseCell[list.size()];
				list.toArray(errorRefCells);
			}
		}

		public void setMergeAreaList(List list) {
			if (list.size() > 0) {
				mergeAreaList = new MergeArea[list.size()];
				list.toArray(mergeAreaList);
			}
		}

		// 需要把被删除的若干行插入到原来的序号位置上
		public void undo() {
			Object[][] rows = this.rows;
			int[] rowSeqs = this.rowSeqs;

			// insertSeqs[i] is the position in the shrunken grid before which removed row i
			// belongs. For example, removing rows 3, 4 and 7 gives 3, 3 and 5: old row 8 sits at 5
			// after the removal, and row 7 goes back in front of it.
			int deleteCount = rowSeqs.length;
			int[] insertSeqs = new int[deleteCount];
			for (int i = 0; i < deleteCount; ++i)
				insertSeqs[i] = rowSeqs[i] - i;
			int oldRowCount = getRowCount();

			// 重新做文件的相对引用
			List errorCells = new ArrayList();
			// The shrunken-grid positions go to the multi-row relativeRegulate with isInsert true;
			// removeRows passed the original numbers with false.
			relativeRegulate(insertSeqs, true, oldRowCount, errorCells);

			if (errorRefCells != null) {
				int size = errorRefCells.length;
				for (int i = 0; i < size; i++) {
					BaseCell cell = errorRefCells[i];
					BaseCell old = getNormalCell(cell.getRow(), cell.getCol());
					old.set(cell);
				}
			}

			// 把它们插入到原来位置
			cellMatrix.insertRows(insertSeqs);
			// Once the matrix has grown by deleteCount rows, each saved row is set at its original
			// number.
			for (int i = 0; i < deleteCount; ++i) {
				int j = rowSeqs[i];
				cellMatrix.setRow(j, rows[i]);
			}

			// 行排列
			adjustRow(insertSeqs[0]);

			// 从后往前调整合并区域
			for (int i = insertSeqs.length - 1; i >= 0; i--) {
				// Each call enlarges by one every merge area whose span crosses that position,
				// working from the last position up to the first.
				adjustRowMergeArea(insertSeqs[i], 1, null);
			}

			// Areas whose bottom was cut off entirely are set back to their recorded spans,
			// replacing what the loop above produced.
			if (mergeAreaList != null) {
				int size = mergeAreaList.length;
				for (int i = 0; i < size; i++) {
					MergeArea area = mergeAreaList[i];
					BaseCell cell = getNormalCell(area.getStartRow(), area.getStartCol());
					cell.setRowMergedCount(area.getRowMergedCount());
					cell.setColMergedCount(area.getColMergedCount());
				}
			}
		}
	}

	/**
	 * Current size unit; setUnit rescales the stored sizes whenever it changes.
	 */
	private byte unit = UNIT_PIXEL;
	/**
	 * Display ratio; setDispRatio replaces any value of zero or less with 100.
	 */
	private int dispRatio = 100;
	private String notes = null;

	private String tip;

	private String cssFileName;
	private String cssEncoding;

	/**
	 * Page configuration. deepClone copies it through a byte round trip, and serialize stores its
	 * class name with it.
	 */
	protected PageConfig ps;

	private ParamList paramList;

	private BackGraphConfig backGraphConfig;

	private EditRefList editRefList;

	private ExportConfig exportConfig;

	/**
	 * Builds a 10 x 10 grid.
	 */
	public BaseReport() {
		this(10, 10);
	}

	/**
	 * Row and column counts below 1 are raised to 1. For example, (3, 2) allocates a 4 x 3 matrix,
	 * and getRowCount then returns 3.
	 */
	public BaseReport(int row, int col) {
		if (row < 1) {
			row = 1;
		}
		if (col < 1) {
			col = 1;
		}

		// 行列均从1开始，但内存仍按从零开始分配
		cellMatrix = new Matrix(row + 1, col + 1);
		// The subclass factories run here, during construction, before any field initializers of
		// the subclass have run. Each descriptor and cell is created already holding its own row
		// and column.
		insertRowCell(1, row);
		insertColCell(1, col);
		insertCell(1, row, 1, col);
	}

	/**
	 * 前端的标准尺寸单位是像素，封装时单位是点。 把前端尺寸转成封装尺寸，加像素作为底层默认单位。
	 */
	public static float unitTransfer(float f, byte unit) {
		// Converts a value in the given unit to points. Inches are multiplied by 72 and
		// millimetres by 72 / 25.4, so 25.4 mm becomes 72; pixels pass through unchanged.
		if (unit == UNIT_INCH) { // 英寸
			f = f * 72;
		} else if (unit == UNIT_MM) { // 毫米
			f = f * 72 / 25.4f;
		} // 像素
		return f;
	}

	/**
	 * 前端的标准尺寸单位是像素，封装时单位是点。 把封装尺寸转成前端尺寸，前端按反单位分别显示为像素、毫米、英寸
	 */
	public static float unUnitTransfer(float f, byte unit) {
		// The reverse of unitTransfer: 72 points gives 1 inch or 25.4 mm, and pixels pass through
		// unchanged.
		if (unit == UNIT_INCH) { // 英寸
			f = f / 72;
		} else if (unit == UNIT_MM) { // 毫米
			f = f * 25.4f / 72;
		} // 像素
		return f;
	}

	// 行列转换
	public List transpose() {
		throw new RuntimeException();
	}

	public INormalCell getCurrent() {
		throw new RuntimeException();
	}

	public Pager getPager() {
		throw new RuntimeException();
	}

	/**
	 * 返回指定列的级层
	 */
	public int getColLevel(int c) {
		return getColCell(c).getLevel();
	}

	/**
	 * 返回指定行的级层
	 */
	public int getRowLevel(int r) {
		return getRowCell(r).getLevel();
	}

	public byte getUnit() {
		return unit;
	}

	public void setUnit(byte unit) {
		// Setting the current unit does nothing. Otherwise every column width, row height and cell
		// indent is scaled by rate1 / rate0, the ratio of units per inch. For example, going from
		// pixels to millimetres turns a width of 72 into 72 × 25.4 / 72 = 25.4.
		if (this.unit == unit) {
			return;
		}

		// 改变单位时，列宽、行高、缩进都要协同改变
		// 根据转换率，作出相应调整

		float rate0 = getUnitRate(this.unit);
		// The new unit is stored before the loops, but the conversion only uses the two rates
		// taken here.
		float rate1 = getUnitRate(unit);
		this.unit = unit;

		int size = getColCount();
		for (int i = 1; i <= size; i++) {
			IColCell colCell = getColCell(i);
			if (colCell != null) {
				float colWidth = colCell.getWidth();
				colWidth = colWidth * rate1 / rate0;
				colCell.setWidth(colWidth);
			}
		}

		size = getRowCount();
		for (int i = 1; i <= size; i++) {
			IRowCell rowCell = getRowCell(i);
			if (rowCell != null) {
				float rowHeight = rowCell.getHeight();
				rowHeight = rowHeight * rate1 / rate0;
				rowCell.setHeight(rowHeight);
			}
		}

		// Every cell slot is visited column by column; empty slots are skipped.
		for (int col = 1, colCount = getColCount(); col <= colCount; col++) {
			for (int row = 1, rowCount = getRowCount(); row <= rowCount; row++) {
				BaseCell cell = getNormalCell(row, col);
				if (cell != null) {
					float indent = cell.getIndent();
					indent = indent * rate1 / rate0;
					cell.setIndent(indent);
				}
			}
		}
	}

	private float getUnitRate(byte unit) {
		// Returns how many of the unit make one inch: 25.4 for millimetres, 72 for pixels, and 1
		// for inches or any other code.
		if (unit == UNIT_MM) { // 毫米
			return 25.4f;
		} else if (unit == UNIT_PIXEL) { // 像素
			return 72.0f;
		} else { // 英寸
			return 1.0f;
		}
	}

	public int getDispRatio() {
		return dispRatio;
	}

	public void setDispRatio(int ratio) {
		// 100 is the fallback for a ratio of zero or below.
		if (ratio <= 0) {
			dispRatio = 100;
		} else {
			dispRatio = ratio;
		}
	}

	/**
	 * 取说明
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * 设置说明
	 */
	public void setNotes(String notes) {
		this.notes = notes;
	}

	/**
	 * 取提示
	 */
	public String getTip() {
		return tip;
	}

	/**
	 * 设置提示
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getCSSFileName() {
		return cssFileName;
	}

	public void setCSSFileName(String name) {
		cssFileName = name;
	}

	public String getCSSFileEncoding() {
		return cssEncoding;
	}

	public void setCSSFileEncoding(String enc) {
		cssEncoding = enc;
	}

	/**
	 * 获取参数列表
	 */
	public ParamList getParamList() {
		return paramList;
	}

	/**
	 * 设置参数列表
	 */
	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	public BackGraphConfig getBackGraphConfig() {
		return backGraphConfig;
	}

	public void setBackGraphConfig(BackGraphConfig bgc) {
		backGraphConfig = bgc;
	}

	public EditRefList getEditRefList() {
		return editRefList;
	}

	public void setEditRefList(EditRefList refList) {
		editRefList = refList;
	}

	public ExportConfig getExportConfig() {
		return exportConfig;
	}

	public void setExportConfig(ExportConfig config) {
		this.exportConfig = config;
	}

	/**
	 * 派生类实例化自己的cellset类
	 */
	protected abstract BaseReport newReport();

	/**
	 * 派生类实例化自己的cell类
	 */
	protected abstract BaseCell newCell(int row, int col);

	/**
	 * 派生类实例化自己的rowCell类
	 */
	protected abstract IRowCell newRowCell(int row);

	/**
	 * 派生类实例化自己的colCell类
	 */
	protected abstract IColCell newColCell(int col);

	/**
	 * 行列插入、删除时调整文件相对关系
	 */
	protected abstract void relativeRegulate(int row, int rowCount, int col, int colCount, int oldRowCount, int oldColCount,
			List errorCells);

	/**
	 * 多行插入、删除时调整文件相对关系
	 */
	protected abstract void relativeRegulate(int[] rowSeqs, boolean isInsert, int oldRowCount, List errorCells);

	/**
	 * 取指定单元格 考虑到cell本身结构的因素，行和列是从1开始的，且从cell的第一实际元素数组为[1,1]
	 */
	public INormalCell getCell(int row, int col) {
		return (INormalCell) cellMatrix.get(row, col);
	}

	public INormalCell getCell(String id) {
		// Returns null when the id does not parse or names a position outside 1..rowCount and
		// 1..colCount.
		CellLocation cl = CellLocation.parse(id);
		if (cl != null) {
			int row = cl.getRow();
			int col = cl.getCol();
			if (row > 0 && row <= getRowCount() && col > 0 && col <= getColCount()) {
				return getCell(row, col);
			}
		}

		return null;
	}

	public void setCell(int r, int c, INormalCell cell) {
		// The cell's own row and column are overwritten to match its slot; a null cell throws
		// NullPointerException at this call.
		cell.setRow(r);
		cell.setCol(c);
		cellMatrix.set(r, c, cell);
	}

	// 不检查边界
	private BaseCell getNormalCell(int row, int col) {
		// Unlike getCell, the result is cast to BaseCell, which the border and merge code need.
		return (BaseCell) cellMatrix.get(row, col);
	}

	public IRowCell getRowCell(int r) {
		return (IRowCell) cellMatrix.get(r, 0);
	}

	public void setRowCell(int r, IRowCell rc) {
		cellMatrix.set(r, 0, rc);
	}

	public IColCell getColCell(int c) {
		return (IColCell) cellMatrix.get(0, c);
	}

	public void setColCell(int c, IColCell cc) {
		cellMatrix.set(0, c, cc);
	}

	/**
	 * 返回行数
	 */
	public int getRowCount() {
		// The minus one leaves out the descriptor row at index 0; getColCount does the same for
		// columns.
		return cellMatrix.getRowSize() - 1;
	}

	/**
	 * 返回列数
	 */
	public int getColCount() {
		return cellMatrix.getColSize() - 1;
	}

	// 从指定位置边框拉到结束位置
	public void setLeftBorder(int row, int col, byte style, int color, float width) {
		// Applies the border down the left edge of whatever cell starts at (row, col), through its
		// getEndRow, so a merged area gets a continuous edge. If no cell is there, nothing
		// changes.
		BaseCell cell = getNormalCell(row, col);
		if (cell == null) {
			return;
		}

		int endRow = cell.getEndRow();
		for (int r = row; r <= endRow; r++) {
			cell = getNormalCell(r, col);
			if (cell != null) {
				cell.setLBStyle(style);
				cell.setLBColor(color);
				cell.setLBWidth(width);
			}
		}
	}

	public void setTopBorder(int row, int col, byte style, int color, float width) {
		BaseCell cell = getNormalCell(row, col);
		if (cell == null) {
			return;
		}

		int endCol = cell.getEndCol();
		for (int c = col; c <= endCol; c++) {
			cell = getNormalCell(row, c);
			if (cell != null) {
				cell.setTBStyle(style);
				cell.setTBColor(color);
				cell.setTBWidth(width);
			}
		}
	}

	public void setRightBorder(int row, int col, byte style, int color, float width) {
		BaseCell cell = getNormalCell(row, col);
		if (cell == null) {
			return;
		}

		// A right border belongs on the merged area's last column, so col is moved to getEndCol
		// before the rows are walked. setBottomBorder moves row to getEndRow in the same way.
		col = cell.getEndCol();
		int endRow = cell.getEndRow();
		for (int r = row; r <= endRow; r++) {
			cell = getNormalCell(r, col);
			if (cell != null) {
				cell.setRBStyle(style);
				cell.setRBColor(color);
				cell.setRBWidth(width);
			}
		}
	}

	public void setBottomBorder(int row, int col, byte style, int color, float width) {
		BaseCell cell = getNormalCell(row, col);
		if (cell == null) {
			return;
		}

		row = cell.getEndRow();
		int endCol = cell.getEndCol();
		for (int c = col; c <= endCol; c++) {
			cell = getNormalCell(row, c);
			if (cell != null) {
				cell.setBBStyle(style);
				cell.setBBColor(color);
				cell.setBBWidth(width);
			}
		}
	}

	/**
	 * 取左边单元格边框样式
	 */
	public byte getLBStyle(int r, int c) {
		// A left edge is shared with the left neighbour's right edge. If this cell has style 0,
		// the neighbour's style is used. Otherwise this cell wins when the neighbour has none or
		// is no wider. For example, own width 1 against a neighbour width of 2 gives the
		// neighbour's. With neither cell present the result is style 0, black, width 1.
		BaseCell cell = getNormalCell(r, c);
		BaseCell leftCell = c > 1 ? getNormalCell(r, c - 1) : null;
		if (cell == null) {
			return leftCell == null ? (byte) 0 : leftCell.getRBStyle();
		} else if (leftCell == null) {
			return cell.getLBStyle();
		} else {
			if (cell.getLBStyle() == 0) {
				return leftCell.getRBStyle();
			} else if (leftCell.getRBStyle() == 0 || leftCell.getRBWidth() <= cell.getLBWidth()) {
				return cell.getLBStyle();
			} else {
				return leftCell.getRBStyle();
			}
		}
	}

	/**
	 * 取左边单元格边框颜色
	 */
	public int getLBColor(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		// Uses the same decision as getLBStyle, so style, color and width of one edge always come
		// from the same cell.
		BaseCell leftCell = c > 1 ? getNormalCell(r, c - 1) : null;
		if (cell == null) {
			return leftCell == null ? BaseCell.COLOR_BLACK : leftCell.getRBColor();
		} else if (leftCell == null) {
			return cell.getLBColor();
		} else {
			if (cell.getLBStyle() == 0) {
				return leftCell.getRBColor();
			} else if (leftCell.getRBStyle() == 0 || leftCell.getRBWidth() <= cell.getLBWidth()) {
				return cell.getLBColor();
			} else {
				return leftCell.getRBColor();
			}
		}
	}

	/**
	 * 取左边单元格边框宽度
	 */
	public float getLBWidth(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell leftCell = c > 1 ? getNormalCell(r, c - 1) : null;
		if (cell == null) {
			return leftCell == null ? 1 : leftCell.getRBWidth();
		} else if (leftCell == null) {
			return cell.getLBWidth();
		} else {
			if (cell.getLBStyle() == 0) {
				return leftCell.getRBWidth();
			} else if (leftCell.getRBStyle() == 0 || leftCell.getRBWidth() <= cell.getLBWidth()) {
				return cell.getLBWidth();
			} else {
				return leftCell.getRBWidth();
			}
		}
	}

	/**
	 * 取上边单元格边框样式
	 */
	public byte getTBStyle(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		// Same rule as the left edge, with the cell above's bottom border in place of the left
		// neighbour's right border.
		BaseCell topCell = r > 1 ? getNormalCell(r - 1, c) : null;
		if (cell == null) {
			return topCell == null ? (byte) 0 : topCell.getBBStyle();
		} else if (topCell == null) {
			return cell.getTBStyle();
		} else {
			if (cell.getTBStyle() == 0) {
				return topCell.getBBStyle();
			} else if (topCell.getBBStyle() == 0 || topCell.getBBWidth() <= cell.getTBWidth()) {
				return cell.getTBStyle();
			} else {
				return topCell.getBBStyle();
			}
		}
	}

	/**
	 * 取上边单元格边框颜色
	 */
	public int getTBColor(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell topCell = r > 1 ? getNormalCell(r - 1, c) : null;
		if (cell == null) {
			return topCell == null ? BaseCell.COLOR_BLACK : topCell.getBBColor();
		} else if (topCell == null) {
			return cell.getTBColor();
		} else {
			if (cell.getTBStyle() == 0) {
				return topCell.getBBColor();
			} else if (topCell.getBBStyle() == 0 || topCell.getBBWidth() <= cell.getTBWidth()) {
				return cell.getTBColor();
			} else {
				return topCell.getBBColor();
			}
		}
	}

	/**
	 * 取上边单元格边框宽度
	 */
	public float getTBWidth(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell topCell = r > 1 ? getNormalCell(r - 1, c) : null;
		if (cell == null) {
			return topCell == null ? 1 : topCell.getBBWidth();
		} else if (topCell == null) {
			return cell.getTBWidth();
		} else {
			if (cell.getTBStyle() == 0) {
				return topCell.getBBWidth();
			} else if (topCell.getBBStyle() == 0 || topCell.getBBWidth() <= cell.getTBWidth()) {
				return cell.getTBWidth();
			} else {
				return topCell.getBBWidth();
			}
		}
	}

	/**
	 * 取右边单元格边框样式
	 */
	public byte getRBStyle(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		// Here a strict < is used where getLBStyle uses <=. When both sides have a style, the
		// shared edge therefore resolves to the same cell from either side; on equal widths the
		// right-hand cell's left border wins.
		BaseCell rightCell = c < getColCount() ? getNormalCell(r, c + 1) : null;
		if (cell == null) {
			return rightCell == null ? (byte) 0 : rightCell.getLBStyle();
		} else if (rightCell == null) {
			return cell.getRBStyle();
		} else {
			if (cell.getRBStyle() == 0) {
				return rightCell.getLBStyle();
			} else if (rightCell.getLBStyle() == 0 || rightCell.getLBWidth() < cell.getRBWidth()) {
				return cell.getRBStyle();
			} else {
				return rightCell.getLBStyle();
			}
		}
	}

	/**
	 * 取右边单元格边框颜色
	 */
	public int getRBColor(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell rightCell = c < getColCount() ? getNormalCell(r, c + 1) : null;
		if (cell == null) {
			return rightCell == null ? BaseCell.COLOR_BLACK : rightCell.getLBColor();
		} else if (rightCell == null) {
			return cell.getRBColor();
		} else {
			if (cell.getRBStyle() == 0) {
				return rightCell.getLBColor();
			} else if (rightCell.getLBStyle() == 0 || rightCell.getLBWidth() < cell.getRBWidth()) {
				return cell.getRBColor();
			} else {
				return rightCell.getLBColor();
			}
		}
	}

	/**
	 * 取右边单元格边框宽度
	 */
	public float getRBWidth(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell rightCell = c < getColCount() ? getNormalCell(r, c + 1) : null;
		if (cell == null) {
			return rightCell == null ? 1 : rightCell.getLBWidth();
		} else if (rightCell == null) {
			return cell.getRBWidth();
		} else {
			if (cell.getRBStyle() == 0) {
				return rightCell.getLBWidth();
			} else if (rightCell.getLBStyle() == 0 || rightCell.getLBWidth() < cell.getRBWidth()) {
				return cell.getRBWidth();
			} else {
				return rightCell.getLBWidth();
			}
		}
	}

	/**
	 * 取下边单元格边框样式
	 */
	public byte getBBStyle(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		// The neighbour exists only while r is below getRowCount; the tie rule matches getRBStyle,
		// so equal widths give the lower cell's top border.
		BaseCell bottomCell = r < getRowCount() ? getNormalCell(r + 1, c) : null;
		if (cell == null) {
			return bottomCell == null ? (byte) 0 : bottomCell.getTBStyle();
		} else if (bottomCell == null) {
			return cell.getBBStyle();
		} else {
			if (cell.getBBStyle() == 0) {
				return bottomCell.getTBStyle();
			} else if (bottomCell.getTBStyle() == 0 || bottomCell.getTBWidth() < cell.getBBWidth()) {
				return cell.getBBStyle();
			} else {
				return bottomCell.getTBStyle();
			}
		}
	}

	/**
	 * 取下边单元格边框颜色
	 */
	public int getBBColor(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell bottomCell = r < getRowCount() ? getNormalCell(r + 1, c) : null;
		if (cell == null) {
			return bottomCell == null ? BaseCell.COLOR_BLACK : bottomCell.getTBColor();
		} else if (bottomCell == null) {
			return cell.getBBColor();
		} else {
			if (cell.getBBStyle() == 0) {
				return bottomCell.getTBColor();
			} else if (bottomCell.getTBStyle() == 0 || bottomCell.getTBWidth() < cell.getBBWidth()) {
				return cell.getBBColor();
			} else {
				return bottomCell.getTBColor();
			}
		}
	}

	/**
	 * 取下边单元格边框宽度
	 */
	public float getBBWidth(int r, int c) {
		BaseCell cell = getNormalCell(r, c);
		BaseCell bottomCell = r < getRowCount() ? getNormalCell(r + 1, c) : null;
		if (cell == null) {
			return bottomCell == null ? 1 : bottomCell.getTBWidth();
		} else if (bottomCell == null) {
			return cell.getBBWidth();
		} else {
			if (cell.getBBStyle() == 0) {
				return bottomCell.getTBWidth();
			} else if (bottomCell.getTBStyle() == 0 || bottomCell.getTBWidth() < cell.getBBWidth()) {
				return cell.getBBWidth();
			} else {
				return bottomCell.getTBWidth();
			}
		}
	}

	/**
	 * 加一行
	 */
	public void addRow() {
		addRow(1);
	}

	/**
	 * 加多行
	 *
	 * @param count
	 *            int 多行数
	 */
	public void addRow(int count) {
		if (count < 1)
			return;

		// 插入行，相当于在尾部增加count行
		int rowIndex = cellMatrix.getRowSize();
		// The old matrix row size equals old count + 1, the first new row number. With 10 rows and
		// count 2, rows 11 and 12 are created. No merge, border or reference adjustment is made
		// for appended rows.
		cellMatrix.addRows(count);
		insertRowCell(rowIndex, count);
		insertCell(rowIndex, count, 1, getColCount());
	}

	/**
	 * 加一列
	 */
	public void addCol() {
		addCol(1);
	}

	/**
	 * 加多列
	 *
	 * @param count
	 *            int 多列数
	 */
	public void addCol(int count) {
		if (count < 1)
			return;

		// 插入列，相当于在尾部增加count列
		int colIndex = cellMatrix.getColSize();
		// Same as addRow on the column axis: the new columns start at the old column size.
		cellMatrix.addCols(count);
		insertColCell(colIndex, count);
		insertCell(1, getRowCount(), colIndex, count);
	}

	/**
	 * 插入一行，后面的序号后移一行 从1开始计算
	 *
	 * @param r
	 *            指定行号
	 */
	public void insertRow(int r) {
		insertRow(r, 1);
	}

	/**
	 * 插入多行，后面的序号后移若干行 从1开始计算，如果行号越界，则本方法不产生任何效果 行号超过行的最大值一，相当于在尾部增加若干行
	 *
	 * @param r
	 *            指定行号
	 * @param count
	 *            插入行数
	 */
	public void insertRow(int r, int count) {
		// Positions 1..rowCount insert before that row, rowCount + 1 appends through addRow, and
		// anything larger is ignored.
		if (r < 1 || count < 1) {
			return;
		}

		int oldCount = getRowCount();
		if (r == oldCount + 1) {
			addRow(count);
			return;
		}
		if (r > oldCount) {
			return; // 容错
		}
		// The merge scan runs before the matrix changes and only looks at rows above r, which the
		// insert does not move.
		int colCount = getColCount();

		// 行合并区域加大
		adjustRowMergeArea(r, count, null);

		// 插入行
		cellMatrix.insertRows(r, count);
		// The new descriptors and cells are built with their final numbers, so renumbering starts
		// after the inserted block.
		insertRowCell(r, count);
		insertCell(r, count, 1, colCount);

		// 行号重排
		adjustRow(r + count);
		// Border continuation and the subclass reference pass come last, after every row already
		// has its final number; relativeRegulate receives the counts from before the insert.
		adjustInsertRowBorder(r, count);

		List errorCells = new ArrayList();
		relativeRegulate(r, count, -1, 0, oldCount, colCount, errorCells);
	}

	/**
	 * 插入一列，后面的序号后移一列 从1开始计算
	 *
	 * @param c
	 *            指定列号
	 */
	public void insertCol(int c) {
		insertCol(c, 1);
	}

	/**
	 * 插入多列，后面的序号后移若干列 从1开始计算，如果列号越界，则本方法不产生任何效果 列号超过列的最大值一，相当于在尾部增加若干列
	 *
	 * @param c
	 *            指定列号
	 * @param count
	 *            插入列数
	 */
	public void insertCol(int c, int count) {
		if (c < 1 || count < 1) {
			return;
		}

		// Same three cases as insertRow: 1..colCount inserts, colCount + 1 appends through addCol,
		// and larger values are ignored.
		int oldCount = getColCount();
		if (c == oldCount + 1) {
			addCol(count);
			return;
		}
		if (c > oldCount) {
			return; // 容错
		}
		int rowCount = getRowCount();

		// 列合并区域加大
		adjustColMergeArea(c, count, null);

		// 插入列
		cellMatrix.insertCols(c, count);
		insertColCell(c, count);
		insertCell(1, rowCount, c, count);

		// 列号重排
		adjustCol(c + count);
		adjustInsertColBorder(c, count);

		List errorCells = new ArrayList();
		// The row axis is marked unused with -1 and 0, mirroring the call in insertRow.
		relativeRegulate(-1, 0, c, count, rowCount, oldCount, errorCells);
	}

	/**
	 * 删除第row行，后面的序号前移一行 从1开始计算
	 *
	 * @param row
	 *            指定行号
	 */
	public UndoHandler removeRow(int row) {
		return removeRow(row, 1);
	}

	/**
	 * 从第row行删除count行，后面的序号前移count行 从1开始计算，如果行号越界，则本方法产生异常。
	 *
	 * @param row
	 *            指定行号
	 * @param count
	 *            删除行数
	 */
	public UndoHandler removeRow(int row, int count) {
		if (count < 1) {
			return null;
		}

		// The merge spans are shrunk while the rows still exist. Areas whose whole bottom part
		// falls in the removed range are collected here for the undo handler.
		List areaList = new ArrayList();
		adjustRowMergeArea(row, -count, areaList);

		// 备份要删除的行
		Object[][] srcRows = new Object[count][];
		// The whole matrix rows are kept, descriptor and cells together, so undo can put the same
		// objects back.
		int r = row;
		for (int i = 0; i < count; r++, i++) {
			srcRows[i] = cellMatrix.getRow(r);
		}

		int oldRowCount = getRowCount();
		int oldColCount = getColCount();

		// 删除行
		cellMatrix.deleteRows(row, count);

		// 修改行号
		adjustRow(row);

		List errorCells = new ArrayList();
		// A negative count tells the subclass that rows were removed. Cells it places in
		// errorCells are stored in the undo handler.
		relativeRegulate(row, -count, -1, 0, oldRowCount, oldColCount, errorCells);

		RemoveRowUndoHandler undoHandler = new RemoveRowUndoHandler(srcRows);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	/**
	 * 删除若干行，后面的序号前移若干行
	 *
	 * @param rows
	 *            int[] 行号数组
	 */
	public UndoHandler removeRows(int[] rows) {
		if (rows == null || rows.length == 0) {
			return null;
		}

		int count = rows.length;
		List areaList = new ArrayList();
		// 为了考虑合并区域上下相邻的情况，为了复用adjustRowMergeArea代码，对rows进行了特殊的循环
		for (int i = rows.length - 1; i >= 0; i--) {
			// rows must be ascending for this grouping, and for adjustRow(rows[0]) below to cover
			// every shifted row.
			int end = i;
			for (; i > 0 && rows[i] == rows[i - 1] + 1; i--)// 找到连续多行的起始
				;
			// Each run of consecutive rows is handled as one removal, passing minus its length:
			// for {2, 3, 4, 8} the calls are (8, -1) then (2, -3). Going bottom-up matters. An
			// area at row 1 spanning 10 rows shrinks to 9, then to 6; top-down, the shrunken span
			// would no longer reach row 8.
			adjustRowMergeArea(rows[i], i - end - 1, areaList);// 每一次循环处理i以下的，与i连续多行中的第一行
		}

		// 备份要删除的行
		Object[][] deleteRows = new Object[count][];
		for (int i = 0; i < count; i++) {
			// The rows are saved by their original numbers before deleteRows shifts anything.
			deleteRows[i] = cellMatrix.getRow(rows[i]);
		}
		int oldRowCount = getRowCount();

		// 删除行
		cellMatrix.deleteRows(rows);
		// 修改行号
		adjustRow(rows[0]);

		List errorCells = new ArrayList();
		relativeRegulate(rows, false, oldRowCount, errorCells);

		// The original numbers are kept so undo can rebuild the insert positions and put each row
		// back where it was.
		RemoveRowsUndoHandler undoHandler = new RemoveRowsUndoHandler(deleteRows, rows);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	/**
	 * 删除第col列，后面的序号前移一列 从1开始计算
	 *
	 * @param col
	 *            指定列号
	 */
	public UndoHandler removeCol(int col) {
		return removeCol(col, 1);
	}

	/**
	 * 从第col列删除count列，后面的序号前移count列 从1开始计算。如果列号越界，则本方法产生异常。
	 *
	 * @param col
	 *            指定列号
	 * @param count
	 *            删除列数
	 */
	public UndoHandler removeCol(int col, int count) {
		if (count < 1) {
			return null;
		}

		List areaList = new ArrayList();
		// The scan starts at the column left of col, so areas that begin inside the removed range
		// are not touched; they leave with their columns and come back with them on undo.
		adjustColMergeArea(col, -count, areaList);// 将要删除的列之间夹杂着的合并区域取出来，然后对它首列的合并数进行调整

		// 备份要删除的列
		int srcRowSize = cellMatrix.getRowSize();
		// Each saved column is an array over every matrix row: slot 0 holds the column descriptor
		// and the other slots hold the cells, in the shape RemoveColUndoHandler expects.
		Object[][] srcCols = new Object[count][];
		for (int i = 0, c = col; i < count; c++, i++) {
			Object[] cells = new Object[srcRowSize];
			srcCols[i] = cells;
			cells[0] = getColCell(c);
			for (int r = 1; r < srcRowSize; r++) {
				cells[r] = getCell(r, c);
			}
		}

		int oldRowCount = getRowCount();
		int oldColCount = getColCount();

		// 删除列
		cellMatrix.deleteCols(col, count);
		// 修改列号
		adjustCol(col);

		List errorCells = new ArrayList();
		// The column axis carries a negative count; the row axis is marked unused with -1 and 0.
		relativeRegulate(-1, 0, col, -count, oldRowCount, oldColCount, errorCells);

		RemoveColUndoHandler undoHandler = new RemoveColUndoHandler(srcCols);
		undoHandler.setMergeAreaList(areaList);
		undoHandler.setErrorRefCells(errorCells);
		return undoHandler;
	}

	/**
	 * 插入单元格
	 */
	private void insertCell(int startRow, int rowCount, int startCol, int colCount) {
		// The end bounds are exclusive, so (r, 2, c, 3) fills a 2 x 3 block of fresh factory
		// cells.
		int endRow = startRow + rowCount;
		int endCol = startCol + colCount;
		for (int r = startRow; r < endRow; r++) {
			for (int c = startCol; c < endCol; c++) {
				cellMatrix.set(r, c, newCell(r, c));
			}
		}
	}

	/**
	 * 插入行信息
	 */
	private void insertRowCell(int startRow, int rowCount) {
		int endRow = startRow + rowCount;
		for (int r = startRow; r < endRow; r++) {
			cellMatrix.set(r, 0, newRowCell(r));
		}
	}

	/**
	 * 插入列信息
	 */
	private void insertColCell(int startCol, int colCount) {
		int endCol = startCol + colCount;
		for (int c = startCol; c < endCol; c++) {
			cellMatrix.set(0, c, newColCell(c));
		}
	}

	/**
	 * 调整删除、插入讯息的行号
	 */
	protected void adjustRow(int startRow) {
		// Renumbers every row descriptor and cell from startRow to the end. Empty cell slots are
		// skipped, but each row in the range must have a descriptor.
		int rowCount = getRowCount();
		int colCount = getColCount();
		for (int r = startRow; r <= rowCount; r++) {
			IRowCell rowCell = getRowCell(r);
			rowCell.setRow(r);
			for (int c = 1; c <= colCount; c++) {
				INormalCell cell = getCell(r, c);
				if (cell != null)
					cell.setRow(r);
			}
		}
	}

	/**
	 * 调整删除、插入讯息的列号
	 */
	private void adjustCol(int startCol) {
		int rowCount = getRowCount();
		int colCount = getColCount();
		for (int c = startCol; c <= colCount; c++) {
			IColCell colCell = getColCell(c);
			colCell.setCol(c);
			for (int r = 1; r <= rowCount; r++) {
				INormalCell cell = getCell(r, c);
				if (cell != null)
					cell.setCol(c);
			}
		}
	}

	/**
	 * 调整插入行的边框属性，以行号为参数 插入位置上、下两行的左（右）边框如果相同，则插入行的左（右）边框与它们一致
	 * 如果上一行的下边框与下一行的上边框相同，则插入行的上、下边框与它们一致
	 *
	 * @param rowIndex
	 *            int 行号
	 * @param count
	 *            int 插入行数
	 */

	private void adjustInsertRowBorder(int rowIndex, int count) {
		int rowCount = getRowCount();
		int colCount = getColCount();
		int prevRow = rowIndex - 1;
		int nextRow = rowIndex + count;
		// Borders are only continued when the inserted block sits between two existing rows:
		// prevRow is just above it and nextRow is the first row after it.
		if (prevRow < 1 || nextRow > rowCount)
			return;

		// Compares the rows above and below in each column and copies a border only when style,
		// color and width all match. The inserted cells were just created by insertCell, so they
		// are not null.
		for (int c = 1; c <= colCount; c++) {
			BaseCell prevCell = getNormalCell(prevRow, c);
			BaseCell nextCell = getNormalCell(nextRow, c);
			if (prevCell == null || nextCell == null)
				continue;

			// 左右边线如果相同，则插入行的要与它们一致
			if (prevCell.getLBStyle() == nextCell.getLBStyle() && prevCell.getLBColor() == nextCell.getLBColor()
					&& prevCell.getLBWidth() == nextCell.getLBWidth()) {
				byte style = prevCell.getLBStyle();
				int color = prevCell.getLBColor();
				float width = prevCell.getLBWidth();
				for (int r = rowIndex; r < nextRow; r++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setLBStyle(style);
					cell.setLBColor(color);
					cell.setLBWidth(width);
				}
			}

			if (prevCell.getRBStyle() == nextCell.getRBStyle() && prevCell.getRBColor() == nextCell.getRBColor()
					&& prevCell.getRBWidth() == nextCell.getRBWidth()) {
				byte style = prevCell.getRBStyle();
				int color = prevCell.getRBColor();
				float width = prevCell.getRBWidth();
				for (int r = rowIndex; r < nextRow; r++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setRBStyle(style);
					cell.setRBColor(color);
					cell.setRBWidth(width);
				}
			}

			if (prevCell.getBBStyle() == nextCell.getTBStyle() && prevCell.getBBColor() == nextCell.getTBColor()
					&& prevCell.getBBWidth() == nextCell.getTBWidth()) {
				// A matching horizontal line is copied onto both the top and the bottom of every
				// inserted cell, so it runs through the whole inserted block.
				byte style = prevCell.getBBStyle();
				int color = prevCell.getBBColor();
				float width = prevCell.getBBWidth();
				for (int r = rowIndex; r < nextRow; r++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setTBStyle(style);
					cell.setTBColor(color);
					cell.setTBWidth(width);
					cell.setBBStyle(style);
					cell.setBBColor(color);
					cell.setBBWidth(width);
				}
			}
		}
	}

	/**
	 * 调整插入列的边框属性，以列号为参数 插入列后，左列的右边框与右列的左边框如果相同，则插入列的左右边框与它们一致
	 * 如果左、右两列的上（下）边框相同，则插入列的上（下）边框与它们一致
	 *
	 * @param colIndex
	 *            int 列号
	 * @param count
	 *            int 插入列数
	 */
	private void adjustInsertColBorder(int colIndex, int count) {
		int rowCount = getRowCount();
		int colCount = getColCount();
		int prevCol = colIndex - 1;
		int nextCol = colIndex + count;
		// Mirrors adjustInsertRowBorder: continuation happens only when the inserted columns have
		// an existing column on each side.
		if (prevCol < 1 || nextCol > colCount)
			return;

		for (int r = 1; r <= rowCount; r++) {
			BaseCell prevCell = getNormalCell(r, prevCol);
			BaseCell nextCell = getNormalCell(r, nextCol);
			if (prevCell == null || nextCell == null)
				continue;

			// A matching vertical edge between the two outer columns is set as both left and right
			// border of every inserted cell.
			if (prevCell.getRBStyle() == nextCell.getLBStyle() && prevCell.getRBColor() == nextCell.getLBColor()
					&& prevCell.getRBWidth() == nextCell.getLBWidth()) {
				byte style = prevCell.getRBStyle();
				int color = prevCell.getRBColor();
				float width = prevCell.getRBWidth();
				for (int c = colIndex; c < nextCol; c++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setLBStyle(style);
					cell.setLBColor(color);
					cell.setLBWidth(width);
					cell.setRBStyle(style);
					cell.setRBColor(color);
					cell.setRBWidth(width);
				}
			}

			if (prevCell.getTBStyle() == nextCell.getTBStyle() && prevCell.getTBColor() == nextCell.getTBColor()
					&& prevCell.getTBWidth() == nextCell.getTBWidth()) {
				byte style = prevCell.getTBStyle();
				int color = prevCell.getTBColor();
				float width = prevCell.getTBWidth();
				for (int c = colIndex; c < nextCol; c++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setTBStyle(style);
					cell.setTBColor(color);
					cell.setTBWidth(width);
				}
			}

			if (prevCell.getBBStyle() == nextCell.getBBStyle() && prevCell.getBBColor() == nextCell.getBBColor()
					&& prevCell.getBBWidth() == nextCell.getBBWidth()) {
				byte style = prevCell.getBBStyle();
				int color = prevCell.getBBColor();
				float width = prevCell.getBBWidth();
				for (int c = colIndex; c < nextCol; c++) {
					BaseCell cell = getNormalCell(r, c);
					cell.setBBStyle(style);
					cell.setBBColor(color);
					cell.setBBWidth(width);
				}
			}
		}
	}

	/**
	 * 调整逢插入行产生作用的合并区域 开始行是插入位置前一行，如果这个行或上若干行有合并区域，而且，这个区域的结束行在插入行以下，则这个合并格子的行要加大
	 * 插入行时，需要把相邻的合并区域首格的行合并数加大 删除时则会缩小，下部被整体删除的区域在调整前记入areaList
	 *
	 * @param base
	 *            int 行号
	 * @param count
	 *            int 插入行数，删除时为负数
	 */
	private void adjustRowMergeArea(int base, int count, List areaList) {
		// Walks up from the row just above base in each column, looking for the nearest merge
		// start. For example, a cell at (2, 1) spanning 3 rows and an insert of 2 at row 3 give 2
		// + 3 > 3, so the span becomes 5. An insert at row 5 leaves the span as it is.
		int colCount = getColCount();
		int prevRow = base - 1;
		if (count > 0) {// 如果是删除，则是负数
			for (int c = 1; c <= colCount; c++) {
				for (int r = prevRow; r > 0; r--) {
					BaseCell cell = getNormalCell(r, c);
					if (cell == null) {
						continue;
					}

					int rowMergeCount = cell.getRowMergedCount();
					if (rowMergeCount > 1) {
						// Only areas that reach base or beyond grow. The first merge start found
						// ends the upward scan in that column, whether or not it crosses base.
						if (r + rowMergeCount > base) {
							// 插入行时要加大
							cell.setRowMergedCount(rowMergeCount + count);
							// Skips the other columns covered by the same area, so its first cell
							// is not adjusted once per column.
							c += cell.getColMergedCount() - 1; // 该格子已经处理过了，避免下一次循环时重复处理
						}
						break;
					}
				}
			}
		} else {
			// 删除时，下部被整体删除的区域要记入areaList以便撤销
			for (int c = 1; c <= colCount; c++) {
				for (int r = prevRow; r > 0; r--) {
					BaseCell cell = getNormalCell(r, c);
					if (cell == null) {
						continue;
					}

					int rowMergeCount = cell.getRowMergedCount();
					if (rowMergeCount > 1) {
						// 对于删除
						if (r + rowMergeCount > base) {
							int colMergeCount = cell.getColMergedCount();
							// count is negative here, so base - count is the first row after the
							// removed range. For an area at row 2 spanning 3 rows, removing rows
							// 3..5 cuts its bottom off entirely and leaves a span of 1. Removing
							// only row 3 shrinks the span to 2.
							if (base - count >= r + rowMergeCount) {// 区域下部全部被删除
								cell.setRowMergedCount(base - r);// 调整首格合并行
								if (areaList != null) {
									// The original spans are recorded, so undo can restore them
									// exactly.
									areaList.add(new MergeArea(r, c, rowMergeCount, colMergeCount));
								}
							} else {
								cell.setRowMergedCount(rowMergeCount + count);// 调整首格合并行
							}
							c += colMergeCount - 1;// 处理过了就跳过
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 调整逢插入列产生作用的合并区域 开始列是插入位置前一列，如果这个列或左边若干列有合并区域，而且，这个区域的结束列在插入列以右，则这个合并格子的列要加大
	 *
	 * @param base
	 *            int 插入位置，表示在这个列的前面插入
	 * @param count
	 *            int 插入列数，删除时为负数
	 */
	private void adjustColMergeArea(int base, int count, List areaList) {
		// The column version of adjustRowMergeArea: it scans leftward from base - 1 in each row
		// and skips rows covered by an area once that area is handled.
		int rowCount = getRowCount();
		int prevCol = base - 1;
		if (count > 0) {// 如果是删除，则是负数
			for (int r = 1; r <= rowCount; r++) {
				for (int c = prevCol; c > 0; c--) {
					BaseCell cell = getNormalCell(r, c);
					if (cell == null) {
						continue;
					}

					int colMergeCount = cell.getColMergedCount();
					if (colMergeCount > 1) {
						if (c + colMergeCount > base) {
							// 插入列时要加大
							cell.setColMergedCount(colMergeCount + count);
							r += cell.getRowMergedCount() - 1; // 该格子已经处理过了，避免下一次循环时重复处理
						}
						break;
					}
				}
			}
		} else {
			// 删除时，右部被整体删除的区域要记入areaList以便撤销
			for (int r = 1; r <= rowCount; r++) {
				for (int c = prevCol; c > 0; c--) {
					BaseCell cell = getNormalCell(r, c);
					if (cell == null) {
						continue;
					}

					int colMergeCount = cell.getColMergedCount();
					if (colMergeCount > 1) {
						// 对于删除
						if (c + colMergeCount > base) {
							int rowMergeCount = cell.getRowMergedCount();
							if (base - count >= c + colMergeCount) {// 区域右部全部被删除
								cell.setColMergedCount(base - c);// 调整首格合并列
								if (areaList != null) {
									areaList.add(new MergeArea(r, c, rowMergeCount, colMergeCount));
								}
							} else {
								cell.setColMergedCount(colMergeCount + count);// 调整首格合并列
							}
							r += rowMergeCount - 1;// 处理过了就跳过
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		// newReport gives a fresh instance of the subclass; its default grid is then replaced by a
		// matrix of the same size as this one.
		BaseReport rd = newReport();
		int colSize = cellMatrix.getColSize();
		int rowSize = cellMatrix.getRowSize();

		// 行列均从1开始，但内存仍按从零开始分配
		rd.cellMatrix = new Matrix(rowSize, colSize);

		// 这里不从零开始
		for (int col = 1; col < colSize; col++) {
			for (int row = 1; row < rowSize; row++) {
				INormalCell cell = getCell(row, col);
				if (cell != null) {
					INormalCell cellClone = (INormalCell) cell.deepClone();
					// Each cloned cell is pointed at the new report rather than this one.
					cellClone.setCellSet(rd);
					rd.cellMatrix.set(row, col, cellClone);
				}
			}
		}

		// 为行列信息赋值
		for (int col = 1; col < colSize; col++) {
			// Descriptors are cloned without a cell-set link, and every column and row is expected
			// to have one.
			rd.cellMatrix.set(0, col, getColCell(col).deepClone());
		}

		for (int row = 1; row < rowSize; row++) {
			rd.cellMatrix.set(row, 0, getRowCell(row).deepClone());
		}

		// The strings are immutable, so they are shared; the structured settings below are
		// deep-cloned when present.
		rd.unit = this.unit;
		rd.dispRatio = this.dispRatio;
		rd.notes = this.notes;
		rd.tip = this.tip;
		rd.cssFileName = this.cssFileName;
		rd.cssEncoding = this.cssEncoding;
		if (ps != null) {
			rd.ps = clonePageConfig(ps);
		}
		if (paramList != null) {
			rd.paramList = (ParamList) paramList.deepClone();
		}

		if (backGraphConfig != null) {
			rd.backGraphConfig = (BackGraphConfig) backGraphConfig.deepClone();
		}

		if (editRefList != null) {
			rd.editRefList = (EditRefList) editRefList.deepClone();
		}

		if (exportConfig != null) {
			rd.exportConfig = (ExportConfig) exportConfig.deepClone();
		}
		return rd;
	}

	private static PageConfig clonePageConfig(PageConfig src) {
		// Copies the page config by writing it as a record and reading the bytes into a new
		// instance of the same runtime class. This needs that class to implement IRecord and have
		// a no-argument constructor. Any failure is rethrown as a RuntimeException.
		try {
			ByteArrayOutputRecord out = new ByteArrayOutputRecord();
			out.writeRecord(src);
			IRecord copy = (IRecord) src.getClass().newInstance();
			return (PageConfig) new ByteArrayInputRecord(out.toByteArray()).readRecord(copy);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 将外部信息写入这个流对象
	 *
	 * @param out
	 *            输出流
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read the fields in exactly this order and with the same types.
		out.writeByte(version);

		// 序列化单元格
		out.writeObject(cellMatrix);
		out.writeByte(unit);

		out.writeInt(dispRatio);
		out.writeObject(notes);
		out.writeObject(tip);
		out.writeObject(cssFileName);
		out.writeObject(cssEncoding);
		out.writeObject(ps);
		out.writeObject(paramList);
		out.writeObject(backGraphConfig);
		out.writeObject(editRefList);
		out.writeObject(exportConfig);
	}

	/**
	 * 从这个流对象中读取
	 *
	 * @param in
	 *            输入流
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and not checked.
		in.readByte();// 版本

		// 序列化单元格
		cellMatrix = (Matrix) in.readObject();
		unit = in.readByte();
		dispRatio = in.readInt();
		notes = (String) in.readObject();
		tip = (String) in.readObject();
		cssFileName = (String) in.readObject();
		cssEncoding = (String) in.readObject();
		ps = (PageConfig) in.readObject();
		paramList = (ParamList) in.readObject();
		backGraphConfig = (BackGraphConfig) in.readObject();
		editRefList = (EditRefList) in.readObject();
		exportConfig = (ExportConfig) in.readObject();
	}

	/**
	 * 对象转为二进制流
	 *
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		// The layout is: both counts, the row descriptors, the column descriptors, then the cells
		// row by row, followed by the scalar and string settings. fillRecord reads the same
		// sequence back.
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		int rowCount = getRowCount();
		int colCount = getColCount();
		out.writeInt(rowCount);
		out.writeInt(colCount);

		// 写入行列信息
		for (int row = 1; row <= rowCount; row++) {
			IRowCell rc = getRowCell(row);
			out.writeRecord(rc);
		}

		for (int col = 1; col <= colCount; col++) {
			IColCell cc = getColCell(col);
			out.writeRecord(cc);
		}

		// 写入单元格
		for (int row = 1; row <= rowCount; row++) {
			for (int col = 1; col <= colCount; col++) {
				INormalCell nc = getCell(row, col);
				out.writeRecord(nc);
			}
		}
		out.writeByte(unit);
		out.writeInt(dispRatio);
		out.writeString(notes);
		out.writeString(tip);
		out.writeString(cssFileName);
		out.writeString(cssEncoding);
		// A flag tells whether a page config follows. Its class name is written first so
		// fillRecord can build the right subclass.
		if (ps == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeString(ps.getClass().getName());
			out.writeRecord(ps);
		}
		out.writeRecord(paramList);
		out.writeRecord(backGraphConfig);
		out.writeRecord(editRefList);
		out.writeRecord(exportConfig);
		return out.toByteArray();
	}

	/**
	 * 根据读取的二进制数据，重新填充各数据成员的值
	 *
	 * @param buf
	 *            byte[]
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		// Replaces the whole grid with a new matrix sized from the stored counts plus one for the
		// descriptor slots.
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		int rowCount = in.readInt();
		int colCount = in.readInt();

		// 开始读取单元格
		cellMatrix = new Matrix(rowCount + 1, colCount + 1);

		// 读取行列信息 1 ~ rowCount
		for (int row = 1; row <= rowCount; row++) {
			// The factories supply the typed, correctly numbered objects that each record is read
			// into.
			IRowCell rc = (IRowCell) in.readRecord(newRowCell(row));
			cellMatrix.set(row, 0, rc);
		}

		for (int col = 1; col <= colCount; col++) {
			IColCell cc = (IColCell) in.readRecord(newColCell(col));
			cellMatrix.set(0, col, cc);
		}

		// 读取单元格 [1, 1] ~ [rowCount, colCount]
		for (int row = 1; row <= rowCount; row++) {
			for (int col = 1; col <= colCount; col++) {
				INormalCell nc = (INormalCell) in.readRecord(newCell(row, col));
				cellMatrix.set(row, col, nc);
			}
		}
		unit = in.readByte();
		dispRatio = in.readInt();
		notes = in.readString();
		tip = in.readString();
		cssFileName = in.readString();
		cssEncoding = in.readString();
		if (in.readBoolean()) {
			try {
				String className = in.readString();
				// The class is looked up through this class's loader without being initialized. It
				// must be both a PageConfig and an IRecord, otherwise a ClassNotFoundException is
				// raised and then rethrown as an IOException.
				Class<?> cls = Class.forName(className, false, BaseReport.class.getClassLoader());
				if (!PageConfig.class.isAssignableFrom(cls) || !IRecord.class.isAssignableFrom(cls)) {
					throw new ClassNotFoundException(className);
				}
				// When the flag is false, this block is skipped and ps keeps whatever value it had
				// before the call.
				IRecord obj = (IRecord) cls.newInstance();
				ps = (PageConfig) in.readRecord(obj);
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e);
			}
		}
		// Each remaining setting is read into a new instance, in the order serialize wrote it.
		paramList = (ParamList) in.readRecord(new ParamList());
		backGraphConfig = (BackGraphConfig) in.readRecord(new BackGraphConfig());
		editRefList = (EditRefList) in.readRecord(new EditRefList());
		exportConfig = (ExportConfig) in.readRecord(new ExportConfig());
	}

	public Context getContext() {
		// This base class provides no context.
		return null;
	}
}
