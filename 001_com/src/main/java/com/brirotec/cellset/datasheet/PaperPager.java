/*
 * Splits a generated sheet into print pages, along columns by width and along rows by height or by
 * a fixed row count. init must run first: it derives from the DataSheet the merged ranges that may
 * not be cut, the leading and trailing bands of repeated rows and columns, the main data area,
 * and, for each source data row, the group header rows to repeat above it and the group tail rows
 * to repeat below it. The page builders createColPage and createRowPage read those arrays. They
 * first reserve room for repeated group headers and tails through the addRepeatGroup methods, then
 * add whole unsplittable blocks until the width, height or row budget goes negative. Arrays
 * indexed by source row or column (curRepeatRows, curRepeatCols) carry the latest generated row or
 * column of each repeating group header or tail from one page to the next within a single split.
 */
package com.brirotec.cellset.datasheet;

import com.brirotec.cellset.Pager;
import com.brirotec.cellset.common.PagerInfo;
import com.brirotec.common.Area;
import com.brirotec.common.IntArrayList;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.resources.ReportMessage;

import java.util.ArrayList;
import java.util.List;

public class PaperPager extends Pager {
	private SheetEngine engine;
	private PagerInfo pi;
	/**
	 * Indexed by source row from 1; index 0 is unused. Each entry is the last source row that must
	 * stay on the same page as that row. It equals the row itself when no unsplit merged cell
	 * crosses it.
	 */
	private int []unsplitEndRows;//不拆开行合并的结束行
	private int []unsplitEndCols;//不拆开列合并的结束列
	private float topRepeatHeight;//顶部重复数据的总高度
	private float bottomRepeatHeight;//底部重复数据的总高度
	private float leftRepeatWidth;//左部重复数据的总宽度
	private float rightRepeatWidth;//右部重复数据的总宽度
	private int []topRepeatRows;//顶部需重复的非组行
	private int []bottomRepeatRows;//底部需重复的非组行
	private int []leftRepeatCols;//左部需重复的非组列
	private int []rightRepeatCols;//右部需重复的非组列
	/**
	 * Indexed by source row. Each entry lists the source rows of the repeating group headers that
	 * enclose that row, or is null when there are none; groupTailRows works the same way for
	 * tails.
	 */
	private int [][]groupHeaderRows;//行组重复头行
	private int [][]groupTailRows;//行组重复尾行
	private int [][]groupHeaderCols;//列组重复头列
	private int [][]groupTailCols;//列组重复尾列
	/**
	 * Rows and columns of the generated sheet left after the leading and trailing band rows and
	 * columns are taken off. Row-count paging starts budgeting at its first row.
	 */
	private Area dataField;//主数据区域
	private List pageList = new ArrayList();//所有页

	
	/**
	 * One page span along one axis: start and end are generated row or column indexes, both
	 * inclusive, and headers and tails hold the repeated group rows or columns printed with the
	 * span. An end below 1 means that nothing has been fitted yet.
	 */
	private static class PageInfo{
		private int []headers;
		private int start;
		private int end;
		private int []tails;

		public PageInfo(int s, int e){
			start = s;
			end = e;
		}
		
		public int getStart(){
			return start;
		}
		
		public void setStart(int s){
			start = s;
		}
		
		public int getEnd(){
			return end;
		}
		
		public void setEnd(int e){
			end = e;
		}
	
		public int [] getRepeatGroupHeaders(){
			return headers;
		}
		
		public void setRepeatGroupHeaders(int []headers){
			this.headers = headers;
		}
		
		public int [] getRepeatGroupTails(){
			return tails;
		}
		
		public void setRepeatGroupTails(int []tails){
			this.tails = tails;
		}
	}
	
	private int curPageNo;

	public PaperPager(SheetEngine engine, PagerInfo pi){
		this.engine = engine;
		this.pi = pi;
	}
	
	public SheetEngine getSheetEngine(){
		return engine;
	}
	public int getPageCount() {
		return pageList.size();
	}

	public int getXPageCount() {
		return 1;
	}

	public int getYPageCount() {
		return 1;
	}

	public int getCurrentPageNo() {
		return curPageNo;
	}

	/**
	 * Fills every lookup table the page builders use. It works in two coordinate systems:
	 * DataSheet source rows and columns, and the engine's generated rows and columns, which point
	 * back to a source row or column through getSourceRow and getSourceCol.
	 */
	private void init(){
		SheetEngine engine = this.engine;
		DataSheet ds = engine.getDataSheet();
		
		int srcRowCount = ds.getRowCount();
		int srcColCount = ds.getColCount();
		
		//计算行合并结束
		int []unsplitEndRows = new int[srcRowCount+1];
		this.unsplitEndRows = unsplitEndRows;
		for (int r = 1; r <= srcRowCount; ++r) {
			unsplitEndRows[r] = r;
			for (int c = 1; c <= srcColCount; ++c) {
				NormalCell nc = ds.getNormalCell(r, c);
				if (nc != null && !nc.isSplitted()) {
					int end = nc.getEndRow();
					for (int i = r; i <= end; ++i) {
						if (unsplitEndRows[i] < end) {
							unsplitEndRows[i] = end;
						}
					}
				}
			}
		}
		// Chains overlapping merges. Each end is greater than or equal to its row, and the loop
		// walks upward from the bottom, so the entry read at the end row is already final. For
		// example, with merges covering rows 2–4 and 4–6, row 4 has end 6, so row 2 is raised from
		// 4 to 6.
		for (int r = srcRowCount; r > 0; --r) {
			if (unsplitEndRows[r] < unsplitEndRows[unsplitEndRows[r]]) {
				unsplitEndRows[r] = unsplitEndRows[unsplitEndRows[r]];
			}
		}
		
		//计算列合并结束
		int []unsplitEndCols = new int[srcColCount+1];
		this.unsplitEndCols = unsplitEndCols;
		for (int c = 1; c <= srcColCount; ++c) {
			unsplitEndCols[c] = c;
			for (int r = 1; r <= srcRowCount; ++r) {
				NormalCell nc = ds.getNormalCell(r, c);
				if (nc != null && !nc.isSplitted()) {
					int end = nc.getEndCol();
					for (int i = c; i <= end; ++i) {
						if (unsplitEndCols[i] < end) {
							unsplitEndCols[i] = end;
						}
					}
				}
			}
		}
		for (int c = srcColCount; c > 0; --c) {
			if (unsplitEndCols[c] < unsplitEndCols[unsplitEndCols[c]]) {
				unsplitEndCols[c] = unsplitEndCols[unsplitEndCols[c]];
			}
		}

		int rowCount = engine.getRowCount();
		int colCount = engine.getColCount();
		// These defaults make the whole sheet the data area when no band rows or columns lead or
		// trail.
		int dataStartRow = 1;
		int dataEndRow = rowCount;
		int dataStartCol = 1;
		int dataEndCol = colCount;
		
		//顶部重复数据的总高度
		topRepeatHeight = 0;
		//底部重复数据的总高度
		bottomRepeatHeight = 0;
		//左部重复数据的总宽度
		leftRepeatWidth = 0;
		//右部重复数据的总宽度
		rightRepeatWidth = 0;
		
		IntArrayList topRowList = new IntArrayList();
		IntArrayList bottomRowList = new IntArrayList();
		IntArrayList leftColList = new IntArrayList();
		IntArrayList rightColList = new IntArrayList();
		
		//计算数据区域、顶部和底部的重复头行非组行
		for (int r = 1; r <= rowCount; ++r) {
			ExtRowCell rc = (ExtRowCell)engine.getRowCell(r);
			byte type = rc.getType();
			if (type != 1 && type != 3 && type != 5) {
				dataStartRow = r;
				break;
			}

			if (rc.isRepeatPerPage()) {
				topRepeatHeight += getRowHeight(r);
				topRowList.addInt(r);
			}
		}
		// The same scan runs from the last row upward over types 2, 4 and 6. The list therefore
		// holds bottom rows in descending order.
		for (int r = rowCount; r > 0; --r) {
			ExtRowCell rc = (ExtRowCell)engine.getRowCell(r);
			byte type = rc.getType();
			if (type != 2 && type != 4 && type != 6) {
				dataEndRow = r;
				break;
			}

			if (rc.isRepeatPerPage()) {
				bottomRepeatHeight += getRowHeight(r);
				bottomRowList.addInt(r);
			}
		}

		//计算数据区域、左部和右部的重复头列非组列
		for (int c = 1; c <= colCount; ++c) {
			ExtColCell cc = (ExtColCell)engine.getColCell(c);
			if (cc.getType() != 5) {
				dataStartCol = c;
				break;
			}

			if (cc.isRepeatPerPage()) {
				leftRepeatWidth += getColWidth(c);
				leftColList.addInt(c);
			}
		}
		for (int c = colCount; c > 0; --c) {
			ExtColCell cc = (ExtColCell)engine.getColCell(c);
			if (cc.getType() != 6) {
				dataEndCol = c;
				break;
			}

			if (cc.isRepeatPerPage()) {
				rightRepeatWidth += getColWidth(c);
				rightColList.addInt(c);
			}
		}
		
		//计算主数据区域
		dataField = new Area(dataStartRow, dataStartCol, dataEndRow, dataEndCol);
		
		// The arrays stay null when there are no repeated rows or columns. The split methods test
		// for null before reading the last element.
		if (topRowList.size() > 0) {
			topRepeatRows = topRowList.toIntArray();
		}
		if (bottomRowList.size() > 0) {
			bottomRepeatRows = bottomRowList.toIntArray();
		}
		if (leftColList.size() > 0) {
			leftRepeatCols = leftColList.toIntArray();
		}
		if (rightColList.size() > 0) {
			rightRepeatCols = rightColList.toIntArray();
		}

		// These arrays are indexed by source row or column, so one precomputed entry serves every
		// generated row that came from the same template row.
		groupHeaderRows = new int[srcRowCount+1][];
		groupTailRows = new int[srcRowCount+1][];
		groupHeaderCols = new int[srcColCount+1][];
		groupTailCols = new int[srcColCount+1][];
		IntArrayList groupRows = new IntArrayList();
		// Maps the data area bounds back to source rows and columns, so that the group scan below
		// walks the DataSheet template.
		int srcDataStartRow = ((ExtRowCell)engine.getRowCell(dataStartRow)).getSourceRow();
		int srcDataEndRow = ((ExtRowCell)engine.getRowCell(dataEndRow)).getSourceRow();
		int srcDataStartCol = ((ExtColCell)engine.getColCell(dataStartCol)).getSourceCol();
		int srcDataEndCol = ((ExtColCell)engine.getColCell(dataEndCol)).getSourceCol();
		
		//计算行组的重复头、尾行
		for (int row = srcDataStartRow; row <= srcDataEndRow; ++row) {
			int curLevel = ds.getRowCell(row).getLevel();
			
			//计算当前行之前的重复头行
			groupRows.clear();
			for (int r = srcDataStartRow; r < row; ++r) {
				RowCell rc = (RowCell)ds.getRowCell(r);
				int level = rc.getLevel();
				if (level <= curLevel) {
					// A header of the same level and group level that lies more than one row
					// earlier is replaced by this one. A header directly above is kept, so stacked
					// header rows both repeat. For example, with same-group headers at rows 3 and
					// 4 and another at 10, the header at 10 removes both 4 and 3.
					if (rc.getType() == 7) {//分组头
						int groupLevel = rc.getGroupLevel();
						
						//若有连续分组头，则应合并重复，取较后的分组头 
						for (int i = groupRows.size() - 1; i >= 0; --i) {
							RowCell prevCell = (RowCell)ds.getRowCell(groupRows.getInt(i));
							if (prevCell.getLevel() != level || prevCell.getGroupLevel() != groupLevel ||
									r - prevCell.getRow() <= 1) {
								break;
							}
							groupRows.removeIntAt(i);
						}
						
						// The header pops above happen for every header, but only headers flagged
						// repeat-per-page are pushed.
						if (rc.isRepeatPerPage()) {
							groupRows.addInt(r);
						}
					} else if (rc.getType() == 8) {//分组尾
						//此行缩界的分组头消失
						for (int i = groupRows.size() - 1; i >= 0; --i) {
							RowCell prevCell = (RowCell)ds.getRowCell(groupRows.getInt(i));
							if (prevCell.getLevel() < level) {
								break;
							}
							
							groupRows.removeIntAt(i);
						}
					}
				}
			}
			if (groupRows.size() > 0) {
				groupHeaderRows[row] = groupRows.toIntArray();
			}
			
			//计算当前行之后的重复尾行
			groupRows.clear();
			for (int r = row + 1; r <= srcDataEndRow; ++r) {
				RowCell rc = (RowCell)ds.getRowCell(r);
				int level = rc.getLevel();
				if (level <= curLevel) {
					// A master row's section is skipped as a whole. The jump is one less than the
					// section count because the loop's ++ adds the last step.
					if (rc.isMasterRow()) {
						//可能的缩界的根节点，可以跳过后面的层格子
						r += ds.getRowSectionCount(r) - 1;
					} else if (rc.getType() == 8) {
						//若有连续分组尾，则应合并重复，取较前的分组尾 
						if (groupRows.size() > 0) {
							RowCell prevCell = (RowCell)ds.getRowCell(groupRows.getInt(groupRows.size() - 1));
							if (prevCell.getLevel() == level && prevCell.getGroupLevel() == rc.getGroupLevel() &&
									r - prevCell.getRow() > 1) {
								continue;
							}
						}
						
						if (rc.isRepeatPerPage()) {
							groupRows.addInt(r);
						}
					}
				}
			}
			if (groupRows.size() > 0) {
				groupTailRows[row] = groupRows.toIntArray();
			}
		}
	}
	
	/**
	 * 取页面宽度
	 * @return float
	 */
	private float getPageWidth() {
		// The code treats the imageable width as points, 72 to an inch, and converts it to the
		// sheet's unit. For example, 595 points gives 595 × 25.4 / 72 ≈ 209.9 mm. Positive
		// infinity passes through unchanged and stands for an unbounded width.
		float width = (float)pi.getPageFormat().getImageableWidth();
		if (width == Float.POSITIVE_INFINITY) {
			return width;
		}
		
		byte unit = engine.getDataSheet().getUnit();
		if (unit == 1) {//毫米
			return width * 25.4f / 72;
		} else if (unit == 2) {//英寸
			return width / 72;
		} else {
			return width;
		}
	}

	/**
	 * 取页面高度
	 * @return float
	 */
	private float getPageHeight() {
		float height = (float)pi.getPageFormat().getImageableHeight();
		if (height == Float.POSITIVE_INFINITY) {
			return height;
		}
		
		byte unit = engine.getDataSheet().getUnit();
		if (unit == 1) {//毫米
			return height * 25.4f / 72;
		} else if (unit == 2) {//英寸
			return height / 72;
		} else {
			return height;
		}
	}
	
	/**
	 * Hidden columns count as zero width, so they never use page space; getRowHeight does the same
	 * for rows.
	 */
	private float getColWidth(int c) {
		ExtColCell cc = (ExtColCell)engine.getColCell(c);
		return cc.isVisible() ? cc.getWidth() : 0;
	}
	
	private float getRowHeight(int r) {
		ExtRowCell rc = (ExtRowCell)engine.getRowCell(r);
		return rc.isVisible() ? rc.getHeight() : 0;
    }
	
	/**
	 * In row-count paging, each visible row costs 1 and each hidden row costs 0.
	 */
	private int getRowVisible(int r) {
		ExtRowCell rc = (ExtRowCell)engine.getRowCell(r);
		return rc.isVisible() ? 1 : 0;
	}
	
	private byte getColType(int col) {
		return ((ExtColCell)engine.getColCell(col)).getType();
	}
	
	private byte getRowType(int row) {
		return ((ExtRowCell)engine.getRowCell(row)).getType();
    }
	
	private int getColLevel(int col) {
		return ((ExtColCell)engine.getColCell(col)).getLevel();
	}
	
	private int getRowLevel(int row) {
		return ((ExtRowCell)engine.getRowCell(row)).getLevel();
    }
	
	private int getSourceCol(int col) {
		return ((ExtColCell)engine.getColCell(col)).getSourceCol();
	}
	
	private int getSourceRow(int row) {
		return ((ExtRowCell)engine.getRowCell(row)).getSourceRow();
    }
	
	private int []getColRepeatGroupHeaders(int col) {
		return groupHeaderCols[getSourceCol(col)];
	}
	
	private int []getRowRepeatGroupHeaders(int row) {
		return groupHeaderRows[getSourceRow(row)];
    }
	
	private int []getColRepeatGroupTails(int col) {
		return groupTailCols[getSourceCol(col)];
	}
	
	private int []getRowRepeatGroupTails(int row) {
		return groupTailRows[getSourceRow(row)];
    }
	
	private boolean isColRepeatPerPage(int col) {
		return ((ExtColCell)engine.getColCell(col)).isRepeatPerPage();
	}
	
	private boolean isRowRepeatPerPage(int row) {
		return ((ExtRowCell)engine.getRowCell(row)).isRepeatPerPage();
    }
	
	private boolean isColBreakPage(int col) {
		return ((ExtColCell)engine.getColCell(col)).isBreakPage();
	}
	
	private boolean isRowBreakPage(int row) {
		return ((ExtRowCell)engine.getRowCell(row)).isBreakPage();
    }
	
	/**
	 * Finds the source end column, then scans forward for the first generated column that came
	 * from that source column. For example, if generated column 5 comes from source column 3 and
	 * unsplitEndCols[3] is 4, the result is the next generated column from source column 4.
	 */
	private int getUnsplitEndCol(int col) {
		int srcCol = getSourceCol(col);
		int endSrcCol = unsplitEndCols[srcCol];
		if (endSrcCol == srcCol) {
			return col;
		} else {
			SheetEngine engine = this.engine;
			int colCount = engine.getColCount();
			for (int c = col + 1; c <= colCount; ++c) {
				if (((ExtColCell)engine.getColCell(c)).getSourceCol() == endSrcCol) {
					return c;
				}
			}
			
			//不应来到此处
			throw new RuntimeException();
		}
	}
	
	/**
	 * Works like getUnsplitEndCol but for rows. The search stays forward of row, so the block
	 * always starts at the row given.
	 */
	private int getUnsplitEndRow(int row) {
		int srcRow = getSourceRow(row);
		int endSrcRow = unsplitEndRows[srcRow];
		if (endSrcRow == srcRow) {
			return row;
		} else {
			SheetEngine engine = this.engine;
			int rowCount = engine.getRowCount();
			for (int r = row + 1; r <= rowCount; ++r) {
				if (((ExtRowCell)engine.getRowCell(r)).getSourceRow() == endSrcRow) {
					return r;
				}
			}
			
			//不应来到此处
			throw new RuntimeException();
		}
	}

	private void createPage(PageInfo rowPageInfo, PageInfo colPageInfo, 
			boolean hasTop, boolean hasBottom, boolean hasLeft, boolean hasRight){

	}

	/**
	 * 初始化分页所需的信息
	 */
	public void createPages(){
		// init runs on every call, so each call rebuilds the lookup tables from the current engine
		// state. The return is taken when the style is nonzero, the page height is unbounded and
		// there is one table column.
		init();
		
		int columns = pi.getTableColumnNum();
		if(pi.getPagerStyle() != 0 && (getPageWidth() != Float.POSITIVE_INFINITY
				|| getPageHeight() != Float.POSITIVE_INFINITY
				|| columns != 1)) {
			if(getPageHeight() == Float.POSITIVE_INFINITY
				&& columns == 1) {
				return;
			}
		}
	}
	
	/**
	 * Style 2 pages by height, and only when there is at most one table column. Any other style
	 * pages by a fixed number of rows per page.
	 */
	private void splitPageRows(){
		pageList.clear();
		int rowCount = engine.getRowCount();
		PageInfo colPages[] = splitPageCols();//分列处理
		int colPageCount = colPages.length;
		if(pi.getPagerStyle() == 2){
			float pageHeight = getPageHeight();
			int columns = pi.getTableColumnNum();
			if (columns <= 1) {
				splitPageRows(pageHeight);
			}
		}
		else{/* 逐行 */
			int pageRowCount = pi.getRowNumPerPage();
			splitPageRows(pageRowCount);
		}
	}
	
	private void splitPageRows(float pageHeight){
		PageInfo []colPages = splitPageCols();//分列处理
		
		int rowCount = engine.getRowCount();
		int srcRowCount = engine.getDataSheet().getRowCount();
		int []curRepeatRows = new int[srcRowCount+1];
	
		// The height left for ordinary rows after the top and bottom repeated bands are reserved.
		// A negative value means the bands alone overflow the page, so paging is impossible.
		float normalHeight = pageHeight - topRepeatHeight - bottomRepeatHeight;
		if (normalHeight < 0) {
			//重复行总高度不应超过页面高度
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.pageRowOutofHeight"));
		}
		
		//创建竖向第一页
		PageInfo rowPageInfo = createRowPage(1, curRepeatRows, 
				pageHeight - bottomRepeatHeight);
		// The list is in descending order, so its last element is the topmost bottom-band repeated
		// row, and data ends just above it. For example, with 50 rows and repeated bottom rows 50
		// and 49, dataEnd is 48.
		int dataEnd = bottomRepeatRows == null ? rowCount : bottomRepeatRows[bottomRepeatRows.length-1]-1;
		// Once a page reaches the data end, its end is stretched to the last row so that the
		// bottom band lands on the final page.
		if (rowPageInfo.getEnd() >= dataEnd) {
			rowPageInfo.setEnd(rowCount);
		}
		
		// Each following page starts right after the previous end and shares curRepeatRows, so
		// group headers seen on earlier pages are repeated.
		for (
				int nextRow = rowPageInfo.getEnd() + 1;
				nextRow <= rowCount; 
				nextRow = rowPageInfo.getEnd() + 1) {
			rowPageInfo = createRowPage(nextRow, curRepeatRows, normalHeight);
			if (rowPageInfo.getEnd() >= dataEnd) {
				rowPageInfo.setEnd(rowCount);
				break;
			}
		}
	}

	private void splitPageRows(int pageRowCount){
		PageInfo []colPages = splitPageCols();//分列处理
		
		int rowCount = engine.getRowCount();
		int srcRowCount = engine.getDataSheet().getRowCount();
		// Indexed by source row. Each entry holds the latest generated row of a repeating group
		// header or tail, and 0 when none has been seen yet.
		int []curRepeatRows = new int[srcRowCount+1];
		int dataEnd = dataField.getEndRow();
	
		//创建第一页
		PageInfo rowPageInfo = createRowPage(
				dataField.getBeginRow(), curRepeatRows, pageRowCount);
		rowPageInfo.setStart(1);
		if (rowPageInfo.getEnd() >= dataEnd) {
			rowPageInfo.setEnd(rowCount);
		}
		
		for (
				int nextRow = rowPageInfo.getEnd() + 1;
				nextRow <= rowCount; 
				nextRow = rowPageInfo.getEnd() + 1) {
			rowPageInfo = createRowPage(nextRow, curRepeatRows, pageRowCount);
			if (rowPageInfo.getEnd() >= dataEnd) {
				rowPageInfo.setEnd(rowCount);
				break;
			}
		}
	}
	
	/**
	 * Returns the column pages from left to right. The first page takes off only the right band
	 * width, because the left band columns are laid out as ordinary columns on it.
	 */
	private PageInfo []splitPageCols(){
		ArrayList colPages = new ArrayList();
		float pageWidth = getPageWidth();
		int colCount = engine.getColCount();
		int srcColCount = engine.getDataSheet().getColCount();
		int []curRepeatCols = new int[srcColCount+1];
	
		float normalWidth = pageWidth - leftRepeatWidth - rightRepeatWidth;
		if (normalWidth < 0) {
			//重复列总宽度不应超过页面宽度
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.pageColOutofWidth"));
		}
		
		//创建横向第一页
		PageInfo pageInfo = createColPage(1, curRepeatCols, 
				pageWidth - rightRepeatWidth);
		colPages.add(pageInfo);
		// The right-band list is in descending order, so data ends just left of its last element.
		// A page that reaches that point is stretched to the last column.
		int dataEnd = rightRepeatCols == null ? colCount : rightRepeatCols[rightRepeatCols.length-1]-1;
		if (pageInfo.getEnd() >= dataEnd) {
			pageInfo.setEnd(colCount);
		}
		
		for (
				int nextCol = pageInfo.getEnd() + 1;
				nextCol <= colCount; 
				nextCol = pageInfo.getEnd() + 1) {
			pageInfo = createColPage(nextCol, curRepeatCols, normalWidth);
			colPages.add(pageInfo);
			if (pageInfo.getEnd() >= dataEnd) {
				pageInfo.setEnd(colCount);
				break;
			}
		}
		
		int pageCount = colPages.size();
		PageInfo []pages = new PageInfo[pageCount];
		colPages.toArray(pages);
		return pages;
	}

	/**
	 * Reserves width for the group headers and tails that repeat at col, then adds whole
	 * unsplittable blocks. For example, with 100 units left, blocks of 30 and 30 fit, and a
	 * following block of 50 drives the width to −10, so the page ends after the second block.
	 */
	private PageInfo createColPage(
			int col, int []curRepeatCols, float width) {
		PageInfo pageInfo = new PageInfo(col, 0);
		width = addRepeatGroupCols(col, curRepeatCols, pageInfo, width);
		// Reserving the repeated groups must leave some room. Otherwise even one column cannot
		// follow and the page could never advance.
		if (width <= 0) {
			//单独的分组行套分组列，至少要容纳一列（但由于分页符未定，不能判断应否容纳重复尾），否则无法分页
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupColOutofWidth"));
		}
		
		int colCount = engine.getColCount();
		int prevLevel = getColLevel(col);
		
		//计算当前页的结束列
		for_col: for (; col <= colCount;) {
			// The tail list is saved before each block. If the block does not fit, the tails it
			// added are rolled back and the page stays as it was before that block.
			int []oldTails = pageInfo.getRepeatGroupTails();
			int unsplitEndCol = getUnsplitEndCol(col);
			
			for (int c = col; c <= unsplitEndCol; ++c) {
				byte type = getColType(c);
				if (type == 7) {//分组头
					if(isColRepeatPerPage(c)) {
						//可能有新的重复头
						curRepeatCols[getSourceCol(c)] = c;
					}
					
					width -= getColWidth(c);
					if (width < 0) {
						break;
					}
				} else if (type == 8) {//分组尾
					// A repeating tail's width was already taken off when it joined the page's
					// tail list. Here it only leaves that list and its slot is cleared.
					if(isColRepeatPerPage(c)) {
						//去除当前分组的重复尾
						curRepeatCols[getSourceCol(c)] = 0;
						removeRepeatGroupTailCol(pageInfo);
					} else {
						width -= getColWidth(c);
						if (width < 0) {
							break;
						}
					}
				} else {
					width -= getColWidth(c);
					if (width < 0) {
						break;
					}
				}
				
				int level = getColLevel(c);
				// Entering a different level may open nested groups whose tails must also be
				// reserved on this page. The tail column itself is excluded because it closes a
				// group rather than opening one.
				if (level != prevLevel) {
					prevLevel = level;
					if (type != 8) {
						width = addRepeatGroupTailCols(c, curRepeatCols, pageInfo, width);
						if (width < 0) {
							break;
						}
					}
				}
			}
			
			if (width < 0) {
				pageInfo.setRepeatGroupTails(oldTails);
				break for_col;
			}
			
			pageInfo.setEnd(unsplitEndCol);
			// A page break flag on a block's last column ends the page even when width remains.
			if (isColBreakPage(unsplitEndCol)) {
				break for_col;
			}
			col = unsplitEndCol + 1;
		}
		// Reached when not even the first block fitted.
		if (pageInfo.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.colOutofWidth"));
		}

		return pageInfo;
	}

	/**
	 * Mirrors createColPage using row heights. curRepeatRows is updated in place and carries over
	 * to the next page.
	 */
	private PageInfo createRowPage(
			int row, int []curRepeatRows, float height) {
		PageInfo pageInfo = new PageInfo(row, 0);
		height = addRepeatGroupRows(row, curRepeatRows, pageInfo, height);
		if (height <= 0) {
			//单独的分组行套分组列，至少要容纳一列（但由于分页符未定，不能判断应否容纳重复尾），否则无法分页
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupRowOutofHeight"));
		}
		
		int rowCount = engine.getRowCount();
		int prevLevel = getRowLevel(row);
		
		//计算当前页的结束行
		for_col: for (; row <= rowCount;) {
			int []oldTails = pageInfo.getRepeatGroupTails();
			int unsplitEndRow = getUnsplitEndRow(row);
			
			for (int r = row; r <= unsplitEndRow; ++r) {
				byte type = getRowType(r);
				if (type == 7) {//分组头
					if(isRowRepeatPerPage(r)) {
						//可能有新的重复头
						curRepeatRows[getSourceRow(r)] = r;
					}
					
					height -= getRowHeight(r);
					if (height < 0) {
						break;
					}
				} else if (type == 8) {//分组尾
					if(isRowRepeatPerPage(r)) {
						//去除当前分组的重复尾
						curRepeatRows[getSourceRow(r)] = 0;
						removeRepeatGroupTailRow(pageInfo);
					} else {
						height -= getRowHeight(r);
						if (height < 0) {
							break;
						}
					}
				} else {
					height -= getRowHeight(r);
					if (height < 0) {
						break;
					}
				}
				
				int level = getRowLevel(r);
				if (level != prevLevel) {
					prevLevel = level;
					if (type != 8) {
						height = addRepeatGroupTailRows(r, curRepeatRows, pageInfo, height);
						if (height < 0) {
							break;
						}
					}
				}
			}
			
			if (height < 0) {
				pageInfo.setRepeatGroupTails(oldTails);
				break for_col;
			}
			
			pageInfo.setEnd(unsplitEndRow);
			if (isRowBreakPage(unsplitEndRow)) {
				break for_col;
			}
			row = unsplitEndRow + 1;
		}
		if (pageInfo.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.rowOutofHeight"));
		}

		return pageInfo;
	}

	/**
	 * Mirrors the height-based createRowPage, but each visible row, including repeated ones, costs
	 * one unit of pageRowCount.
	 */
	private PageInfo createRowPage(
			int row, int []curRepeatRows, int pageRowCount) {
		PageInfo pageInfo = new PageInfo(row, 0);
		pageRowCount = addRepeatGroupRows(row, curRepeatRows, pageInfo, pageRowCount);
		if (pageRowCount <= 0) {
			//单独的分组行套分组列，至少要容纳一列（但由于分页符未定，不能判断应否容纳重复尾），否则无法分页
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.groupRowOutofCount"));
		}
		
		int rowCount = engine.getRowCount();
		int prevLevel = getRowLevel(row);
		
		//计算当前页的结束行
		for_col: for (; row <= rowCount;) {
			int []oldTails = pageInfo.getRepeatGroupTails();
			int unsplitEndRow = getUnsplitEndRow(row);
			
			for (int r = row; r <= unsplitEndRow; ++r) {
				byte type = getRowType(r);
				if (type == 7) {//分组头
					if(isRowRepeatPerPage(r)) {
						//可能有新的重复头
						curRepeatRows[getSourceRow(r)] = r;
					}
					
					pageRowCount -= getRowVisible(r);
					if (pageRowCount < 0) {
						break;
					}
				} else if (type == 8) {//分组尾
					if(isRowRepeatPerPage(r)) {
						//去除当前分组的重复尾
						curRepeatRows[getSourceRow(r)] = 0;
						removeRepeatGroupTailRow(pageInfo);
					} else {
						pageRowCount -= getRowVisible(r);
						if (pageRowCount < 0) {
							break;
						}
					}
				} else {
					pageRowCount -= getRowVisible(r);
					if (pageRowCount < 0) {
						break;
					}
				}
				
				int level = getRowLevel(r);
				if (level != prevLevel) {
					prevLevel = level;
					if (type != 8) {
						pageRowCount = addRepeatGroupTailRows(r, curRepeatRows, pageInfo, pageRowCount);
						if (pageRowCount < 0) {
							break;
						}
					}
				}
			}
			
			if (pageRowCount < 0) {
				pageInfo.setRepeatGroupTails(oldTails);
				break for_col;
			}
			
			pageInfo.setEnd(unsplitEndRow);
			if (isRowBreakPage(unsplitEndRow)) {
				break for_col;
			}
			row = unsplitEndRow + 1;
		}
		if (pageInfo.getEnd() < 1) {
			MessageManager mm = ReportMessage.get();
			throw new RQException(mm.getMessage("pager.rowOutofCount"));
		}

		return pageInfo;
	}
	
	/**
	 * Header source rows map through curRepeatCols to the generated columns last seen for them. A
	 * tail not yet seen (0) is found by scanning forward for its first generated column, and the
	 * result is cached. The headers and tails are stored on the page only when every entry fits; a
	 * negative return leaves them unset.
	 */
	private float addRepeatGroupCols(int col, int []curRepeatCols, PageInfo pageInfo, float width) {
		int []srcHeaders = getColRepeatGroupHeaders(col);
		if (srcHeaders != null) {//组头
			int count = srcHeaders.length;
			int []headerCols = new int[count];
			for (int i = 0; i < count; ++i) {
				headerCols[i] = curRepeatCols[srcHeaders[i]];
				width -= getColWidth(headerCols[i]);
				if (width < 0) {
					return width;
				}
			}
			pageInfo.setRepeatGroupHeaders(headerCols);
		}

		int []srcTails = getColRepeatGroupTails(col);
		if (srcTails != null) {//组尾
			int count = srcTails.length;
			int []tailCols = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailCol = srcTails[i];
				int tailCol = curRepeatCols[srcTailCol];
				if (tailCol < 1) {
					int colCount = engine.getColCount();
					for (int c = col + 1; c <= colCount; ++c) {
						if (getSourceCol(c) == srcTailCol) {
							tailCol = c;
							curRepeatCols[srcTailCol] = c;
							break;
						}
					}
				}
				tailCols[i] = tailCol;
				width -= getColWidth(tailCol);
				if (width < 0) {
					return width;
				}
			}
			pageInfo.setRepeatGroupTails(tailCols);
			return width;
		}
		
		return width;
	}
	
	/**
	 * The row version of addRepeatGroupCols, charging row heights.
	 */
	private float addRepeatGroupRows(int row, int []curRepeatRows, PageInfo pageInfo, float height) {
		int []srcHeaders = getRowRepeatGroupHeaders(row);
		if (srcHeaders != null) {//组头
			int count = srcHeaders.length;
			int []headerRows = new int[count];
			for (int i = 0; i < count; ++i) {
				headerRows[i] = curRepeatRows[srcHeaders[i]];
				height -= getRowHeight(headerRows[i]);
				if (height < 0) {
					return height;
				}
			}
			pageInfo.setRepeatGroupHeaders(headerRows);
		}

		int []srcTails = getRowRepeatGroupTails(row);
		if (srcTails != null) {//组尾
			int count = srcTails.length;
			int []tailRows = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailRow = srcTails[i];
				int tailRow = curRepeatRows[srcTailRow];
				if (tailRow < 1) {
					int rowCount = engine.getRowCount();
					for (int r = row + 1; r <= rowCount; ++r) {
						if (getSourceRow(r) == srcTailRow) {
							tailRow = r;
							curRepeatRows[srcTailRow] = r;
							break;
						}
					}
				}
				tailRows[i] = tailRow;
				height -= getRowHeight(tailRow);
				if (height < 0) {
					return height;
				}
			}
			pageInfo.setRepeatGroupTails(tailRows);
			return height;
		}
		
		return height;
	}
	
	/**
	 * The row-count version of addRepeatGroupRows, charging 1 for each visible repeated row.
	 */
	private int addRepeatGroupRows(int row, int []curRepeatRows, PageInfo pageInfo, int pageRowCount) {
		int []srcHeaders = getRowRepeatGroupHeaders(row);
		if (srcHeaders != null) {//组头
			int count = srcHeaders.length;
			int []headerRows = new int[count];
			for (int i = 0; i < count; ++i) {
				headerRows[i] = curRepeatRows[srcHeaders[i]];
				pageRowCount -= getRowVisible(headerRows[i]);
				if (pageRowCount < 0) {
					return pageRowCount;
				}
			}
			pageInfo.setRepeatGroupHeaders(headerRows);
		}

		int []srcTails = getRowRepeatGroupTails(row);
		if (srcTails != null) {//组尾
			int count = srcTails.length;
			int []tailRows = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailRow = srcTails[i];
				int tailRow = curRepeatRows[srcTailRow];
				if (tailRow < 1) {
					int rowCount = engine.getRowCount();
					for (int r = row + 1; r <= rowCount; ++r) {
						if (getSourceRow(r) == srcTailRow) {
							tailRow = r;
							curRepeatRows[srcTailRow] = r;
							break;
						}
					}
				}
				tailRows[i] = tailRow;
				pageRowCount -= getRowVisible(tailRow);
				if (pageRowCount < 0) {
					return pageRowCount;
				}
			}
			pageInfo.setRepeatGroupTails(tailRows);
			return pageRowCount;
		}
		
		return pageRowCount;
	}
	
	/**
	 * Called when the level changes. If the page has no tails yet, it takes all of them. If the
	 * count is unchanged, nothing is added. Otherwise the new inner tails go in front of the old
	 * ones. For example, with 3 source tails and 1 previous tail, the old tail moves to slot 2 and
	 * slots 0 and 1 are filled.
	 */
	private float addRepeatGroupTailCols(int col, int []curRepeatCols, PageInfo pageInfo, float width) {
		int []srcTails = getColRepeatGroupTails(col);
		if (srcTails == null) {//组尾
			return width;
		}
		
		int count = srcTails.length;
		int []prevTails = pageInfo.getRepeatGroupTails();
		if (prevTails == null) {
			int []tailCols = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailCol = srcTails[i];
				int tailCol = curRepeatCols[srcTailCol];
				if (tailCol < 1) {
					int colCount = engine.getColCount();
					for (int c = col + 1; c <= colCount; ++c) {
						if (getSourceCol(c) == srcTailCol) {
							tailCol = c;
							curRepeatCols[srcTailCol] = c;
							break;
						}
					}
				}
				tailCols[i] = tailCol;
				width -= getColWidth(tailCol);
				if (width < 0) {
					return width;
				}
			}
			pageInfo.setRepeatGroupTails(tailCols);
			return width;
		}
		
		int prevCount = prevTails.length;
		if (prevCount == count) {
			return width;
		}
		
		int []tailCols = new int[count];
		int addCount = count - prevCount;
		// Earlier tails belong to outer groups, so they keep the rear slots. Inner tails at the
		// front are the first ones removeRepeatGroupTailCol drops.
		System.arraycopy(prevTails, 0, tailCols, addCount, prevCount);
		for (int i = 0; i < addCount; ++i) {
			int srcTailCol = srcTails[i];
			int tailCol = curRepeatCols[srcTailCol];
			if (tailCol < 1) {
				int colCount = engine.getColCount();
				for (int c = col + 1; c <= colCount; ++c) {
					if (getSourceCol(c) == srcTailCol) {
						tailCol = c;
						curRepeatCols[srcTailCol] = c;
						break;
					}
				}
			}
			tailCols[i] = tailCol;
			width -= getColWidth(tailCol);
			if (width < 0) {
				return width;
			}
		}
		pageInfo.setRepeatGroupTails(tailCols);
		return width;
	}
	
	/**
	 * The row-height version of addRepeatGroupTailCols, with the same front-insertion order.
	 */
	private float addRepeatGroupTailRows(int row, int []curRepeatRows, PageInfo pageInfo, float height) {
		int []srcTails = getRowRepeatGroupTails(row);
		if (srcTails == null) {//组尾
			return height;
		}
		
		int count = srcTails.length;
		int []prevTails = pageInfo.getRepeatGroupTails();
		if (prevTails == null) {
			int []tailRows = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailRow = srcTails[i];
				int tailRow = curRepeatRows[srcTailRow];
				if (tailRow < 1) {
					int rowCount = engine.getRowCount();
					for (int r = row + 1; r <= rowCount; ++r) {
						if (getSourceRow(r) == srcTailRow) {
							tailRow = r;
							curRepeatRows[srcTailRow] = r;
							break;
						}
					}
				}
				tailRows[i] = tailRow;
				height -= getRowHeight(tailRow);
				if (height < 0) {
					return height;
				}
			}
			pageInfo.setRepeatGroupTails(tailRows);
			return height;
		}
		
		int prevCount = prevTails.length;
		if (prevCount == count) {
			return height;
		}
		
		int []tailRows = new int[count];
		int addCount = count - prevCount;
		System.arraycopy(prevTails, 0, tailRows, addCount, prevCount);
		for (int i = 0; i < addCount; ++i) {
			int srcTailRow = srcTails[i];
			int tailRow = curRepeatRows[srcTailRow];
			if (tailRow < 1) {
				int rowCount = engine.getRowCount();
				for (int r = row + 1; r <= rowCount; ++r) {
					if (getSourceRow(r) == srcTailRow) {
						tailRow = r;
						curRepeatRows[srcTailRow] = r;
						break;
					}
				}
			}
			tailRows[i] = tailRow;
			height -= getRowHeight(tailRow);
			if (height < 0) {
				return height;
			}
		}
		pageInfo.setRepeatGroupTails(tailRows);
		return height;
	}
	
	/**
	 * The row-count version, charging 1 for each visible tail row added.
	 */
	private int addRepeatGroupTailRows(int row, int []curRepeatRows, PageInfo pageInfo, int pageRowCount) {
		int []srcTails = getRowRepeatGroupTails(row);
		if (srcTails == null) {//组尾
			return pageRowCount;
		}
		
		int count = srcTails.length;
		int []prevTails = pageInfo.getRepeatGroupTails();
		if (prevTails == null) {
			int []tailRows = new int[count];
			for (int i = 0; i < count; ++i) {
				int srcTailRow = srcTails[i];
				int tailRow = curRepeatRows[srcTailRow];
				if (tailRow < 1) {
					int rowCount = engine.getRowCount();
					for (int r = row + 1; r <= rowCount; ++r) {
						if (getSourceRow(r) == srcTailRow) {
							tailRow = r;
							curRepeatRows[srcTailRow] = r;
							break;
						}
					}
				}
				tailRows[i] = tailRow;
				pageRowCount -= getRowVisible(tailRow);
				if (pageRowCount < 0) {
					return pageRowCount;
				}
			}
			pageInfo.setRepeatGroupTails(tailRows);
			return pageRowCount;
		}
		
		int prevCount = prevTails.length;
		if (prevCount == count) {
			return pageRowCount;
		}
		
		int []tailRows = new int[count];
		int addCount = count - prevCount;
		System.arraycopy(prevTails, 0, tailRows, addCount, prevCount);
		for (int i = 0; i < addCount; ++i) {
			int srcTailRow = srcTails[i];
			int tailRow = curRepeatRows[srcTailRow];
			if (tailRow < 1) {
				int rowCount = engine.getRowCount();
				for (int r = row + 1; r <= rowCount; ++r) {
					if (getSourceRow(r) == srcTailRow) {
						tailRow = r;
						curRepeatRows[srcTailRow] = r;
						break;
					}
				}
			}
			tailRows[i] = tailRow;
			pageRowCount -= getRowVisible(tailRow);
			if (pageRowCount < 0) {
				return pageRowCount;
			}
		}
		pageInfo.setRepeatGroupTails(tailRows);
		return pageRowCount;
	}
	
	/**
	 * Drops the first tail, the innermost group, when its tail column is reached. The list becomes
	 * null when it empties. It expects a non-null tail list.
	 */
	private void removeRepeatGroupTailCol(PageInfo pageInfo) {
		int []prevTails = pageInfo.getRepeatGroupTails();
		int newLen = prevTails.length - 1;
		if (newLen > 0) {
			int []tails = new int[newLen];
			System.arraycopy(prevTails, 1, tails, 0, newLen);
			pageInfo.setRepeatGroupTails(tails);
		} else {
			pageInfo.setRepeatGroupTails(null);
		}
	}
	
	/**
	 * The row counterpart of removeRepeatGroupTailCol, removing the innermost tail row.
	 */
	private void removeRepeatGroupTailRow(PageInfo pageInfo) {
		int []prevTails = pageInfo.getRepeatGroupTails();
		int newLen = prevTails.length - 1;
		if (newLen > 0) {
			int []tails = new int[newLen];
			System.arraycopy(prevTails, 1, tails, 0, newLen);
			pageInfo.setRepeatGroupTails(tails);
		} else {
			pageInfo.setRepeatGroupTails(null);
		}
	}
}
