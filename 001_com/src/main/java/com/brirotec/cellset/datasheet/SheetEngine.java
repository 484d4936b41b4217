/*
 * Builds and computes an expanded grid from a DataSheet: the matrix keeps row header cells in
 * column 0, column header cells in row 0 and ordinary cells elsewhere, each wrapped in an Ext*
 * cell that calls back into this engine. calculate runs in phases: prepare every cell, expand
 * columns and then rows by copying sections once per series value, link headers to their masters
 * by level, compute ordinary cells, compute properties, call Perfected.perfect, and finally
 * compute special cells. The step field records how far this has gone, so recalculate and repeated
 * calls skip the preparation and expansion phases. While cells compute, setCurrent pushes each
 * cell's row and column series values into the shared Context. getRow, getCol and the
 * moveRow/moveCol family turn references written against source positions into positions in the
 * expanded grid by comparing source row or column numbers of header cells.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.BackGraphConfig;
import com.brirotec.cellset.ExportConfig;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.Pager;
import com.brirotec.cellset.series.ISeriesConfig;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.EditRefList;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.resources.ReportMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * 计算引擎，解释计算的过程
 *
 */
public class SheetEngine implements ICellSet {
	private static final long serialVersionUID = 67239972L;

	/**
	 * Step codes are compared numerically in calculate (getStep() < STEP_SPECIAL, <
	 * STEP_FINISHED), so their order NONE < NORMAL < SPECIAL < FINISHED matters; STEP_PAGE is
	 * tested by the guards in calc and calcProperties.
	 */
	public static final byte STEP_NONE = 0;
	public static final byte STEP_NORMAL = 1;
	public static final byte STEP_SPECIAL = 2;
	public static final byte STEP_FINISHED = 3;
	public static final byte STEP_PAGE = 4;

	// 当前计算步骤
	private byte step = STEP_NONE;

	// 是否有需要在特殊步骤计算的单元格
	private boolean hasSpecial = false;
	
	// 是否有需要在分页步骤计算的单元格
	private boolean hasPage = false;
	
	// 是否有需要在分页步骤计算的属性
	private boolean hasPageProp = false;

	/**
	 * Source sheet; every layout and configuration accessor below forwards to it, so setters
	 * change the sheet itself.
	 */
	private DataSheet ds;
	/**
	 * Shared by every cell; created lazily by getContext, and setCurrent writes series values into
	 * it as parameters.
	 */
	private Context ctx;

	/**
	 * Index 0 of each dimension holds headers: (r,0) row headers, (0,c) column headers, so
	 * ordinary cells sit at their 1-based row and column numbers; sizes are always count + 1.
	 */
	private Matrix cellMatrix;
	/**
	 * Last cell passed to setCurrent or visited by prepareCalculate; setCurrent compares against
	 * it to skip reloading unchanged series parameters.
	 */
	private transient ExtNormalCell curCell;
	// 引用栈
	private transient LinkedList<INormalCell> refStack = new LinkedList<INormalCell>();

	/**
	 * Leaves ds and cellMatrix null, so the delegating and matrix methods need the other
	 * constructor's state before use.
	 */
	public SheetEngine() {
	}

	/**
	 * Wraps every header and non-empty cell of ds in its Ext* counterpart; a sheet of 3 rows and 4
	 * columns yields a 4 x 5 matrix whose row 0 and column 0 hold the column and row headers.
	 */
	public SheetEngine(DataSheet ds, Context ctx) {
		this.ds = ds;
		this.ctx = ctx;
		int rowSize = ds.getRowCount() + 1;
		int colSize = ds.getColCount() + 1;

		Matrix cellMatrix = new Matrix(rowSize, colSize);
		this.cellMatrix = cellMatrix;

		for (int r = 1; r < rowSize; ++r) {
			// Casts assume the sheet hands back the concrete RowCell, ColCell and NormalCell types
			// these wrappers take.
			RowCell rc = (RowCell) ds.getRowCell(r);
			ExtRowCell erc = new ExtRowCell(this, rc);
			cellMatrix.set(r, 0, erc);
		}

		for (int c = 1; c < colSize; ++c) {
			ColCell cc = (ColCell) ds.getColCell(c);
			ExtColCell ecc = new ExtColCell(this, cc);
			cellMatrix.set(0, c, ecc);
		}

		// Empty sheet cells stay null in the matrix; loops below check for null.
		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				NormalCell cell = ds.getNormalCell(r, c);
				if (cell != null) {
					ExtNormalCell enc = new ExtNormalCell(this, cell);
					cellMatrix.set(r, c, enc);
				}
			}
		}
	}

	/**
	 * 未实现，调用时抛出异常
	 */
	public Object deepClone() {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**************************** writeExternal、readExternal **************************/
	/**
	 * 不写入任何内容
	 * @param out ObjectOutput 输出流
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
	}

	/**
	 * 不读入任何内容
	 * @param in ObjectInput 输入流
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	/*************************** serialize、fillRecord ******************************/
	/**
	 * 未实现，调用时抛出异常
	 * @return byte[] 序列化后的字节数组
	 */
	public byte[] serialize() throws IOException {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * 未实现，调用时抛出异常
	 * @param buf byte[] 字节数组
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		throw new RQException("IRecord inteface is unimplemented!");
	}

	/**
	 * From here to setDataUpdates every accessor forwards directly to the source sheet.
	 */
	public byte getUnit() {
		return ds.getUnit();
	}

	public void setUnit(byte unit) {
		ds.setUnit(unit);
	}

	public int getDispRatio() {
		return ds.getDispRatio();
	}

	public void setDispRatio(int ratio) {
		ds.setDispRatio(ratio);
	}

	public String getNotes() {
		return ds.getNotes();
	}

	public void setNotes(String notes) {
		ds.setNotes(notes);
	}
	
	public String getTip() {
		return ds.getTip();
	}

	public void setTip(String tip) {
		ds.setTip(tip);
	}

	public String getCSSFileName() {
		return ds.getCSSFileName();
	}

	public void setCSSFileName(String name) {
		ds.setCSSFileName(name);
	}

	public String getCSSFileEncoding() {
		return ds.getCSSFileEncoding();
	}

	public void setCSSFileEncoding(String enc) {
		ds.setCSSFileEncoding(enc);
	}

	public ParamList getParamList() {
		return ds.getParamList();
	}

	public void setParamList(ParamList paramList) {
		ds.setParamList(paramList);
	}

	public BackGraphConfig getBackGraphConfig() {
		return ds.getBackGraphConfig();
	}

	public void setBackGraphConfig(BackGraphConfig bgc) {
		ds.setBackGraphConfig(bgc);
	}

	public EditRefList getEditRefList() {
		return ds.getEditRefList();
	}

	public void setEditRefList(EditRefList refList) {
		ds.setEditRefList(refList);
	}

	public ExportConfig getExportConfig() {
		return ds.getExportConfig();
	}

	public void setExportConfig(ExportConfig config) {
		ds.setExportConfig(config);
	}

	public ISeriesConfig[] getSeriesConfigs() {
		return ds.getSeriesConfigs();
	}

	public void setSeriesConfigs(ISeriesConfig[] scs) {
		ds.setSeriesConfigs(scs);
	}

	public DataUpdate[] getDataUpdates() {
		return ds.getDataUpdates();
	}

	public void setDataUpdates(DataUpdate[] dus) {
		ds.setDataUpdates(dus);
	}

	/**
	 * 得到网格的计算环境
	 */
	public Context getContext() {
		// Lazily created so cells can always store parameters; after setContext(null) the next
		// call builds a fresh empty context.
		if (ctx == null) {
			ctx = new Context();
		}
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public DataSheet getDataSheet() {
		return ds;
	}

	public INormalCell getCell(int r, int c) {
		// Indexes are matrix positions, which after expansion are expanded positions; empty
		// positions give null.
		return (INormalCell) cellMatrix.get(r, c);
	}

	public INormalCell getCell(String id) {
		// Returns null when the id does not parse or names a row or column outside 1..count, so
		// the header row and column 0 can never be reached this way.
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
		cellMatrix.set(r, c, cell);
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

	public int getRowCount() {
		// Counts exclude the header row and column and grow as expansion inserts rows or columns.
		return cellMatrix.getRowSize() - 1;
	}

	public int getColCount() {
		return cellMatrix.getColSize() - 1;
	}

	public INormalCell getCurrent() {
		return curCell;
	}

	public int getColLevel(int c) {
		return getColCell(c).getLevel();
	}

	public int getRowLevel(int r) {
		return getRowCell(r).getLevel();
	}

	public Pager getPager() {
		throw new RQException();
	}

	/**
	 * 设置当前计算或引用到的单元格
	 * @param cell ExtNormalCell 单元格
	 */
	ExtNormalCell setCurrent(ExtNormalCell cell) {
		// 如果当前单元格和上一个当前单元格所处的系列分组都相同则不再设置参数
		if (!cell.isSameCurrentSeires(curCell)) {
			// Series values of the row and column headers are combined: names in only one map are
			// used as is, names in both are intersected.
			ExtRowCell rc = (ExtRowCell) getRowCell(cell.getRow());
			ExtColCell cc = (ExtColCell) getColCell(cell.getCol());
			
			// rowMap is a copy changed by the merge below, so rc's current-series map keeps its
			// own values.
			Map rowMap = new HashMap(rc.getCurrentSeires());
			Map colMap = cc.getCurrentSeires();

			Context ctx = getContext();
			Iterator<Map.Entry<String, Object>> itr = colMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> entry = itr.next();
				String name = entry.getKey();
				if (rowMap.containsKey(name)) {
					Object val1 = rowMap.get(name);
					Object val2 = entry.getValue();
					if (val1 instanceof Sequence) {
						if (val2 instanceof Sequence) {
							rowMap.put(name, ((Sequence) val1).isect((Sequence) val2, false));
						} else if (((Sequence) val1).contains(val2, false)) {
							rowMap.put(name, val2);
						} else {
							rowMap.put(name, null);
						}
					} else if (val2 instanceof Sequence) {
						if (((Sequence) val2).contains(val1, false)) {
							rowMap.put(name, val1);
						} else {
							rowMap.put(name, null);
						}
					} else if (!Variant.isEquals(val1, val2)) {
						rowMap.put(name, null);
					}
				} else {
					// Column-only names are written straight to the context; row and merged names
					// are written in the next loop.
					ctx.setParamValue(name, entry.getValue());
				}
			}

			itr = rowMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String, Object> entry = itr.next();
				ctx.setParamValue(entry.getKey(), entry.getValue());
			}
		}

		// The previous current cell is returned so callers can restore it after evaluating a
		// reference.
		ExtNormalCell old = curCell;
		curCell = cell;
		return old;
	}

	/**
	 * 把参数列表放入计算环境
	 */
	public void setParamToContext() {
		// Only parameters not already in the context are added, each as a new Param built from the
		// sheet's, so values a caller placed in the context beforehand take precedence.
		Context ctx = getContext();
		ParamList paramList = ds.getParamList();
		if (paramList != null) {
			int count = paramList.count();
			for (int i = 0; i < count; ++i) {
				Param param = paramList.get(i);
				if (ctx.getParam(param.getName()) == null) {
					ctx.addParam(new Param(param));
				}
			}
		}
	}

	/**
	 * 为计算准备所有行首格、列首格和单元格
	 */
	private void prepareCalculate() {
		// Headers are prepared before ordinary cells; curCell is pointed at each cell before it
		// prepares so getCurrent reports it, but unlike setCurrent no series parameters are
		// pushed, and curCell is left at the last cell.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();

		for (int r = 1; r < rowSize; ++r) {
			ExtRowCell cell = (ExtRowCell) cellMatrix.get(r, 0);
			cell.prepareCalculate();
		}

		for (int c = 1; c < colSize; ++c) {
			ExtColCell cell = (ExtColCell) cellMatrix.get(0, c);
			cell.prepareCalculate();
		}

		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					curCell = cell;
					cell.prepareCalculate();
				}
			}
		}
	}

	/**
	 * 得到列的源列号
	 * @param c int 列号
	 * @return int 源列号
	 */
	private int getSourceCol(int c) {
		// Maps an expanded column back to its column in the source sheet through the header's
		// engine; section counts are looked up on that source column.
		ExtColCell cell = (ExtColCell) getColCell(c);
		return cell.getColCellEngine().getSourceCell().getCol();
	}
	
	private int getSourceRow(int r) {
		ExtRowCell cell = (ExtRowCell) getRowCell(r);
		return cell.getRowCellEngine().getSourceCell().getRow();
	}
	
	/**
	 * Number of columns that the section headed by source column c spans in the sheet; expansion
	 * copies that many columns per series value.
	 */
	private int getColSectionCount(int c) {
		int srcCol = getSourceCol(c);
		return ds.getColSectionCount(srcCol);
	}
	
	private int getRowSectionCount(int r) {
		int srcRow = getSourceRow(r);
		return ds.getRowSectionCount(srcRow);
	}

	/**
	 * 插入行时调整后面所有行的行号
	 * @param startRow int 开始行号
	 */
	private void adjustRow(int startRow) {
		// After rows are inserted the moved objects still carry their old row numbers; this
		// rewrites them for headers and non-empty cells from startRow down.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		for (int r = startRow; r < rowSize; ++r) {
			IRowCell rowCell = (IRowCell) cellMatrix.get(r, 0);
			rowCell.setRow(r);

			for (int c = 1; c < colSize; ++c) {
				INormalCell cell = (INormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					cell.setRow(r);
				}
			}
		}
	}

	private void adjustCol(int startCol) {
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		for (int c = startCol; c < colSize; ++c) {
			IColCell colCell = (IColCell) cellMatrix.get(0, c);
			colCell.setCol(c);

			for (int r = 1; r < rowSize; ++r) {
				INormalCell cell = (INormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					cell.setCol(c);
				}
			}
		}
	}

	/**
	 * 增加/减少列时，调整合并区域内的列号
	 * @param base int
	 * @param count int
	 */
	private void adjustColMergeArea(int base, int count) {
		// For each row, scans left from base - 1 to the nearest cell spanning more than one
		// column; if that span reaches base the merge straddles the change and is resized, and the
		// rows it spans are skipped. The scan stops at that first merged cell either way.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int prevCol = base - 1;

		// Insert example: cell at column 2 spanning 3 (columns 2..4), insert 2 at base 3: 2 + 3 >
		// 3, so span becomes 5; inserting at base 5 leaves it unchanged because 5 > 5 fails.
		if (count > 0) { // 插入列时，合并区域扩大
			for (int r = 1; r < rowSize; ++r) {
				for (int c = prevCol; c > 0; --c) {
					ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
					if (cell != null) {
						int colMergeCount = cell.getColMergedCount();
						if (colMergeCount > 1) {
							if (c + colMergeCount > base) {
								cell.setColMergedCount(colMergeCount + count);
								r += cell.getRowMergedCount() - 1;
							}
							break;
						}
					}
				}
			}
		} else { // 删除列时，合并区域减少
			// count is negative here. Span 4 at column 2 (2..5): deleting 3 from base 4 reaches 4
			// + 3 = 7 >= 6, so span is cut to 4 - 2 = 2; deleting 1 from base 3 only shrinks it to
			// 3.
			for (int r = 1; r < rowSize; ++r) {
				for (int c = prevCol; c > 0; --c) {
					ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
					if (cell != null) {
						int colMergeCount = cell.getColMergedCount();
						if (colMergeCount > 1) {
							if (c + colMergeCount > base) {
								int rowMergeCount = cell.getRowMergedCount();
								if (base - count >= c + colMergeCount) {
									cell.setColMergedCount(base - c);
								} else {
									cell.setColMergedCount(colMergeCount + count);
								}
								r += rowMergeCount - 1;
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Row counterpart of adjustColMergeArea: for each column, scans up from base - 1 to the
	 * nearest cell spanning more than one row and widens or shrinks that span, skipping the
	 * columns it covers.
	 */
	private void adjustRowMergeArea(int base, int count) {
		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		int prevRow = base - 1;

		if (count > 0) { // 插入行时，合并区域扩大
			for (int c = 1; c < colSize; ++c) {
				for (int r = prevRow; r > 0; --r) {
					ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
					if (cell != null) {
						int rowMergeCount = cell.getRowMergedCount();
						if (rowMergeCount > 1) {
							if (r + rowMergeCount > base) {
								cell.setRowMergedCount(rowMergeCount + count);
								c += cell.getColMergedCount() - 1;
							}
							break;
						}
					}
				}
			}
		} else { // 删除行时，合并区域减少
			for (int c = 1; c < colSize; ++c) {
				for (int r = prevRow; r > 0; --r) {
					ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
					if (cell != null) {
						int rowMergeCount = cell.getRowMergedCount();
						if (rowMergeCount > 1) {
							if (r + rowMergeCount > base) {
								int colMergeCount = cell.getColMergedCount();
								if (base - count >= r + rowMergeCount) {
									cell.setRowMergedCount(base - r);
								} else {
									cell.setRowMergedCount(rowMergeCount + count);
								}
								c += colMergeCount - 1;
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 插入列，新列的第一格放在第c列处
	 * @param c int 列号
	 * @param count int 插入列数
	 */
	private void insertCol(int c, int count) {
		// counts below 1 are ignored. Merge spans crossing c are widened first, then columns open
		// at c, and only the shifted columns from c + count on are renumbered; expandCol fills and
		// numbers the new block itself.
		if (count < 1)
			return;

		adjustColMergeArea(c, count);
		cellMatrix.insertCols(c, count);
		adjustCol(c + count);
	}

	/**
	 * 插入行
	 * @param r int
	 * @param count int
	 */
	private void insertRow(int r, int count) {
		// Same order as insertCol: merges, then matrix rows, then renumbering of the shifted rows
		// only.
		if (count < 1)
			return;

		adjustRowMergeArea(r, count);
		cellMatrix.insertRows(r, count);
		adjustRow(r + count);
	}

	/**
	 * 拓展列, 把masterCol列连同其所属区段的列复制成maxCount份
	 * 
	 * @param masterCol int 列号，该列为拓展列
	 * @param sers Sequence[] 拓展表达式的计算结果序列
	 * @param maxCount int 拓展后的份数
	 */
	private void expandCol(int masterCol, Sequence[] sers, int maxCount) {
		// A series of length 0 or 1 needs no copies, so the sheet keeps only the master column.
		if (maxCount <= 1) {
			return;
		}

		// 计算要拓展的列占几个单元列
		int secCount = getColSectionCount(masterCol);
		int insertPos = masterCol + secCount;
		int insertCount = secCount * (maxCount - 1);

		// 在insertPos处插入新的列
		insertCol(insertPos, insertCount);

		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int col = insertPos;
		for (int seq = 2; seq <= maxCount; ++seq) {
			// Source columns lie before insertPos, so the insertion did not move them. Only the
			// copy of the master column receives series position seq; the other columns of the
			// section are copied as they are.
			for (int sc = masterCol; sc < insertPos; ++sc){
				ExtColCell srcColCell = (ExtColCell) cellMatrix.get(0, sc);
				ExtColCell colCell = new ExtColCell(srcColCell);
				colCell.setCol(col); // 设置新列号
				if (sc == masterCol) {
					colCell.setSeriesValues(sers, seq); // 设置seq值
				}
				cellMatrix.set(0, col, colCell); // 放入矩阵

				// 复制单元格
				for (int r = 1; r < rowSize; ++r) {
					ExtNormalCell srcCell = (ExtNormalCell) cellMatrix.get(r, sc);
					ExtNormalCell cell = new ExtNormalCell(srcCell);
					cell.setCol(col); // 设置新列号
					cellMatrix.set(r, col, cell); // 放入矩阵
				}
				
				col++;
			}
		}
	}

	/**
	 * Row counterpart of expandCol(int, Sequence[], int): copies the master row's section maxCount
	 * - 1 times below it, giving each master-row copy series position seq.
	 */
	private void expandRow(int masterRow, Sequence[] sers, int maxCount) {
		if (maxCount <= 1) {
			return;
		}

		// 计算要拓展的行占几个单元行
		int secCount = getRowSectionCount(masterRow);
		int insertPos = masterRow + secCount;
		int insertCount = secCount * (maxCount - 1);

		// 在insertPos处插入新的行
		insertRow(insertPos, insertCount);

		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		int row = insertPos;
		for (int seq = 2; seq <= maxCount; ++seq) {
			for (int sr = masterRow; sr < insertPos; ++sr){
				ExtRowCell srcRowCell = (ExtRowCell) cellMatrix.get(sr, 0);
				ExtRowCell rowCell = new ExtRowCell(srcRowCell);
				rowCell.setRow(row); // 设置新行号
				if (sr == masterRow) {
					rowCell.setSeriesValues(sers, seq); // 设置seq值
				}
				cellMatrix.set(row, 0, rowCell); // 放入矩阵

				// 复制单元格
				for (int c = 1; c < colSize; ++c) {
					ExtNormalCell srcCell = (ExtNormalCell) cellMatrix.get(sr, c);
					ExtNormalCell cell = new ExtNormalCell(srcCell);
					cell.setRow(row); // 设置新行号
					cellMatrix.set(row, c, cell); // 放入矩阵
				}
				
				row++;
			}
		}
	}

	/**
	 * 计算各列的拓展表达式并拓展列
	 */
	private void expandCol() {
		// 拓展所有列
		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		for (int c = 1; c < colSize; ++c) {
			ExtColCell cell = (ExtColCell) cellMatrix.get(0, c);
			Expression[] expandExps = cell.getColCellEngine().getExpandExps();
			
			if (expandExps != null) {
				if (!cell.isExpanded()) {
					int count = expandExps.length;
					Sequence[] sers = new Sequence[count];
					Context ctx = getContext();

					// 最长序列的长度
					int maxLen = 0;

					// Every expansion expression must yield a Sequence, otherwise an RQException
					// is thrown; maxLen is the longest one and sets the number of copies.
					for (int i = 0; i < count; ++i) {
						Object obj = expandExps[i].calculate(ctx);
						if (obj instanceof Sequence) {
							sers[i] = (Sequence) obj;
							if (sers[i].length() > maxLen) {
								maxLen = sers[i].length();
							}
						} else {
							MessageManager mm = ReportMessage.get();
							throw new RQException(mm.getMessage("cell.expTypeError",
									mm.getMessage("cell.expandSeries"), mm.getMessage("DataType.Series")));
						}
					}

					// An extending column keeps position 1 for itself and hands 2..maxLen to its
					// copies; a non-extending column gets position 0 and no copies.
					if (cell.isExtendCol()) {
						// 拓展它右边的列
						expandCol(c, sers, maxLen);
						// 把系列值设置为第一个
						cell.setSeriesValues(sers, 1);
						colSize = cellMatrix.getColSize(); // 列数变了
					} else {
						cell.setSeriesValues(sers, 0);
					}
					cell.setToCurrent(); // 转换到当前系列状态
				} else {
					cell.setToCurrent(); // 已拓展过，直接转换到当前系列状态
				}
			}
		}
	}

	/**
	 * 计算各行的拓展表达式并拓展行
	 */
	private void expandRow() {
		// 拓展所有行
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		// Runs after expandCol in calculate, so each copied row already spans the expanded
		// columns.
		for (int r = 1; r < rowSize; ++r) {
			ExtRowCell cell = (ExtRowCell) cellMatrix.get(r, 0);
			Expression[] expandExps = cell.getRowCellEngine().getExpandExps();
			
			if (expandExps != null) {
				if (!cell.isExpanded()) {
					int count = expandExps.length;
					Sequence[] sers = new Sequence[count];
					Context ctx = getContext();

					// 最长序列的长度
					int maxLen = 0;

					for (int i = 0; i < count; ++i) {
						Object obj = expandExps[i].calculate(ctx);
						if (obj instanceof Sequence) {
							sers[i] = (Sequence) obj;
							if (sers[i].length() > maxLen) {
								maxLen = sers[i].length();
							}
						} else {
							MessageManager mm = ReportMessage.get();
							throw new RQException(mm.getMessage("cell.expTypeError",
									mm.getMessage("cell.expandSeries"), mm.getMessage("DataType.Series")));
						}
					}

					if (cell.isExtendRow()) {
						// 拓展它下边的行
						expandRow(r, sers, maxLen);
						// 把系列值设置为第一个
						cell.setSeriesValues(sers, 1);
						rowSize = cellMatrix.getRowSize(); // 行数变了
					} else {
						cell.setSeriesValues(sers, 0);
					}
					cell.setToCurrent(); // 转换到当前系列状态
				} else {
					cell.setToCurrent(); // 已拓展过，直接转换到当前系列状态
				}
			}
		}
	}

	/**
	 * 根据级别设置所有行首格和列首格的主格
	 */
	private void setMaster() {
		// Links each header to its master by level with a stack of enclosing masters. Rows L1
		// master, L2 master, L2 plain, L1 plain, L1 master: the second row's master is the first
		// (pushed); the third row's is the second; the fourth pops to the first; the fifth finds
		// nothing of lower level and has none.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		LinkedList stack = new LinkedList();

		// 当前的主格子的级别
		int ml = -1;

		// 根据级别设置各行的主行
		ExtRowCell masterRow = null;
		rowLoop: for (int r = 1; r < rowSize; ++r) {
			ExtRowCell rc = (ExtRowCell) cellMatrix.get(r, 0);
			int level = rc.getLevel(); // 当前行的级别

			if (rc.isMasterRow()) { // 当前行是主格子
				if (masterRow != null) {
					// A master at the same or lower level closes the current one; the stack is
					// popped until an ancestor of strictly lower level is found, and if none is
					// found the row has no master.
					if (level <= ml) { // 级别不高于当前主行
						// 从栈中找出当前行的上级主行
						for (ExtRowCell prevCell; !stack.isEmpty();) {
							prevCell = (ExtRowCell) stack.getLast();
							if (prevCell.getLevel() < level) {
								rc.setMasterRow(prevCell);
								break;
							}

							stack.removeLast();
						}
					} else { // 级别高于当前主行
						rc.setMasterRow(masterRow);
						stack.addLast(masterRow);
					}
				}

				masterRow = rc;
				ml = level;
			} else if (masterRow != null) {
				// A plain row of lower level leaves the current master's group; it attaches to the
				// nearest stacked header of level at most its own, or to none if the stack
				// empties.
				if (level < ml) { // 级别低于当前主行
					masterRow = null;
					ml = -1;

					// 从栈中找出当前节点的上级节点
					for (ExtRowCell prevCell; !stack.isEmpty();) {
						prevCell = (ExtRowCell) stack.getLast();
						if (prevCell.getLevel() <= level) {
							masterRow = prevCell;
							ml = masterRow.getLevel();
							rc.setMasterRow(masterRow);
							continue rowLoop;
						}

						stack.removeLast();
					}
				} else { // 从属于当前主行
					rc.setMasterRow(masterRow);
				}
			}
		}

		// The column pass starts with an empty stack and no current master, independent of the row
		// pass.
		stack.clear();

		// 根据级别设置各列的主列
		ExtColCell masterCol = null;
		ml = -1;
		colLoop: for (int c = 1; c < colSize; ++c) {
			ExtColCell cc = (ExtColCell) cellMatrix.get(0, c);
			int level = cc.getLevel(); // 当前列的级别

			if (cc.isMasterCol()) { // 当前列是主格子
				if (masterCol != null) {
					if (level <= ml) { // 级别不高于当前主列
						// 从栈中找出当前列的上级主列
						for (ExtColCell prevCell; !stack.isEmpty();) {
							prevCell = (ExtColCell) stack.getLast();
							if (prevCell.getLevel() < level) {
								cc.setMasterCol(prevCell);
								break;
							}

							stack.removeLast();
						}
					} else { // 级别高于当前主列
						cc.setMasterCol(masterCol);
						stack.addLast(masterCol);
					}
				}

				masterCol = cc;
				ml = level;
			} else if (masterCol != null) {
				if (level < ml) { // 级别低于当前主列
					masterCol = null;
					ml = -1;

					// 从栈中找出当前节点的上级节点
					for (ExtColCell prevCell; !stack.isEmpty();) {
						prevCell = (ExtColCell) stack.getLast();
						if (prevCell.getLevel() <= level) {
							masterCol = prevCell;
							ml = masterCol.getLevel();
							cc.setMasterCol(masterCol);
							continue colLoop;
						}

						stack.removeLast();
					}
				} else { // 从属于当前主列
					cc.setMasterCol(masterCol);
				}
			}
		}
	}

	/**
	 * Package-private so other classes in this package can read the current pass and record
	 * special, page and page-property work.
	 */
	byte getStep() {
		return step;
	}

	void setStep(byte step) {
		this.step = step;
	}

	private boolean isHasSpecial() {
		return hasSpecial;
	}

	void setHasSpecial(boolean b) {
		hasSpecial = b;
	}

	private boolean isHasPage() {
		return hasPage;
	}

	void setHasPage(boolean b) {
		hasPage = b;
	}

	private boolean isHasPageProp() {
		return hasPageProp;
	}

	void setHasPageProp(boolean b) {
		hasPageProp = b;
	}

	/**
	 * 重置后重新计算
	 */
	public void recalculate() {
		// After an earlier run the step drops to NORMAL and cells are reset, so calculate skips
		// preparation, expansion and master linking (the grid keeps its expanded shape) but
		// computes values again.
		if (getStep() != STEP_NONE) {
			setStep(STEP_NORMAL);
			reset();
		}

		calculate();
	}

	/**
	 * 按普通单元格、属性、特殊单元格的顺序计算
	 */
	public void calculate() {
		// Preparation, expansion and master linking happen only while the step is NONE, which is
		// only before the first run.
		if (getStep() == STEP_NONE) {
			prepareCalculate();
			expandCol();
			expandRow();
			setMaster();
		}

		// calc sets the step to NORMAL; properties are computed after all cell values.
		if (getStep() < STEP_SPECIAL) {
			calc(STEP_NORMAL);
			calcProperties(STEP_NORMAL);
		}

		// Runs on every call, even when the step is already FINISHED.
		Perfected.perfect(this);

		// calc(STEP_SPECIAL) returns without changing the step when no cell needs the special
		// pass; the step is set to FINISHED in either case.
		if (getStep() < STEP_FINISHED) {
			calc(STEP_SPECIAL);
		}
		
		setStep(STEP_FINISHED);
	}

	/**
	 * 按指定的步骤计算所有单元格
	 * @param step
	 */
	private void calc(byte step) {
		// Special and page passes are skipped unless a cell flagged them; the step is set before
		// the loop so cells can read which pass is running.
		if (step == STEP_SPECIAL) {
			if (!isHasSpecial()) {
				return;
			}
		} else if (step == STEP_PAGE) {
			if (!isHasPage()) {
				return;
			}
		}
		
		setStep(step);
		
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					cell.calculate();
				}
			}
		}
	}

	/**
	 * 计算每个单元格的属性
	 * @param step
	 */
	private void calcProperties(byte step) {
		// Headers switch to their current series before computing properties; ordinary cells get
		// their series through setCurrent.
		if (step == STEP_PAGE && !isHasPageProp()) {
			return;
		}
		
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		for (int r = 1; r < rowSize; ++r) {
			ExtRowCell rc = (ExtRowCell) cellMatrix.get(r, 0);
			rc.setToCurrent();
			rc.calcProperties(step);
		}

		for (int c = 1; c < colSize; ++c) {
			ExtColCell cc = (ExtColCell) cellMatrix.get(0, c);
			cc.setToCurrent();
			cc.calcProperties(step);
		}

		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					setCurrent(cell);
					cell.calcProperties(step);

					// Hiding or page breaking is pushed onto the headers; breaks go on the header
					// of the cell's end row or column, so a merged cell breaks after its last row
					// or column.
					if (cell.isRowHidden()) {
						ExtRowCell rc = (ExtRowCell) getRowCell(r);
						rc.setVisible(false);
					}

					if (cell.isColHidden()) {
						ExtColCell cc = (ExtColCell) getColCell(c);
						cc.setVisible(false);
					}
					
					if (cell.isRowBreakPage()) {
						ExtRowCell rc = (ExtRowCell) getRowCell( cell.getEndRow() );
						rc.setBreakPage(true);
					}

					if (cell.isColBreakPage()) {
						ExtColCell cc = (ExtColCell) getColCell( cell.getEndCol() );
						cc.setBreakPage(true);
					}
				}
			}
		}
	}

	/**
	 * 重置所有格子
	 */
	private void reset() {
		// Headers are reset before ordinary cells; the matrix keeps its expanded size.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();

		for (int r = 1; r < rowSize; ++r) {
			ExtRowCell rc = (ExtRowCell) cellMatrix.get(r, 0);
			rc.reset();
		}

		for (int c = 1; c < colSize; ++c) {
			ExtColCell cc = (ExtColCell) cellMatrix.get(0, c);
			cc.reset();
		}

		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				ExtNormalCell cell = (ExtNormalCell) cellMatrix.get(r, c);
				if (cell != null) {
					cell.reset();
				}
			}
		}
	}

	/**
	 * Package-private access to the reference stack for other classes in this package.
	 */
	LinkedList<INormalCell> getRefStack() {
		return refStack;
	}

	/**
	 * Picks which expanded row a reference to rowCell means when evaluated from curRowCell. Equal
	 * source rows give the current row; a target source above is found through the current row's
	 * master chain; a target source below is the first later row with that source.
	 */
	public int getRow(ExtRowCell rowCell, ExtRowCell curRowCell) {
		// 计算目标单元格的源所在源行号
		int srcRow = rowCell.getSourceRow();
		// 计算当前单元格所在源行号
		int curSrcRow = curRowCell.getSourceRow();
		
		if (srcRow == curSrcRow) {
			// 所在源行相同时，直接返回当前单元格所在行
			return curRowCell.getRow();
		} else if (srcRow < curSrcRow) {
			// A master target is matched along the current row's chain of masters; if no master
			// there has that source, the target's own row is returned below.
			if (rowCell.isMasterRow()) {
				// 沿着当前单元格所在行往上走，找到所在源行相同的第一个单元格所在行即为所求
				for (ExtRowCell mrc = curRowCell.getMasterRow(); mrc != null; mrc = mrc.getMasterRow()) {
					if (mrc.getSourceRow() == srcRow) {
						return mrc.getRow();
					}
				}
			} else {
				// A target with no master is fixed, so its own row is used.
				ExtRowCell masterRowCell = rowCell.getMasterRow();
				if (masterRowCell == null) {
					return rowCell.getRow();
				}
				
				// 主格源行号
				int srcmr = masterRowCell.getSourceRow();
				// 找到主格源行号的单元格
				ExtRowCell mrc = curRowCell.getMasterRow();
				// The copy of the target's master found in the current row's chain bounds the
				// search: the first row between it and the current row with the target's source is
				// returned, and a RuntimeException is thrown if none lies there.
				while (mrc != null) {
					if (mrc.getSourceRow() == srcmr) {
						// 从主格所在行到当前单元格所在行找到源行号
						// 相同的第一个单元格所在行即为所求
						int r = mrc.getRow() + 1;
						int endRow = curRowCell.getRow();
						while (r < endRow) {
							ExtRowCell trc = (ExtRowCell) getRowCell(r);
							if (trc.getSourceRow() == srcRow) {
								return r;
							}
							
							r++;
						}
						
						throw new RuntimeException();
					}
					
					mrc = mrc.getMasterRow();
				}
			}
		} else {
			// Example: target at row 5 and current at row 10 with the target's source below: 5 is
			// not after 10, so rows 11 onward are searched for the first header whose source row
			// matches; none found throws RuntimeException.
			int row = rowCell.getRow();
			int curRow = curRowCell.getRow();
			if (row > curRow) {
				return row;
			}
			
			// 从当前行开始一直找到源行号相同的第一个单元格所在行即为所求
			int rowSize = cellMatrix.getRowSize();
			for (int r = curRow + 1; r < rowSize; ++r) {
				ExtRowCell trc = (ExtRowCell) getRowCell(r);
				if (trc.getSourceRow() == srcRow) {
					return r;
				}
			}
			
			throw new RuntimeException();
		}
		
		// 未找到时返回目标单元格所在行
		return rowCell.getRow();
	}
	
	/**
	 * Column counterpart of getRow, using source columns and master columns in the same cases and
	 * order.
	 */
	public int getCol(ExtColCell colCell, ExtColCell curColCell) {
		int srcCol = colCell.getSourceCol();
		int curSrcCol = curColCell.getSourceCol();

		if (srcCol == curSrcCol) {
			return curColCell.getCol();
		} else if (srcCol < curSrcCol) {
			if (colCell.isMasterCol()) {
				ExtColCell mcc = curColCell.getMasterCol();
				while (mcc != null) {
					if (mcc.getSourceCol() == srcCol) {
						return mcc.getCol();
					}

					mcc = mcc.getMasterCol();
				}
			} else {
				ExtColCell masterColCell = colCell.getMasterCol();
				if (masterColCell == null) {
					return colCell.getCol();
				}

				int srcmc = masterColCell.getSourceCol();
				ExtColCell mcc = curColCell.getMasterCol();
				while (mcc != null) {
					if (mcc.getSourceCol() == srcmc) {
						int c = mcc.getCol() + 1;
						int endCol = curColCell.getCol();

						while (c < endCol) {
							ExtColCell tcc = (ExtColCell) getColCell(c);
							if (tcc.getSourceCol() == srcCol) {
								return c;
							}

							c++;
						}
						throw new RuntimeException();
					}

					mcc = mcc.getMasterCol();
				}
			}
		} else { // 得到第一个匹配的列位置
			int col = colCell.getCol();
			int curCol = curColCell.getCol();

			if (col > curCol) {
				return col;
			}

			int colSize = cellMatrix.getColSize();
			for (int c = curCol + 1; c < colSize; ++c) {
				ExtColCell tcc = (ExtColCell) getColCell(c);
				if (tcc.getSourceCol() == srcCol) {
					return c;
				}
			}

			throw new RuntimeException();
		}

		// 未找到时返回目标单元格所在列
		return colCell.getCol();
	}

	/**
	 * Steps lastMove rows among rows with the same source as row, down if positive, up if
	 * negative; 0 when it runs out. Example: source rows at 2, 4 and 6: moveRow(4, 1) gives 6,
	 * moveRow(4, -2) gives 0.
	 */
	public int moveRow(int row, int lastMove) {
		if (lastMove == 0) {
			return row;
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcRow = ((ExtRowCell) cellMatrix.get(row, 0)).getSourceRow();

		if (lastMove > 0) {
			int rowSize = cellMatrix.getRowSize();
			for (int r = row + 1; r < rowSize; ++r) {
				ExtRowCell trc = (ExtRowCell) cellMatrix.get(r, 0);
				if (trc.getSourceRow() == srcRow) {
					if (--lastMove == 0) {
						return r;
					}
				}
			}
		} else {
			for (int r = row - 1; r > 0; --r) {
				ExtRowCell trc = (ExtRowCell) cellMatrix.get(r, 0);
				if (trc.getSourceRow() == srcRow) {
					if (++lastMove == 0) {
						return r;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Column counterpart of moveRow(int, int).
	 */
	public int moveCol(int col, int lastMove) {
		if (lastMove == 0) {
			return col;
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcCol = ((ExtColCell) cellMatrix.get(0, col)).getSourceCol();

		if (lastMove > 0) {
			int colSize = cellMatrix.getColSize();
			for (int c = col + 1; c < colSize; ++c) {
				ExtColCell trc = (ExtColCell) cellMatrix.get(0, c);
				if (trc.getSourceCol() == srcCol) {
					if (--lastMove == 0) {
						return c;
					}
				}
			}
		} else {
			for (int c = col - 1; c > 0; --c) {
				ExtColCell trc = (ExtColCell) cellMatrix.get(0, c);
				if (trc.getSourceCol() == srcCol) {
					if (++lastMove == 0) {
						return c;
					}
				}
			}
		}

		return 0;
	}

	/**
	 * Like moveRow(int, int), but meeting a header whose source is srcParent ends the search with
	 * 0, so the result stays inside the same parent group.
	 */
	public int moveRow(int row, int lastMove, int srcParent) {
		if (lastMove == 0) {
			return row;
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcRow = ((ExtRowCell) cellMatrix.get(row, 0)).getSourceRow();

		if (lastMove > 0) {
			int rowSize = cellMatrix.getRowSize();
			for (int r = row + 1; r < rowSize; ++r) {
				int sr = ((ExtRowCell) cellMatrix.get(r, 0)).getSourceRow();
				if (sr == srcRow) {
					if (--lastMove == 0) {
						return r;
					}
				} else if (sr == srcParent) {
					return 0;
				}
			}
		} else {
			for (int r = row - 1; r > 0; --r) {
				int sr = ((ExtRowCell) cellMatrix.get(r, 0)).getSourceRow();
				if (sr == srcRow) {
					if (++lastMove == 0) {
						return r;
					}
				} else if (sr == srcParent) {
					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * Column counterpart of moveRow(int, int, int).
	 */
	public int moveCol(int col, int lastMove, int srcParent) {
		if (lastMove == 0) {
			return col;
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcCol = ((ExtColCell) cellMatrix.get(0, col)).getSourceCol();

		if (lastMove > 0) {
			int colSize = cellMatrix.getColSize();
			for (int c = col + 1; c < colSize; ++c) {
				int sc = ((ExtColCell) cellMatrix.get(0, c)).getSourceCol();
				if (sc == srcCol) {
					if (--lastMove == 0) {
						return c;
					}
				} else if (sc == srcParent) {
					return 0;
				}
			}
		} else {
			for (int c = col - 1; c > 0; --c) {
				int sc = ((ExtColCell) cellMatrix.get(0, c)).getSourceCol();
				if (sc == srcCol) {
					if (++lastMove == 0) {
						return c;
					}
				} else if (sc == srcParent) {
					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * 获得特定srcParent之下的指定row(sequence)值的行号
	 * @param row 子汇总下的某一行号
	 * @param lastMove 父汇总上下偏移
	 * @param srcParent 父汇总的根格源行号
	 * @param move 子汇总相对父汇总的偏移
	 * @return 子汇总中某行号
	 */
	public int moveRow(int row, int lastMove, int srcParent, int move) {
		if (move == 0) {
			return moveRow(row, lastMove, srcParent);
		}

		// ord is row's 1-based position among same-source rows since the nearest preceding
		// srcParent row. Rows P1, C2, C3, P4, C5, C6 with moveRow(3, 0, P, 1): ord 2, parent 1
		// moves to 4, and the second C after it is row 6.
		Matrix cellMatrix = this.cellMatrix;
		int srcRow = ((ExtRowCell) cellMatrix.get(row, 0)).getSourceRow();
		int ord = 1, prevParent = 0;

		for (int r = row - 1; r > 0; --r) {
			int sr = ((ExtRowCell) cellMatrix.get(r, 0)).getSourceRow();
			if (sr == srcRow) {
				++ord;
			} else if (sr == srcParent) {
				prevParent = r;
				break;
			}
		}

		// No srcParent row above row means the arguments do not fit the layout, so an RQException
		// is thrown.
		if (prevParent == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(new StringBuilder("[]").append(mm.getMessage("function.invalidParam")).toString());
		}

		ord += lastMove;
		// ord 0 passes this check, but getSubRow then never counts down to 0 and returns 0.
		if (ord < 0) {
			return 0;
		}

		prevParent = moveRow(prevParent, move);
		if (prevParent <= 0) {
			return 0;
		}

		return getSubRow(prevParent, srcParent, srcRow, ord);
	}

	/**
	 * Column counterpart of moveRow(int, int, int, int).
	 */
	public int moveCol(int col, int lastMove, int srcParent, int move) {
		if (move == 0) {
			return moveCol(col, lastMove, srcParent);
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcCol = ((ExtColCell) cellMatrix.get(0, col)).getSourceCol();
		int ord = 1, prevParent = 0;

		for (int c = col - 1; c > 0; --c) {
			int sc = ((ExtColCell) cellMatrix.get(0, c)).getSourceCol();
			if (sc == srcCol) {
				++ord;
			} else if (sc == srcParent) {
				prevParent = c;
				break;
			}
		}

		if (prevParent == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(new StringBuilder("[]").append(mm.getMessage("function.invalidParam")).toString());
		}

		// 父子sequence上下偏移
		ord += lastMove;
		if (ord < 0) {
			return 0;
		}

		prevParent = moveCol(prevParent, move);
		if (prevParent <= 0) {
			return 0;
		}

		return getSubCol(prevParent, srcParent, srcCol, ord);
	}

	/**
	 * Returns the ord-th row with source srcRow after prevParent, or 0 when the next srcParent row
	 * or the end comes first; an ord of 0 or less always yields 0.
	 */
	private int getSubRow(int prevParent, int srcParent, int srcRow, int ord) {
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();

		for (int r = prevParent + 1; r < rowSize; ++r) {
			int sr = ((ExtRowCell) cellMatrix.get(r, 0)).getSourceRow();
			if (sr == srcRow) {
				--ord;
				if (ord == 0) {
					return r;
				}
			} else if (sr == srcParent) {
				return 0;
			}
		}

		return 0;
	}

	/**
	 * Column counterpart of getSubRow.
	 */
	private int getSubCol(int prevParent, int srcParent, int srcCol, int ord) {
		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		for (int c = prevParent + 1; c < colSize; ++c) {
			int sc = ((ExtColCell) cellMatrix.get(0, c)).getSourceCol();
			if (sc == srcCol) {
				--ord;
				if (ord == 0) {
					return c;
				}
			} else if (sc == srcParent) {
				return 0;
			}
		}

		return 0;
	}

	/**
	 * 多级汇总偏移，srcParents 是从根到当前各级上级行的源行号；lastMove
	 * 为当前汇总在上级汇总中的偏移；moves为各级上级的偏移
	 * @param row 当前行号
	 * @param lastMove 当前汇总在上级汇总中的偏移
	 * @param srcParents 各级上级的源行号
	 * @param moves 各级上级的偏移
	 * @return 实际偏移行号
	 */
	public int moveRow(int row, int lastMove, int[] srcParents, int[] moves) {
		if (srcParents == null || srcParents.length == 0) {
			return moveRow(row, lastMove);
		}

		int fltCount = srcParents.length;
		if (fltCount == 1) {
			return moveRow(row, lastMove, srcParents[0], moves[0]);
		}

		// Rows A1, B2, C3, C4, B5, C6 with srcParents [A,B] and row 6: scanning up counts C once,
		// then B at 5 and 2, then reaches A at 1; so ords[1] = 2, ords[2] = 1, and with zero moves
		// the descent returns B at 5, then C at 6.
		Matrix cellMatrix = this.cellMatrix;
		// 当前行的源行号
		int srcRow = ((ExtRowCell) cellMatrix.get(row, 0)).getSourceRow();
		// ords 数组记录各级的序号；srcRows 数组保存各级的源行号
		int[] ords = new int[fltCount + 1], srcRows = new int[fltCount + 1];
		// 复制各级上级的源行号
		System.arraycopy(srcParents, 0, srcRows, 0, fltCount);
		// 最后一级为当前行的源行号
		srcRows[fltCount] = srcRow;

		int level = fltCount; // 当前级别
		int prevParent = 0;

		// The scan starts at row itself, so the deepest ordinal is at least 1; rows whose source
		// matches neither the current level nor its parent level are skipped. ords[0] is counted
		// but not used.
		for (int r = row; r > 0; --r) {
			int sr = ((ExtRowCell) cellMatrix.get(r, 0)).getSourceRow();
			if (sr == srcRows[level]) {
				++ords[level];
			} else if (sr == srcRows[level - 1]) {
				++ords[--level];

				if (level == 0) {
					prevParent = r;
					break;
				}
			}
		}

		if (prevParent == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(new StringBuilder("[]").append(mm.getMessage("function.invalidParam")).toString());
		}

		// 中间各级的偏移
		for (int f = 1; f < fltCount; ++f) {
			ords[f] += moves[f];
			if (ords[f] < 0) {
				return 0;
			}
		}

		// 当前层级偏移量
		ords[fltCount] += lastMove;
		if (ords[fltCount] < 0) {
			return 0;
		}

		// 上层偏移
		prevParent = moveRow(prevParent, moves[0]);
		if (prevParent <= 0) {
			return 0;
		}

		// Each level is found inside the group of the level above it; a 0 at any level ends the
		// result as 0.
		for (int f = 1; f < fltCount; ++f) {
			prevParent = getSubRow(prevParent, srcRows[f - 1], srcRows[f], ords[f]);
			if (prevParent <= 0) {
				return 0;
			}
		}

		// 当前层级
		return getSubRow(prevParent, srcRows[fltCount - 1], srcRows[fltCount], ords[fltCount]);
	}

	/**
	 * Column counterpart of moveRow(int, int, int[], int[]), with the same scan, ordinals and
	 * descent.
	 */
	public int moveCol(int col, int lastMove, int[] srcParents, int[] moves) {
		if (srcParents == null || srcParents.length == 0) {
			return moveCol(col, lastMove);
		}

		int fltCount = srcParents.length;
		if (fltCount == 1) {
			return moveCol(col, lastMove, srcParents[0], moves[0]);
		}

		Matrix cellMatrix = this.cellMatrix;
		int srcCol = ((ExtColCell) cellMatrix.get(0, col)).getSourceCol();

		int[] ords = new int[fltCount + 1], srcCols = new int[fltCount + 1];
		System.arraycopy(srcParents, 0, srcCols, 0, fltCount);
		srcCols[fltCount] = srcCol;

		int level = fltCount;
		int prevParent = 0;

		for (int c = col; c > 0; --c) {
			int sc = ((ExtColCell) cellMatrix.get(0, c)).getSourceCol();

			if (sc == srcCols[level]) {
				++ords[level];
			} else if (sc == srcCols[level - 1]) {
				++ords[--level];

				if (level == 0) {
					prevParent = c;
					break;
				}
			}
		}

		if (prevParent == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(new StringBuilder("[]").append(mm.getMessage("function.invalidParam")).toString());
		}

		for (int f = 1; f < fltCount; ++f) {
			ords[f] += moves[f];
			if (ords[f] < 0) {
				return 0;
			}
		}

		ords[fltCount] += lastMove;
		if (ords[fltCount] < 0) {
			return 0;
		}

		prevParent = moveCol(prevParent, moves[0]);
		if (prevParent <= 0) {
			return 0;
		}

		for (int f = 1; f < fltCount; ++f) {
			prevParent = getSubCol(prevParent, srcCols[f - 1], srcCols[f], ords[f]);
			if (prevParent <= 0) {
				return 0;
			}
		}

		return getSubCol(prevParent, srcCols[fltCount - 1], srcCols[fltCount], ords[fltCount]);
	}
}
