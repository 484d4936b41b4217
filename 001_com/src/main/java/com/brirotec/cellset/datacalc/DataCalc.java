/*
 * Holds the cell grid of a calc script sheet on top of BaseReport, together with a list of
 * GraphProperty charts, a print setup and a link to the owning CalcCellSet, from which the current
 * cell and the Context are taken. Structural edits (inserting, moving or removing columns within
 * chosen rows, swapping columns, cells or row areas, and duplicating rows) first rearrange the
 * shared cellMatrix. They then call one of the reference-rewriting passes, which feed each
 * non-null expression of each non-null cell, and the category, series and value strings of each
 * chart, through a ReportUtil rewrite. Row levels from getRowLevel define nested bands, which the
 * band queries walk up and down. Two persistence paths exist, Externalizable and a byte-record
 * form, and each must read fields back in the order they were written.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.BaseCell;
import com.brirotec.cellset.BaseReport;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.common.ReportUtil;
import com.brirotec.cellset.graph.GraphProperty;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Matrix;
import com.brirotec.dm.Context;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.print.PrintSetup;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * 报表表格数据
 *
 */
public class DataCalc extends BaseReport {
	private static final long serialVersionUID = 67174404L;

	/**
	 * Written after the base fields by writeExternal; readExternal reads this byte and discards
	 * it, so its value does not change how data is read back.
	 */
	private static final byte version = 1;

	/**
	 * Owning sheet; getCurrent and getContext delegate to it, so both need it set, and deepClone
	 * hands the clone this same instance rather than a copy.
	 */
	private CalcCellSet ccs;		// 所属的集算员脚本窗口

	/**
	 * Elements are cast to GraphProperty wherever they are read; null means no charts, and
	 * getGraphCount then reports 0.
	 */
	private List graphList;			// 统计图

	/**
	 * 构造函数
	 */
	public DataCalc() {
	}

	/**
	 * 构造函数
	 * @param rowCount int 行数
	 * @param colCount int 列数
	 * @param ccs CalcCellSet 集算员脚本窗口
	 */
	public DataCalc(int rowCount, int colCount, CalcCellSet ccs) {
		super(rowCount, colCount);
		this.ccs = ccs;
	}

	/**
	 * 返回所属的集算员脚本窗口
	 * @return CalcCellSet
	 */
	public CalcCellSet getCalcCellSet() {
		return ccs;
	}

	/**
	 * 设置所属的集算员脚本窗口
	 * @param ccs CalcCellSet
	 */
	public void setCalcCellSet(CalcCellSet ccs) {
		this.ccs = ccs;
	}

	///////////////////////////////////////////////

	public INormalCell getCurrent() {
		// Delegates to the owning sheet, so ccs must be set first or this throws
		// NullPointerException.
		return ccs.getCurrent();
	}

	// 生成报表单元格
	protected BaseCell newCell(int row, int col) {
		// Overrides the base factory so data cells are NormalCell instances bound to this report,
		// which the many (NormalCell) casts in this class depend on.
		return new NormalCell(this, row, col);
	}

	// 生成行单元格
	protected IRowCell newRowCell(int row) {
		// Row header cells sit in column 0 of cellMatrix and column header cells in row 0, as
		// duplicatePiece, insertColInRow and moveColLeft read and write them.
		return new RowCell(row);
	}

	// 生成列单元格
	protected IColCell newColCell(int col) {
		return new ColCell(col);
	}

	// 生成报表数据
	protected BaseReport newReport() {
		// Returns an empty instance with no sheet and no charts.
		return new DataCalc();
	}

	Object[] getRow(int row) {
		return cellMatrix.getRow(row);
	}

	///////////////////////////////////////////////
	/**
	 * 返回打印设置
	 */
	public PrintSetup getPrintSetup() {
		// Casts the inherited ps field; a value stored through setPrintSetup always passes this
		// cast.
		return (PrintSetup) ps;
	}

	/**
	 * 设置打印设置
	 * @param ps PrintSetup
	 */
	public void setPrintSetup(PrintSetup ps) {
		this.ps = ps;
	}

	/**
	 * 返回统计图的个数
	 * @return int
	 */
	public int getGraphCount() {
		// A null list counts as zero charts, which lets the graph loops below skip a null list
		// without a check of their own.
		return graphList == null ? 0 : graphList.size();
	}

	/**
	 * 设置统计图的列表
	 * @param list List
	 */
	public void setGraphList(List list) {
		// Stores the given list itself, so later changes the caller makes to it show up in this
		// report.
		graphList = list;
	}

	/**
	 * 返回统计图的列表
	 * @return List
	 */
	public List getGraphList() {
		return graphList;
	}

	/**
	 * 拷贝对象
	 * @return 对象的克隆
	 */
	public Object deepClone() {
		// The base clone copies the grid; the sheet reference is then shared, while each chart is
		// replaced by its own deepClone inside a new ArrayList.
		DataCalc dl = (DataCalc) super.deepClone();
		dl.ccs = ccs;

		// When this report has no charts, the clone's graphList is left as super.deepClone
		// produced it.
		if (graphList != null) {
			int count = graphList.size();
			dl.graphList = new ArrayList(count);
			for (int i = 0; i < count; i++) {
				GraphProperty gp = (GraphProperty) graphList.get(i);
				dl.graphList.add(gp.deepClone());
			}
		}

		return dl;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Base fields first, then the version byte, the sheet and the chart list; readExternal
		// must consume them in this same order.
		super.writeExternal(out);
		out.writeByte(version);
		out.writeObject(ccs);
		out.writeObject(graphList);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// The version byte is read only to advance the stream; its value is not checked.
		in.readByte();
		ccs = (CalcCellSet) in.readObject();
		graphList = (List) in.readObject();
	}

	/**
	 * 对象序列化
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		// Layout: the base serialization as one block written by writeBytes and read back by
		// readBytes in fillRecord, then an int chart count, then one record per chart. A null list
		// is written as count 0.
		out.writeBytes(super.serialize());
		if (graphList != null) {
			int count = graphList.size();
			out.writeInt(count);
			for (int i = 0; i < count; i++) {
				out.writeRecord((GraphProperty) graphList.get(i));
			}
		} else {
			out.writeInt(0);
		}
		return out.toByteArray();
	}

	/**
	 * 填充数据
	 * @param buf byte[]
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		super.fillRecord(in.readBytes());
		// The chart section is optional: a buffer that ends right after the base block is accepted
		// and leaves graphList as it was.
		if (in.available() > 0) {
			int count = in.readInt();
			// A count of 0 also leaves graphList untouched instead of replacing it with an empty
			// list.
			if (count > 0) {
				graphList = new ArrayList(count);
				for (int i = 0; i < count; i++) {
					// Each chart is read into a new GraphProperty in the order serialize wrote
					// them.
					graphList.add(in.readRecord(new GraphProperty()));
				}
			}
		}
	}

	public Context getContext() {
		// Needs ccs set, like getCurrent.
		return ccs.getContext();
	}

	/**
	 * 将报表集的参数和上下文的参数同步
	 */
	public void setParamToContext() {
		// Copies each report parameter into the context only when the context has no parameter of
		// that name, so values already in the context are kept; each added entry is a new Param
		// built from the report's one.
		Context ctx=getContext();
		
		ParamList paramList=getParamList();
		// A report without a parameter list changes nothing.
		if(paramList!=null){
			int count=paramList.count();
			for(int i=0;i<count;i++){
				Param param=paramList.get(i);
				if(ctx.getParam(param.getName())==null){
					ctx.addParam(new Param(param));
				}
			}
		}
	}

	/**
	 * 剪切后的相对地址调整
	 * @param top int 基准点行
	 * @param rowIncrement int	行增量
	 * @param left int 基准点列
	 * @param colIncrement int 列增量
	 * @param rowCount int	原行数
	 * @param colCount int	原列数
	 * @param errorCells List 存放出错的单元格
	 */
	protected void relativeRegulate(int top, int rowIncrement, 
			int left, int colIncrement, int rowCount, int colCount, List errorCells) {
		// Rewrites references after a cut-and-paste move: for each non-null cell, each of its
		// thirteen expression strings that is not null goes through
		// ReportUtil.relativeRegulateString with the base point top/left, the row and column
		// increments and the old row and column counts, and the result replaces the old string.
		int rows = getRowCount();
		int maxCol = getColCount();
		// One-element array used as an out-parameter; after each rewrite the code reads error[0]
		// to decide whether the cell is recorded as having a broken reference.
		boolean []error = new boolean[1];

		for (int r = 1; r <= rows; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}
				// Snapshot taken before any string is rewritten, so errorCells receives the cell's
				// pre-move state, which undo code can copy back with set.
				NormalCell cellClone = (NormalCell) cell.deepClone();
				boolean isErrRef = false;

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
						cell.getExpString(), top, rowIncrement,left,
						colIncrement, rowCount,colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil
						.relativeRegulateString(cell.getFormatExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil
						.relativeRegulateString(cell.getIndentExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil
						.relativeRegulateString(cell.getVisibleExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil
						.relativeRegulateString(cell.getBoldExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil
						.relativeRegulateString(cell.getItalicExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil
						.relativeRegulateString(cell.getUnderlineExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil
						.relativeRegulateString(cell.getForeColorExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil
						.relativeRegulateString(cell.getBackColorExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil
						.relativeRegulateString(cell.getFontNameExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil
						.relativeRegulateString(cell.getFontSizeExp(),
						top, rowIncrement,left, colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
						cell.getTipExp(), top, rowIncrement,left, 
						colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
						cell.getLinkExp(), top, rowIncrement,left,
						colIncrement, rowCount, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				// Only cells with at least one rewrite that raised error[0] are reported; the
				// rewritten cell itself stays in the grid with its new strings.
				if (isErrRef)
					errorCells.add(cellClone);
			}
		}

		// Chart category, series and value are rewritten with the same arguments; error flags they
		// raise do not add anything to errorCells.
		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(
				gp.getCategory(), top, rowIncrement,left, 
				colIncrement, rowCount,colCount,error));
			gp.setSeries(ReportUtil.relativeRegulateString(
				gp.getSeries(), top, rowIncrement,left, 
				colIncrement, rowCount,colCount,error));
			gp.setValue(ReportUtil.relativeRegulateString(
				gp.getValue(), top, rowIncrement,left, 
				colIncrement, rowCount,colCount,error));
		}
	}

	/**
	 * 在指定行中插入或删除列后的相对地址调整
	 * @param rowSeqs int[]	行序号	
	 * @param colBase int	列基准点 		
	 * @param colIncrement int	列增量	
	 * @param colCount int	原列数	
	 * @param errorCells List	存放出错的单元格	
	 */
	protected void relativeRegulate(int[] rowSeqs, 
			int colBase,int colIncrement, int colCount, List errorCells) {
		// Same pass as the cut variant but for columns inserted or removed only in the rows listed
		// in rowSeqs: colBase is the first affected column, colIncrement is positive for insertion
		// and negative for removal, and colCount is the column count before the change.
		// insertColInRow, moveColInRow, removeColInRow and their undo methods all end up here.
		int rows = getRowCount();
		int maxCol = getColCount();
		boolean []error=new boolean[1];
		
		for (int r = 1; r <= rows; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null)
					continue;
				// Pre-change copy for errorCells, as in the other overload; removeColInRow hands
				// these to its caller, and undoRemoveColInRow accepts such a list to restore them.
				NormalCell cellClone = (NormalCell) cell.deepClone();
				boolean isErrRef = false;

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
						cell.getExpString(), rowSeqs, colBase,
						colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil
						.relativeRegulateString(cell.getFormatExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil
						.relativeRegulateString(cell.getIndentExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil
						.relativeRegulateString(cell.getVisibleExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil
						.relativeRegulateString(cell.getBoldExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil
						.relativeRegulateString(cell.getItalicExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil
						.relativeRegulateString(cell.getUnderlineExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil
						.relativeRegulateString(cell.getForeColorExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil
						.relativeRegulateString(cell.getBackColorExp(),
						rowSeqs, colBase, colIncrement, colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil
						.relativeRegulateString(cell.getFontNameExp(),
						rowSeqs, colBase, colIncrement, colCount, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil
						.relativeRegulateString(cell.getFontSizeExp(),
						rowSeqs, colBase, colIncrement, colCount, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
						cell.getTipExp(), rowSeqs, colBase, colIncrement,
						colCount,error));
					if (error[0])
						isErrRef = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
						cell.getLinkExp(), rowSeqs, colBase, colIncrement,
						colCount,error));
					if (error[0])
						isErrRef = true;
				}

				if (isErrRef)
					errorCells.add(cellClone);
			}
		}

		// Chart strings get the same row-limited column rewrite as cell expressions.
		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(
				gp.getCategory(), rowSeqs, colBase, colIncrement, colCount, error));
			gp.setSeries(ReportUtil.relativeRegulateString(
				gp.getSeries(), rowSeqs, colBase, colIncrement, colCount, error));
			gp.setValue(ReportUtil.relativeRegulateString(
				gp.getValue(), rowSeqs, colBase, colIncrement, colCount, error));
		}
	}

	/**
	 * 交换列
	 * @param col1 int 列一
	 * @param col2 int 列二
	 */
	protected void exchangeCol(int col1, int col2) {
		// Rewrites references so that columns col1 and col2 trade places in the expressions of
		// each non-null cell, using rowCount as the extent; moveColLeft calls it after physically
		// swapping the two columns.
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null)
					continue;
				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.exchangeColString(cell.getExpString(),
						col1, col2, rowCount));
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.exchangeColString(
						cell.getFormatExp(), col1, col2, rowCount));
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.exchangeColString(
						cell.getIndentExp(), col1, col2, rowCount));
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.exchangeColString(
						cell.getVisibleExp(), col1, col2, rowCount));
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil
						.exchangeColString(cell.getBoldExp(), col1, col2,
						rowCount));
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.exchangeColString(
						cell.getItalicExp(), col1, col2, rowCount));
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.exchangeColString(
						cell.getUnderlineExp(), col1, col2, rowCount));
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.exchangeColString(
						cell.getForeColorExp(), col1, col2, rowCount));
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.exchangeColString(
						cell.getBackColorExp(), col1, col2, rowCount));
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.exchangeColString(
						cell.getFontNameExp(), col1, col2, rowCount));
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.exchangeColString(
						cell.getFontSizeExp(), col1, col2, rowCount));
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.exchangeColString(
						cell.getTipExp(), col1, col2, rowCount));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.exchangeColString(
						cell.getLinkExp(), col1, col2, rowCount));
				}
			}
		}

		// Charts go through a relativeRegulateString overload with the same col1, col2 and
		// rowCount arguments.
		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(gp.getCategory(),
				col1, col2, rowCount));
			gp.setSeries(ReportUtil.relativeRegulateString(gp.getSeries(),
				col1, col2, rowCount));
			gp.setValue(ReportUtil.relativeRegulateString(gp.getValue(),
				col1, col2, rowCount));
		}
	}

	/**
	 * 按偏移量调整单元格各表达式中的相对引用
	 * @param cell NormalCell 单元格
	 * @param rowOff int 行偏移
	 * @param colOff int 列偏移
	 */
	public void adjustCell(NormalCell cell, int rowOff, int colOff) {
		// Shifts the relative references of one cell by rowOff rows and colOff columns, passing
		// the cell itself to ReportUtil along with each expression. The error array is filled by
		// the calls but not inspected here. duplicatePiece and duplicateBandToRoot call this after
		// copying a cell into a new row.
		boolean []error=new boolean[1];

		if (cell.getExpString() != null) {
			cell.setExpString(ReportUtil.relativeRegulateString(cell,
				cell.getExpString(), rowOff, colOff,error));
		}

		if (cell.getFormatExp() != null) {
			cell.setFormatExp(ReportUtil.relativeRegulateString(cell,
				cell.getFormatExp(), rowOff, colOff,error));
		}

		if (cell.getIndentExp() != null) {
			cell.setIndentExp(ReportUtil.relativeRegulateString(cell,
				cell.getIndentExp(), rowOff, colOff,error));
		}

		if (cell.getVisibleExp() != null) {
			cell.setVisibleExp(ReportUtil.relativeRegulateString(cell,
				cell.getVisibleExp(), rowOff, colOff,error));
		}

		if (cell.getBoldExp() != null) {
			cell.setBoldExp(ReportUtil.relativeRegulateString(cell,
				cell.getBoldExp(), rowOff, colOff,error));
		}

		if (cell.getItalicExp() != null) {
			cell.setItalicExp(ReportUtil.relativeRegulateString(cell,
				cell.getItalicExp(), rowOff, colOff,error));
		}

		if (cell.getUnderlineExp() != null) {
			cell.setUnderlineExp(ReportUtil.relativeRegulateString(cell,
				cell.getUnderlineExp(), rowOff, colOff,error));
		}

		if (cell.getForeColorExp() != null) {
			cell.setForeColorExp(ReportUtil.relativeRegulateString(cell,
				cell.getForeColorExp(), rowOff, colOff,error));
		}

		if (cell.getBackColorExp() != null) {
			cell.setBackColorExp(ReportUtil.relativeRegulateString(cell,
				cell.getBackColorExp(), rowOff, colOff,error));
		}

		if (cell.getFontNameExp() != null) {
			cell.setFontNameExp(ReportUtil.relativeRegulateString(cell,
				cell.getFontNameExp(), rowOff, colOff,error));
		}

		if (cell.getFontSizeExp() != null) {
			cell.setFontSizeExp(ReportUtil.relativeRegulateString(cell,
				cell.getFontSizeExp(), rowOff, colOff,error));
		}

		if (cell.getTipExp() != null) {
			cell.setTipExp(ReportUtil.relativeRegulateString(cell,
				cell.getTipExp(), rowOff, colOff,error));
		}
		
		if (cell.getLinkExp() != null) {
			cell.setLinkExp(ReportUtil.relativeRegulateString(cell,
				cell.getLinkExp(), rowOff, colOff,error));
		}
	}

	/**
	 * 将对srcLct的引用调整为对tgtLct的引用
	 * @param srcLct CellLocation
	 * @param tgtLct CellLocation
	 */
	public void adjustReference(CellLocation srcLct, CellLocation tgtLct) {
		// Retargets references to srcLct so they point at tgtLct, in the thirteen expressions of
		// each non-null cell and in the chart strings; unlike the regulate passes it collects no
		// error cells.
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
						cell.getExpString(), srcLct, tgtLct));
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(
						cell.getFormatExp(), srcLct, tgtLct));
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(
						cell.getIndentExp(), srcLct, tgtLct));
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(
						cell.getVisibleExp(), srcLct, tgtLct));
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(
						cell.getBoldExp(), srcLct, tgtLct));
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(
						cell.getItalicExp(), srcLct, tgtLct));
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(
						cell.getUnderlineExp(), srcLct, tgtLct));
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(
						cell.getForeColorExp(), srcLct, tgtLct));
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(
						cell.getBackColorExp(), srcLct, tgtLct));
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(
						cell.getFontNameExp(), srcLct, tgtLct));
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(
						cell.getFontSizeExp(), srcLct, tgtLct));
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
						cell.getTipExp(), srcLct, tgtLct));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
						cell.getLinkExp(), srcLct, tgtLct));
				}
			}
		}

		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(gp.getCategory(),
				srcLct, tgtLct));
			gp.setSeries(ReportUtil.relativeRegulateString(gp.getSeries(),
				srcLct, tgtLct));
			gp.setValue(ReportUtil.relativeRegulateString(gp.getValue(),
				srcLct, tgtLct));
		}
	}
	
	public void exchangeReference(CellLocation lct1, CellLocation lct2) {
		// Passes every expression of each non-null cell, and each chart string, through
		// ReportUtil.exchangeCellString with both locations; exchangeCell calls this after the two
		// cell objects have changed places.
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.exchangeCellString(cell.getExpString(),
						lct1, lct2));
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.exchangeCellString(
						cell.getFormatExp(), lct1, lct2));
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.exchangeCellString(
						cell.getIndentExp(), lct1, lct2));
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.exchangeCellString(
						cell.getVisibleExp(), lct1, lct2));
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.exchangeCellString(
						cell.getBoldExp(), lct1, lct2));
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.exchangeCellString(
						cell.getItalicExp(), lct1, lct2));
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.exchangeCellString(
						cell.getUnderlineExp(), lct1, lct2));
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.exchangeCellString(
						cell.getForeColorExp(), lct1, lct2));
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.exchangeCellString(
						cell.getBackColorExp(), lct1, lct2));
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.exchangeCellString(
						cell.getFontNameExp(), lct1, lct2));
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.exchangeCellString(
						cell.getFontSizeExp(), lct1, lct2));
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.exchangeCellString(
						cell.getTipExp(), lct1, lct2));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.exchangeCellString(
						cell.getLinkExp(), lct1, lct2));
				}
			}
		}

		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.exchangeCellString(gp.getCategory(), lct1, lct2));
			gp.setSeries(ReportUtil.exchangeCellString(gp.getSeries(), lct1, lct2));
			gp.setValue(ReportUtil.exchangeCellString(gp.getValue(), lct1, lct2));
		}
	}
	
	/**
	 * 将对行sr的引用调整为对行tr的引用
	 * @param sr int 源行
	 * @param tr int 目标行
	 */
	public void adjustRowReference(int sr, int tr) {
		// Redirects references from row sr to row tr, passing the current column count maxCol as
		// the width, in all cell expressions and chart strings.
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
						cell.getExpString(), sr, tr, maxCol));
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateString(
						cell.getFormatExp(), sr, tr, maxCol));
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateString(
						cell.getIndentExp(), sr, tr, maxCol));
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateString(
						cell.getVisibleExp(), sr, tr, maxCol));
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateString(
						cell.getBoldExp(), sr, tr, maxCol));
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateString(
						cell.getItalicExp(), sr, tr, maxCol));
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateString(
						cell.getUnderlineExp(), sr, tr, maxCol));
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateString(
						cell.getForeColorExp(), sr, tr, maxCol));
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateString(
						cell.getBackColorExp(), sr, tr, maxCol));
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateString(
						cell.getFontNameExp(), sr, tr, maxCol));
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateString(
						cell.getFontSizeExp(), sr, tr, maxCol));
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
						cell.getTipExp(), sr, tr, maxCol));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
						cell.getLinkExp(), sr, tr, maxCol));
				}
			}
		}

		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(gp.getCategory(),
				sr, tr, maxCol));
			gp.setSeries(ReportUtil.relativeRegulateString(gp.getSeries(),
				sr, tr, maxCol));
			gp.setValue(ReportUtil.relativeRegulateString(gp.getValue(),
				sr, tr, maxCol));
		}
	}

	/**
	 * 使用一个新的序号调整区域交换后的行引用
	 * @param newSeqs int[]
	 */
	private void adjustRowReference(int[] newSeqs) {
		// newSeqs is indexed by the old row number and holds the row that content now occupies, as
		// built in exchangeBand; each expression and chart string passes through
		// ReportUtil.relativeRegulateRowString with it and the column count.
		int r, c;
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (r = 1; r <= rowCount; ++r) {
			for (c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateRowString(
						cell.getExpString(), newSeqs, maxCol));
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil.relativeRegulateRowString(
						cell.getFormatExp(), newSeqs, maxCol));
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil.relativeRegulateRowString(
						cell.getIndentExp(), newSeqs, maxCol));
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil.relativeRegulateRowString(
						cell.getVisibleExp(), newSeqs, maxCol));
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil.relativeRegulateRowString(
						cell.getBoldExp(), newSeqs, maxCol));
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil.relativeRegulateRowString(
						cell.getItalicExp(), newSeqs, maxCol));
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil.relativeRegulateRowString(
						cell.getUnderlineExp(), newSeqs, maxCol));
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil.relativeRegulateRowString(
						cell.getForeColorExp(), newSeqs, maxCol));
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil.relativeRegulateRowString(
						cell.getBackColorExp(), newSeqs, maxCol));
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil.relativeRegulateRowString(
						cell.getFontNameExp(), newSeqs, maxCol));
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil.relativeRegulateRowString(
						cell.getFontSizeExp(), newSeqs, maxCol));
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateRowString(
						cell.getTipExp(), newSeqs, maxCol));
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateRowString(
						cell.getLinkExp(), newSeqs, maxCol));
				}
			}
		}

		int size = getGraphCount();
		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateRowString(gp.getCategory(),
				newSeqs, maxCol));
			gp.setSeries(ReportUtil.relativeRegulateRowString(gp.getSeries(),
				newSeqs, maxCol));
			gp.setValue(ReportUtil.relativeRegulateRowString(gp.getValue(),
				newSeqs, maxCol));
		}
	}

	/**
	 * 插入或删除行后的相对地址调整
	 */
	protected void relativeRegulate(int[] rows, boolean insert, int oldRowCount, List errorCells) {
		// Row counterpart of the column passes: rows lists the affected row numbers, insert tells
		// insertion from deletion, and oldRowCount is the row count before the change. Cells whose
		// rewrite sets error[0] are recorded in errorCells as pre-change clones.
		int rowCount = getRowCount();
		int maxCol = getColCount();
		boolean []error = new boolean[1];

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				if (cell == null) {
					continue;
				}
				NormalCell cellClone = (NormalCell) cell.deepClone();
				boolean isErrRef = false;

				if (cell.getExpString() != null) {
					cell.setExpString(ReportUtil.relativeRegulateString(
						cell.getExpString(), rows, insert, oldRowCount,
						maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFormatExp() != null) {
					cell.setFormatExp(ReportUtil
						.relativeRegulateString(cell.getFormatExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getIndentExp() != null) {
					cell.setIndentExp(ReportUtil
						.relativeRegulateString(cell.getIndentExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getVisibleExp() != null) {
					cell.setVisibleExp(ReportUtil
						.relativeRegulateString(cell.getVisibleExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBoldExp() != null) {
					cell.setBoldExp(ReportUtil
						.relativeRegulateString(cell.getBoldExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getItalicExp() != null) {
					cell.setItalicExp(ReportUtil
						.relativeRegulateString(cell.getItalicExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getUnderlineExp() != null) {
					cell.setUnderlineExp(ReportUtil
						.relativeRegulateString(cell.getUnderlineExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getForeColorExp() != null) {
					cell.setForeColorExp(ReportUtil
						.relativeRegulateString(cell.getForeColorExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getBackColorExp() != null) {
					cell.setBackColorExp(ReportUtil
						.relativeRegulateString(cell.getBackColorExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontNameExp() != null) {
					cell.setFontNameExp(ReportUtil
						.relativeRegulateString(cell.getFontNameExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getFontSizeExp() != null) {
					cell.setFontSizeExp(ReportUtil
						.relativeRegulateString(cell.getFontSizeExp(),
						rows, insert, oldRowCount, maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (cell.getTipExp() != null) {
					cell.setTipExp(ReportUtil.relativeRegulateString(
						cell.getTipExp(), rows, insert, oldRowCount,
						maxCol, error));
					if (error[0])
						isErrRef = true;
				}
				
				if (cell.getLinkExp() != null) {
					cell.setLinkExp(ReportUtil.relativeRegulateString(
						cell.getLinkExp(), rows, insert, oldRowCount,
						maxCol, error));
					if (error[0])
						isErrRef = true;
				}

				if (isErrRef) {
					errorCells.add(cellClone);
				}
			}
		}
		// Chart strings get the same row rewrite; their error flags are not recorded.
		int size = getGraphCount();

		for (int i = 0; i < size; i++) {
			GraphProperty gp = (GraphProperty) graphList.get(i);
			gp.setCategory(ReportUtil.relativeRegulateString(gp.getCategory(),
				rows, insert, oldRowCount, maxCol, error));
			gp.setSeries(ReportUtil.relativeRegulateString(gp.getSeries(),
				rows, insert, oldRowCount, maxCol, error));
			gp.setValue(ReportUtil.relativeRegulateString(gp.getValue(),
				rows, insert, oldRowCount, maxCol, error));
		}
	}

	NormalCell getNormalCell(int row, int col) {
		// Casts straight from cellMatrix; the scanning loops in this class skip a null result,
		// while the band queries, exchangeBand and prepareCalculate call methods on the result
		// without a check.
		return (NormalCell) cellMatrix.get(row, col);
	}

	//同级父格，如父格在levelDiff行级以上。
	public int getParent(int row, int levelDiff) {
		// Walks upward from the row above for the nearest row whose level is exactly levelDiff
		// less than this row's. With levels 0,1,2,2,1 for rows 1 to 5, getParent(4, 1) looks for
		// level 1, passes row 3 (level 2) and returns 2. Returns the row itself when levelDiff is
		// 0 and -1 when no such row exists above.
		if (levelDiff == 0)
			return row;
		int plevel = getRowLevel(row) - levelDiff;
		for (--row; row > 0; --row) {
			if (getRowLevel(row) == plevel) {
				return row;
			}
		}
		return -1;
	}

	// 取指定行所属的扩展
	public Band getBand(int row) {
		// Finds the band start with getBandStartRow, then scans down for the first row shallower
		// than the given row's level; the row before it ends the band. With levels 0,1,2,2,1, row
		// 4 gives start 3 and end 4. If no shallower row follows, the band constructed with
		// rowCount is returned unchanged.
		int ml = getRowLevel(row);
		row = getBandStartRow(row);
		int rowCount = getRowCount();
		Band band = new Band(row, rowCount);
		for (++row; row <= rowCount; ++row) {
			int level = getRowLevel(row);
			if (level < ml) {
				band.end = row - 1;
				return band;
			}
		}
		return band;
	}
	
	public int getBandStartRow(int row) {
		// Climbs while rows are at least as deep as this one; the row below the first shallower
		// row starts the band, and 1 is returned when none exists above. With levels 0,1,2,2,1,
		// row 4 stops at row 2 (level 1) and returns 3.
		int level = getRowLevel(row);
		for (--row; row > 0; --row) {
			if (getRowLevel(row) < level) {
				return row + 1;
			}
		}
		return 1;
	}
	
	public int getSubEndRow(int row) {
		// Scans down for the first row at this row's level or shallower; the row before it is the
		// last row nested under this one. With levels 0,1,2,2,1, row 2 stops at row 5 and returns
		// 4, while row 3 stops at row 4 and returns 3, meaning it has no nested rows.
		int level = getRowLevel(row);
		int rowCount = getRowCount();
		for (int r = row + 1; r <= rowCount; r++) {
			if (getRowLevel(r) <= level){
				return r - 1;
			}
		}
		return rowCount;
	}

	// 取指定行的BandStruct
	public BandStruct getBandStruct(int row) {
		// Builds the band tree recursively from the band start: the first main cell found in the
		// start row, or failing that in a later row of the same level, becomes bs.mainCell; each
		// deeper run of rows becomes a sub-BandStruct from a recursive call, and the band ends at
		// the row before the first shallower row.
		row = getBandStartRow(row);
		int rowCount = getRowCount();
		int colCount = getColCount();
		int ml = getRowLevel(row);
		BandStruct bs = new BandStruct(row, rowCount);
		ArrayList<BandStruct> subList = new ArrayList<BandStruct>();
		//先确定是否有主格
		for (int c = 1; c <= colCount; ++c) {
			NormalCell cell = getNormalCell(row, c);
			// Cells are used without a null check, so every cell in the scanned rows must exist.
			if (cell.isMainCell()) {
				bs.mainCell = cell;
				break;
			}
		}
		
		for (++row; row <= rowCount; ++row) {
			int level = getRowLevel(row);
			if (level < ml) {
				bs.endRow = row - 1;
				break;
			} else if (level == ml) {
				if (bs.mainCell == null) {
					for (int c = 1; c <= colCount; ++c) {
						NormalCell cell = getNormalCell(row, c);
						if (cell.isMainCell()) {
							bs.mainCell = cell;
							break;
						}
					}
				}
			} else {
				BandStruct subBs = getBandStruct(row);
				subList.add(subBs);
				// Jumps to the sub-band's last row; the loop's ++row then lands on the first row
				// after it, so nested rows are not scanned twice.
				row = subBs.endRow;
			}
		}
		
		// subs is assigned only when at least one sub-band was found.
		if (subList.size() > 0) {
			BandStruct[] subs = new BandStruct[subList.size()];
			subList.toArray(subs);
			bs.subs = subs;
		}
		return bs;
	}
	
	public NormalCell getBandMainCell(int row) {
		// Looks for a main cell in rows of the same level as row, first from row upward and then
		// below it, stopping in each direction at the first shallower row; deeper rows in between
		// are passed over. Returns null when the band has no main cell.
		int ml = getRowLevel(row);
		int colCount = getColCount();
		for (int r = row; r > 0; r--) {
			int level = getRowLevel(r);
			if (level == ml) {
				for (int c = 1; c <= colCount; c++) {
					NormalCell cell = getNormalCell(r, c);
					if (cell.isMainCell()) {
						return cell;
					}
				}
			} else if (level < ml) {
				break;
			}
		}
		
		int rowCount = getRowCount();
		for (int r = row + 1; r <= rowCount; r++) {
			int level = getRowLevel(r);
			if (level == ml) {
				for (int c = 1; c <= colCount; c++) {
					NormalCell cell = getNormalCell(r, c);
					if (cell.isMainCell()) {
						return cell;
					}
				}
			} else if (level < ml) {
				break;
			}
		}
		
		return null;
	}
	
	//复制一段区域到endRow之后
	void duplicatePiece(int startRow, int endRow) {
		// Copies rows startRow..endRow into new rows inserted right after endRow. For startRow 3
		// and endRow 5, count is 3, the copies fill rows 6 to 8, and each copied cell's references
		// are shifted down by 3 rows through adjustCell.
		int count = endRow - startRow + 1;
		int newStart = endRow + 1;
		int newEnd = endRow + 1 + endRow - startRow;
		insertRow(newStart, count);
		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		for (int r = newStart, sr = startRow; r <= newEnd; r++, sr++) {
			// Column 0 holds the row header cell; it takes the source row's values and then its
			// new row number.
			RowCell rc = (RowCell) cellMatrix.get(r, 0);
			RowCell srcRowCell = (RowCell) cellMatrix.get(sr, 0);
			rc.set(srcRowCell);
			rc.setRow(r);
			
			// colSize counts column 0, so c runs over data columns 1 to colSize - 1.
			for (int c = 1; c < colSize; ++c) {
				NormalCell cell = (NormalCell) cellMatrix.get(r, c);
				NormalCell srcCell = (NormalCell) cellMatrix.get(sr, c);
				// The cell object created by insertRow stays in place and takes its values from
				// srcCell through set; setRow must follow so the cell reports its new row before
				// adjustCell shifts its references.
				cell.set(srcCell);
				cell.setRow(r);
				
				adjustCell(cell, count, 0);
			}
		}
	}
	
	// 在targetRow处插入行，将指定的扩展复制过去并把它的层次调整为以根为起点
	void duplicateBandToRoot(int startRow, int endRow, int targetRow) {
		// Inserts count rows at targetRow and copies the band into them, lowering each copied
		// level by the level of the band's first row so that row becomes level 0.
		int count = endRow - startRow + 1;
		insertRow(targetRow, count);
		
		// insertRow pushes a source at or below targetRow down by count rows, so its bounds move
		// too. Example: startRow 5, endRow 6 and targetRow 2 give count 2, the source at rows 7
		// and 8, and rowOff 2 - 7 = -5.
		if (startRow >= targetRow) {
			startRow += count;
			endRow += count;
		}
		
		int levelDiff = getRowLevel(startRow);
		int rowOff = targetRow - startRow;
		Matrix cellMatrix = this.cellMatrix;
		int colSize = cellMatrix.getColSize();
		for (int r = targetRow, sr = startRow; sr <= endRow; r++, sr++) {
			RowCell rc = (RowCell) cellMatrix.get(r, 0);
			RowCell srcRowCell = (RowCell) cellMatrix.get(sr, 0);
			rc.set(srcRowCell);
			rc.setRow(r);
			int level = rc.getLevel() - levelDiff;
			rc.setLevel(level);
			
			for (int c = 1; c < colSize; ++c) {
				NormalCell cell = (NormalCell) cellMatrix.get(r, c);
				NormalCell srcCell = (NormalCell) cellMatrix.get(sr, c);
				cell.set(srcCell);
				cell.setRow(r);
				
				adjustCell(cell, rowOff, 0);
				// Copied rows that end up at level 0 lose their main-cell flag.
				if (level == 0 && cell.isMainCell()) {
					cell.setMainCell(false);
				}
			}
		}
	}

	/**
	 * Swaps the row area r1..r2 with the later area r3..r4, then rewrites row references through a
	 * map from old to new row numbers.
	 */
	void exchangeBand(int r1, int r2, int r3, int r4) {
		// 合并格跨到第二个区域时，把合并转移到第二个区域的首行
		int colCount = getColCount();
		for (int c = 1; c <= colCount; ++c) {
			NormalCell cell = getNormalCell(r1, c);
			int rowMergeCount = cell.getRowMergedCount();
			// A merge starting in row r1 whose last covered row, r1 + rowMergeCount - 1, is at or
			// past r4 spans into the second area, so the merge counts move to the cell in row r3
			// before the swap; c then skips the merged columns.
			if (rowMergeCount > 1 && r1 + rowMergeCount > r4) {
				int colMergeCount = cell.getColMergedCount();
				cell.setRowMergedCount(1);
				cell.setColMergedCount(1);
				NormalCell cell2 = getNormalCell(r3, c);
				cell2.setRowMergedCount(rowMergeCount);
				cell2.setColMergedCount(colMergeCount);
				c += colMergeCount - 1;
			}
		}
		cellMatrix.exchangeArea(r1, r2, r3, r4);
		adjustRow(r1);
		
		// newSeqs[old row] holds the new row and is sized so row numbers index it directly.
		// Example r1=2, r2=3, r3=5, r4=7: rows 5..7 map to 2..4, the middle row 4 maps to 5, and
		// rows 2..3 map to 6..7.
		int []newSeqs = new int[getRowCount() + 1];
		int tr = r1;//表示新格插入的行号。
		for (int r = r3; r <= r4; r++,tr++) newSeqs[r] = tr;
		// When both areas have the same length the middle rows keep their place and tr jumps to
		// r3, so the first area maps onto the second area's old rows; those middle rows, like rows
		// outside r1..r4, keep the default 0 entry.
		if (r2 - r1 != r4 - r3) {
			for (int r = r2 + 1; r < r3; r++,tr++) {
				newSeqs[r] = tr;
			}
		} else {
			tr = r3;
		}
		for (int r = r1; r <= r2; r++,tr++) newSeqs[r] = tr;
		adjustRowReference(newSeqs);
	}

	//比较两个结构是否相同,相同时返回true.
	//首尾的0级行不参与比较，其余各行的级别相同才是同构。
	
	boolean isHomostruct(DataCalc dc) {
		// Compares the row-level shapes of two reports: trailing level-0 rows are dropped, leading
		// level-0 rows skipped, and the remaining spans must match in length and level row by row.
		// Two reports made only of level-0 rows match; one such report against a non-empty one
		// does not. Example: levels 0,1,2,0 and 0,0,1,2,0,0 both reduce to 1,2 and match.
		Matrix matrix1 = cellMatrix;
		Matrix matrix2 = dc.cellMatrix;
		int count1 = getRowCount();
		int count2 = dc.getRowCount();
		int r1 = 1,r2 = 1;
		
		while (count1 > 0 && getRowLevel(count1) == 0)
			--count1;
		while (count2 > 0 && dc.getRowLevel(count2) == 0)
			--count2;
		if ( count1 < 1) {
			if ( count2 < 1) return true;
			else return false;
		}else if ( count2 < 1)
			return false;
		while (r1 < count1 && getRowLevel(r1) == 0) ++r1;
		while (r2 < count2 && dc.getRowLevel(r2) == 0) ++r2;
		// Spans of different length cannot match, and this check also keeps the pairwise loop
		// below from running past either report.
		if (count1 - r1 != count2 - r2) return false;
		while (true) {
			if (r1 > count1) return true;
			if (getRowLevel(r1) != dc.getRowLevel(r2)) return false;
			++r1;
			++r2;
		}
	}
	
	/**
	 * 在多行中插入列
	 * @param rows int[] 行序号，按从小到大的顺序排列
	 * @param col int 列
	 * @param colCount int 要插入的列数
	 */
	public void insertColInRow(int[]rows, int col, int colCount) {
		// Grows the matrix by colCount columns at its right edge; in each row listed in rows,
		// cells from col onward move right by colCount and new cells fill col..col+colCount-1,
		// while every other row only gets new cells in the added columns. Example: matrix column
		// size 6 (data columns 1 to 5), col 3, colCount 2: columns 6 and 7 are added and a listed
		// row's cells 3..5 move to 5..7.
		if (colCount < 1) return;
		int rowCount = rows.length;
		// preColCount is the matrix column size including column 0, so it is also the index of the
		// first added column; rearColCount is the old last data column.
		int preColCount = cellMatrix.getColSize();
		int rearColCount = preColCount - 1;
		int afterColCount = rearColCount + colCount;
		cellMatrix.addCols(colCount);
		
		for (int c = preColCount; c <= afterColCount; ++c) {
			cellMatrix.set(0, c, newColCell(c));
		}
		int rr = 0;
		int endCol = col + colCount;
		for (int i = 0; i < rowCount; i++) {
			int insertRow = rows[i];
			// rr is the last listed row handled, so rows must be ascending; rows between two
			// listed rows get new cells in the added columns only.
			for (int r = rr + 1; r < insertRow; ++r) {
				for (int c = preColCount; c <= afterColCount; ++c) {
					cellMatrix.set(r, c, newCell(r, c));
				}
			}
			// Moving from the right end leftward keeps each cell from being overwritten before it
			// is moved.
			for (int c = afterColCount; c >= endCol; --c) {
				INormalCell cell = getCell(insertRow, c - colCount);
				cell.setCol(c);
				cellMatrix.set(insertRow, c, cell);
			}
			for (int c = col; c < endCol; ++c) {
				cellMatrix.set(insertRow, c, newCell(insertRow, c));
			}
			rr = insertRow;
		}
		int newRowCount = cellMatrix.getRowSize();
		// Rows after the last listed row, up to the end of the matrix, also get new cells in the
		// added columns.
		for (int r = rr + 1;r<newRowCount;++r){
			for (int c = preColCount; c <= afterColCount; ++c) {
				cellMatrix.set(r, c, newCell(r, c));
			}
		}
		
		// 调整公式
		relativeRegulate(rows, col, colCount, rearColCount, new ArrayList());
	}

	/**
	 * 撤消在多行中插入列
	 * @param rows int[] 行序号，按从小到大的顺序排列
	 * @param col int 列
	 * @param colCount int 插入的列数
	 */
	public void undoInsertColInRow(int[] rows, int col, int colCount) {		
		// Reverses insertColInRow: in each listed row the cells from col + colCount to the last
		// column slide back left by colCount, overwriting the inserted ones, then the trailing
		// colCount columns are dropped from the matrix and references are shifted back with a
		// negative increment.
		int preColCount = getColCount();
		int endCol = col + colCount;
		int rowCount = rows.length;
		for (int i = 0; i < rowCount; i++) {
			int row = rows[i];
			for (int c = endCol; c <= preColCount; ++c) {
				INormalCell cell = getCell(row, c);
				cell.setCol(c - colCount);
				cellMatrix.set(row, c - colCount, cell);
			}
		}

		// 去掉列
		cellMatrix.deleteCols(preColCount - colCount + 1, colCount);

		// 调整公式
		relativeRegulate(rows, col, -colCount, preColCount, new ArrayList());
	}

	/**
	 * 在多行中从指定列起右移一列，最后一列被移除
	 * @param rows int[] 行序号，按从小到大的顺序排列
	 * @param col int 列
	 * @return List 被移除的最后一列的格子
	 */
	public List moveColInRow(int[] rows, int col) {
		// Shifts the cells of each listed row one column right from col, dropping the last
		// column's cell and leaving a new cell at col; the table width does not change. The
		// dropped cells are returned for undoMoveColInRow.
		Matrix cellMatrix = this.cellMatrix;
		int rowCount = rows.length;
		int colCount = getColCount();
		ArrayList removeCells = new ArrayList(rowCount);

		for (int i = 0; i < rowCount; i++) {
			int row = rows[i];
			// Recorded before the shift overwrites that slot; the cell object itself keeps its old
			// row and column, which undoMoveColInRow uses to put it back.
			removeCells.add(getCell(row, colCount));
			for (int c = colCount; c > col; --c) {
				INormalCell cell = getCell(row, c - 1);
				cell.setCol(c);
				cellMatrix.set(row, c, cell);
			}

			cellMatrix.set(row, col, newCell(row, col));
		}

		// 调整公式
		relativeRegulate(rows, col, 1, colCount, new ArrayList());
		return removeCells;
	}

	/**
	 * 撤消在多行中移动列
	 * @param rows int[] 行序号，按从小到大的顺序排列
	 * @param col int 列
	 * @param removeCells List 移动时被移除的格子
	 */
	public void undoMoveColInRow(int[] rows, int col, List removeCells) {
		// Reverses moveColInRow: the new cell at col is saved, cells slide left one place, the
		// saved cell goes to the last column, references are shifted back, and finally each
		// dropped cell is written back at its stored coordinates, replacing that saved cell.
		Matrix cellMatrix = this.cellMatrix;
		int colCount = getColCount();
		int rowCount = rows.length;

		for (int i = 0; i < rowCount; i++) {
			int row = rows[i];
			INormalCell tmp = getCell(row, col);
			for (int c = col; c < colCount; ++c) {
				INormalCell cell = getCell(row, c + 1);
				cell.setCol(c);
				cellMatrix.set(row, c, cell);
			}

			tmp.setCol(colCount);
			cellMatrix.set(row, colCount, tmp);
		}

		// 调整公式
		relativeRegulate(rows, col, -1, colCount, new ArrayList());

		// Restored only after relativeRegulate, so these cells keep the expressions they had when
		// they were dropped and are not rewritten again.
		int size = removeCells.size();
		for (int i = 0; i < size; i++) {
			INormalCell cell = (INormalCell) removeCells.get(i);
			cellMatrix.set(cell.getRow(), cell.getCol(), cell);
		}
	}

	/**
	 * 在多行中删除指定行内的多列
	 * @param rows int[] 行，按从小到大的顺序排列
	 * @param col int 列
	 * @param colCount int 要删除的列数
	 * @return List 删除操作引起的Ref#格
	 */
	public List removeColInRow(int[] rows, int col, int colCount) {
		// Returns null, not an empty list, when colCount is below 1.
		if (colCount < 1) return null;
		
		Matrix cellMatrix = this.cellMatrix;
		int rowCount = rows.length;
		int preColCount = getColCount();
		int endCol = col + colCount;

		// In each listed row, cells from col + colCount onward slide left by colCount over the
		// removed ones, and new cells fill the freed trailing columns. Example: 6 data columns,
		// col 2, colCount 2: cells 4..6 move to 2..4 and columns 5 and 6 get new cells.
		for (int i = 0; i < rowCount; i++) {
			int row = rows[i];
			// 删除并调整列
			for (int c = endCol; c <= preColCount; ++c) {
				INormalCell cell = getCell(row, c);
				cell.setCol(c - colCount);
				cellMatrix.set(row, c - colCount, cell);
			}

			// 补空格
			for (int c = preColCount - colCount + 1; c <= preColCount; ++c) {
				cellMatrix.set(row, c, newCell(row, c));
			}
		}

		// Receives pre-change clones of cells whose rewrite raised an error; undoRemoveColInRow
		// takes such a list back as errorRefCells.
		List errorCells = new ArrayList();// 收集删除操作产生的Ref#格

		// 调整所有的单元格对除本次操作以外的其它区域的引用
		relativeRegulate(rows, col, -colCount, preColCount, errorCells);
		return errorCells;
	}

	/**
	 * 撤消在多行中删除列
	 * @param rows int[] 行，按从小到大的顺序排列
	 * @param col int 列
	 * @param colCount int 删除的列数
	 * @param errorRefCells List 删除前因引用该区域而出错的格子
	 * @param removeCells INormalCell[] 删除前的格子
	 */
	public void undoRemoveColInRow(int[] rows, int col, int colCount,
			List errorRefCells, INormalCell[] removeCells) {
		// Reverses removeColInRow in a fixed order: references are shifted right first, while
		// cells still sit in their post-removal places; then the saved error cells overwrite their
		// rewritten versions; then listed rows slide right to reopen the gap; and finally the
		// removed cells are put back at their stored coordinates.
		Matrix cellMatrix = this.cellMatrix;
		int preColCount = getColCount();
		int endCol = col + colCount;

		// 调整公式
		relativeRegulate(rows, col, colCount, preColCount, new ArrayList());

		// 恢复出错单元格
		if (errorRefCells != null) {
			int size = errorRefCells.size();
			for (int i = 0; i < size; i++) {
				// The clones carry the row and column they had after the removal, which still
				// match the grid here because columns have not yet been moved back.
				NormalCell cell = (NormalCell) errorRefCells.get(i);
				NormalCell old = getNormalCell(cell.getRow(), cell.getCol());
				old.set(cell);
			}
		}

		int rowCount = rows.length;
		// 先调整列
		for (int i = 0; i < rowCount; i++) {
			int sr = rows[i];

			// 腾出列
			for (int c = preColCount; c >= endCol; --c) {
				// Right to left so no cell is overwritten before it moves; the cells added at the
				// end during removal are overwritten here.
				INormalCell cell = getCell(sr, c - colCount);
				cell.setCol(c);
				cellMatrix.set(sr, c, cell);
			}
		}

		// 恢复列
		int size = removeCells.length;
		// removeCells is used without a null check, unlike errorRefCells above.
		for (int i = 0; i < size; i++) {
			INormalCell cell = removeCells[i];
			cellMatrix.set(cell.getRow(), cell.getCol(), cell);
		}
	}
	
	/**
	 * 返回报表的矩阵
	 * @return 报表的矩阵
	 */
	public Matrix getCellMatrix() {
		// Returns the matrix field itself, so edits made through it skip the reference rewriting
		// done by the structural methods.
		return cellMatrix;
	}
	
	public void prepareCalculate() {
		// Calls prepareCalculate on every data cell with no null check, so the grid must be fully
		// populated.
		int rowCount = getRowCount();
		int maxCol = getColCount();

		for (int r = 1; r <= rowCount; ++r) {
			for (int c = 1; c <= maxCol; ++c) {
				NormalCell cell = getNormalCell(r, c);
				cell.prepareCalculate();
			}
		}
	}
	
	/**
	 * 列左移
	 * @param col int
	 */
	public void moveColLeft(int col) {
		// Swaps column col with col - 1 in the matrix, header cells in row 0 included, resets each
		// moved cell's column number, and finally rewrites expressions with exchangeCol so
		// references follow the swap. For col 4, columns 3 and 4 trade places.
		Matrix cellMatrix = this.cellMatrix;
		int prevCol = col - 1;
		cellMatrix.exchangeCol(prevCol, col);

		IColCell colCell = (IColCell)cellMatrix.get(0, prevCol);
		colCell.setCol(prevCol);

		colCell = (IColCell)cellMatrix.get(0, col);
		colCell.setCol(col);
		
		INormalCell cell; 
		int rowSize = cellMatrix.getRowSize();
		// Each moved cell's stored column is set to its new index, row by row down the whole
		// matrix.
		for (int r = 1; r < rowSize; ++r) {
			cell = (INormalCell) cellMatrix.get(r, prevCol);
			cell.setCol(prevCol);

			cell = (INormalCell) cellMatrix.get(r, col);
			cell.setCol(col);
		}
		
		exchangeCol(prevCol, col);
	}
	
	public void exchangeCell (CellLocation lct1, CellLocation lct2) {
		// Swaps two cell objects and their stored coordinates, then calls exchangeReference so
		// expressions naming either location are rewritten as well.
		int r1 = lct1.getRow(); 
		int c1 = lct1.getCol();
		int r2 = lct2.getRow(); 
		int c2 = lct2.getCol();
		INormalCell cell1 = (INormalCell)cellMatrix.get(r1, c1);
		INormalCell cell2 = (INormalCell)cellMatrix.get(r2, c2);
		
		cell1.setRow(r2);
		cell1.setCol(c2);
		cell2.setRow(r1);
		cell2.setCol(c1);
		cellMatrix.set(r1, c1, cell2);
		cellMatrix.set(r2, c2, cell1);
		
		exchangeReference(lct1, lct2);
	}

	/**
	 * 复制出只含指定行区域的数据，首尾各保留一个0级行，中间各行取消关联
	 * @param srcStart int 开始行
	 * @param srcEnd int 结束行
	 * @return DataCalc
	 */
	DataCalc fileDuplicate(int srcStart, int srcEnd) {
		// Finds the shallowest level inside srcStart..srcEnd; after the copy the middle rows are
		// lifted so that level becomes 1.
		int minLevel = getRowLevel(srcStart);
		for (int r = srcStart + 1; r <= srcEnd; ++r) {
			int l = getRowLevel(r);
			if (l < minLevel) minLevel = l;
		}

		DataCalc newDc = (DataCalc)deepClone();
		// Trims a deep clone so the selected rows start at row 2: with srcStart 1 a blank row is
		// added above, with srcStart 2 nothing changes, and otherwise the rows between row 1 and
		// srcStart are removed, leaving row 1 as the leading row.
		if (srcStart == 1) {
			newDc.insertRow(1);
		} else if (srcStart > 2) {
			newDc.removeRow(2, srcStart - 2);
		}
		
		int rowCount = getRowCount();
		int colCount = getColCount();
		
		// rowCount is this report's count, and the last original row serves as the trailing row:
		// when the selection ends there a row is appended; otherwise removal starts at srcEnd + (2
		// - srcStart), the new position of the row after srcEnd. Example: with 10 rows and
		// selection 4..6, the copy keeps original rows 1, 4, 5, 6 and 10.
		if (srcEnd == rowCount) {
			newDc.addRow();
		} else if (srcEnd < rowCount - 1) {
			newDc.removeRow(srcEnd + 1 + (2 - srcStart), rowCount - srcEnd - 1);
		}
		
		int newRowCount = newDc.getRowCount();
		// Both border rows are forced to level 0, whatever their original level.
		newDc.getRowCell(1).setLevel(0);
		newDc.getRowCell(newRowCount).setLevel(0);
		
		// Example: minLevel 3 gives diff 2, so middle rows at levels 3 and 4 become 1 and 2.
		if (minLevel > 1) {
			int diff = minLevel - 1;
			for (int r = 2; r < newRowCount; ++r) {
				IRowCell rc = newDc.getRowCell(r);
				rc.setLevel(rc.getLevel() - diff);
			}
		}

		// Only the middle rows are unlinked via setUnlinkage; the border rows are left as they
		// are.
		for (int r = 2; r < newRowCount; ++r) {
			for (int c = 1; c <= colCount; ++c) {
				newDc.getNormalCell(r, c).setUnlinkage();
			}
		}
		
		return newDc;
	}
	
	void modifyCellSetRef(DataCalc dc) {
		// Points every data cell, rows and columns from 1, at dc through setCellSet; the header
		// row 0 and column 0 are skipped.
		Matrix cellMatrix = this.cellMatrix;
		int rowSize = cellMatrix.getRowSize();
		int colSize = cellMatrix.getColSize();
		for (int r = 1; r < rowSize; ++r) {
			for (int c = 1; c < colSize; ++c) {
				NormalCell cell = (NormalCell) cellMatrix.get(r, c);
				cell.setCellSet(dc);
			}
		}
	}
}
