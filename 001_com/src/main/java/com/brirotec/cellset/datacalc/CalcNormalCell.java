/*
 * Represents one cell of an expanded calculation grid: it points at a template NormalCell
 * (srcCell), keeps its own grid row, a cached value, bit flags and an optional private copy
 * (selfCell). When selfCell is present it overrides srcCell for the expression and most style
 * properties; otherwise reads and writes go to srcCell, which other calculated cells may share.
 * Evaluation runs through the owning CalcCellSet. calculate() pushes the cell on the set's
 * reference stack, makes it the current cell, evaluates the expression and caches the result.
 * Expressions are stored in source form, with source-cell references and optional [distance]
 * suffixes. dispExpToCalcExp and calcExpToDispExp translate between that form and the grid
 * references a user sees.
 */
package com.brirotec.cellset.datacalc;

import com.brirotec.cellset.CellGraphConfig;
import com.brirotec.cellset.CellStyle;
import com.brirotec.cellset.ICellSet;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IStyleCell;
import com.brirotec.common.ByteArrayInputRecord;
import com.brirotec.common.ByteArrayOutputRecord;
import com.brirotec.common.CellLocation;
import com.brirotec.common.Escape;
import com.brirotec.common.IRecord;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.common.Sentence;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.EditStyle;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.KeyWord;
import com.brirotec.dm.ObjectReader;
import com.brirotec.dm.ObjectWriter;
import com.brirotec.dm.Sequence;
import com.brirotec.expression.Expression;
import com.brirotec.resources.EngineMessage;
import com.brirotec.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 报表计算时使用的单元格计算对象
 *
 */
public class CalcNormalCell implements IStyleCell {
	private static final long serialVersionUID = 67239970L;

	/**
	 * Bits of the state field. STATE_VALPREFIX sits in a high bit away from the two calculation
	 * flags, and each setter below changes only its own bit.
	 */
	private static final int STATE_CALCULATED = 0x01; //单元格已计算 
	private static final int STATE_ERROR = 0x02; //单元格计算出错
	private static final int STATE_VALPREFIX = 0x01000000; //值文本编辑前先输入了'

	/**
	 * Template cell this calculated cell was expanded from; several calculated cells can hold the
	 * same instance, which setHomeCellError and calculateCalcCell detect by reference comparison.
	 */
	private NormalCell srcCell;

	/**
	 * Only the row is stored here; the column always comes from srcCell, so getCellId combines
	 * this grid row with the source column.
	 */
	private int row; //单元格所在格网的行号

	/**
	 * Cached result; meaningful when STATE_CALCULATED is set, and also written directly by
	 * setValue, setRealValue and setValueOnly.
	 */
	private Object calcVal;
	/**
	 * Private override copy of the source; null means the cell follows srcCell. setIndependentCell
	 * creates or drops it.
	 */
	private NormalCell selfCell;

	/**
	 * Combination of the STATE_* bits; serialized as a whole int by every write path.
	 */
	private int state;

	/**
	 * Leaves every field empty; readExternal fills all of them, while fillRecord and read do not
	 * set srcCell, so setSourceCell must follow those two.
	 */
	public CalcNormalCell() {
	}

	/**
	 * Starts with the source's own row as the grid row; expansion code can move it later with
	 * setRow.
	 */
	public CalcNormalCell(NormalCell cell) {
		this.srcCell = cell;
		this.row = cell.getRow();
	}

	/**
	 * selfCell is still null here, so set() builds a fresh NormalCell copy of the other cell's
	 * override instead of sharing it.
	 */
	public CalcNormalCell(CalcNormalCell cell) {
		set(cell);
	}

	/**
	 * 把指定单元格赋值给自己
	 * @param cell 单元格
	 */
	public void set(CalcNormalCell cell) {
		// srcCell is shared by reference, while selfCell is copied, so later edits to this cell's
		// override do not reach the other cell.
		srcCell = cell.srcCell;
		row = cell.row;

		calcVal = cell.calcVal;
		// Three cases: create a copy when only the other cell has an override, copy into the
		// existing object when both have one, and drop ours when the other has none.
		if (selfCell == null) {
			if (cell.selfCell != null)
				selfCell = new NormalCell(cell.selfCell);
		} else if (cell.selfCell != null) {
			selfCell.set(cell.selfCell);
		} else {
			selfCell = null;
		}

		state = cell.state;
	}

	/**
	 * 把指定单元格赋值给自己
	 * @param cell 单元格
	 * @param isSet 为true时把指定单元格的源格内容复制到自己的源格中，否则直接引用指定单元格的源格
	 */
	public void set(CalcNormalCell cell, boolean isSet) {
		// With isSet true the other source's content is copied into the existing srcCell object,
		// which needs srcCell non-null and is seen by every calculated cell sharing that source;
		// with false this cell just points at the other source.
		if (isSet) {
			srcCell.set(cell.srcCell);
		} else {
			srcCell = cell.srcCell;
		}

		row = cell.row;

		calcVal = cell.calcVal;
		if (selfCell == null) {
			if (cell.selfCell != null)
				selfCell = new NormalCell(cell.selfCell);
		} else if (cell.selfCell != null) {
			selfCell.set(cell.selfCell);
		} else {
			selfCell = null;
		}

		state = cell.state;
	}

	/**
	 * 带有计算值的深拷贝
	 */
	public Object deepClone() {
		// Goes through the copy constructor, so calcVal and srcCell are the same references and
		// only selfCell is duplicated.
		return new CalcNormalCell(this);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// A leading format byte of 1 is written; readExternal reads it and discards it. Field
		// order here must match readExternal exactly.
		out.writeByte(1);
		out.writeObject(srcCell);
		out.writeInt(row);
		out.writeObject(calcVal);
		out.writeObject(selfCell);
		out.writeInt(state);
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();
		srcCell = (NormalCell) in.readObject();
		row = in.readInt();
		calcVal = in.readObject();
		selfCell = (NormalCell) in.readObject();
		state = in.readInt();
	}

	/**
	 * 序列化成字节数组，不包含源格
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		// Writes row, calcVal, selfCell and state in that order and leaves srcCell out; fillRecord
		// reads the same order.
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeInt(row);
		out.writeObject(calcVal, true);

		out.writeRecord(selfCell);
		out.writeInt(state);

		return out.toByteArray();
	}

	/**
	 * 用传入的字节数组填充自己，源格需另行设置
	 * @param buf  待填充的字节数组
	 * @throws IOException, ClassNotFoundException
	 */
	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		// Reads must mirror serialize: row, value, override cell, state. Any reordering corrupts
		// the following fields.
		row = in.readInt();
		calcVal = in.readObject(true);

		selfCell = (NormalCell) in.readRecord(new NormalCell());
		state = in.readInt();
	}

	/**
	 * 把自己写入到输出流中
	 * @param out 输出流
	 * @throws IOException 写出发生错误时抛出此异常
	 */
	public void write(ObjectWriter out) throws IOException {
		// Stream layout is state, value, then the override cell as a byte array (null when there
		// is none); row and srcCell are not written.
		out.writeInt(state);
		out.writeObject(calcVal);

		byte[] bts = null;
		if (selfCell != null) {
			ByteArrayOutputRecord bout = new ByteArrayOutputRecord();
			bout.writeRecord(selfCell);
			bts = bout.toByteArray();
		}
		out.writeBytes(bts);
	}


	/**
	 * 从输入流中读取自己
	 * @param in 输入流
	 * @throws IOException 读取发生错误时抛出此异常
	 */
	public void read(ObjectReader in) throws IOException, ClassNotFoundException {
		// When the stored byte array is null, selfCell is left as it was rather than set to null.
		state = in.readInt();
		calcVal = in.readObject();

		byte[] bts = in.readByteArray();
		if (bts != null) {
			ByteArrayInputRecord bin = new ByteArrayInputRecord(bts);
			selfCell = (NormalCell) bin.readRecord(new NormalCell());
		}
	}

	/**
	 * 获得单元格的源内容单元格对象
	 * @return NormalCell
	 */
	public NormalCell getSourceCell() {
		return srcCell;
	}

	/**
	 * 设置单元格的源内容单元格对象
	 * @param cell NormalCell
	 */
	public void setSourceCell(NormalCell cell) {
		// A present override copy is moved to the new source's cell set so both resolve against
		// the same set.
		srcCell = cell;
		if (selfCell != null)
			selfCell.setCellSet(cell.getCellSet());
	}

	/**
	 * 返回内容单元格行号
	 * @return 行号 从1开始
	 */
	public int getSourceRow() {
		// This is the template's row, which can differ from getRow(), the row in the expanded
		// grid.
		return srcCell.getRow();
	}

	/**
	 * 获得单元格独立内容或已编辑属性的单元格副本，如果没有则返回null
	 * @return NormalCell
	 */
	NormalCell getSelfCell() {
		return selfCell;
	}

	public boolean isLinkageCalc() {
		// Linkage status follows the override copy when one exists, otherwise the shared source.
		if (selfCell == null) {
			return srcCell.isLinkageCalc();
		} else {
			return selfCell.isLinkageCalc();
		}
	}

	/**
	 * 单元格是否已基本运算过并取得运算结果
	 * @return boolean
	 */
	public boolean isCalculated() {
		// Tests only the STATE_CALCULATED bit; the error and prefix bits do not affect the result.
		if ((state & STATE_CALCULATED) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置单元格的计算标志
	 * @param set boolean
	 */
	public void setCalculated(boolean set) {
		// OR sets and AND with the complement clears the single bit, leaving the other flags
		// untouched.
		if (set) {
			state |= STATE_CALCULATED;
		} else {
			state &= (~STATE_CALCULATED);
		}
	}

	/**
	 * 单元格是否基本运算出错
	 * @return boolean
	 */
	public boolean isError() {
		if ((state & STATE_ERROR) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置单元格的出错标志
	 * @param set boolean
	 */
	public void setError(boolean set) {
		// An error flag can be set while the calculated flag is also set; calculateCalcCell and
		// setExp do exactly that on failure.
		if (set) {
			state |= STATE_ERROR;
		} else {
			state &= (~STATE_ERROR);
		}
	}

	/**
	 * 文本值批量编辑前是否先输入了前缀'
	 * @return boolean
	 */
	public boolean isHaveValPrefix() {
		// Set by setValue when a string value began with ', and read by getEditValue to put the '
		// back.
		if ((state & STATE_VALPREFIX) != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置文本值批量编辑前的前缀标志
	 * @param set boolean
	 */
	public void setHaveValPrefix(boolean set) {
		if (set) {
			state |= STATE_VALPREFIX;
		} else {
			state &= (~STATE_VALPREFIX);
		}
	}

	/**
	 * 为单元格设置是否有独立于内容单元格的内容
	 * @param set 是否设置
	 */
	public void setIndependentCell(boolean set) {
		// true copies srcCell into selfCell only when no copy exists yet, so repeated calls keep
		// earlier overrides; false discards the copy and all its overrides.
		if (set) {
			if (selfCell == null) {
				selfCell = new NormalCell(srcCell);
			}
		} else {
			selfCell = null;
		}
	}

	/**
	 * 单元格是否有独立于内容单元格的内容
	 * @return boolean
	 */
	public boolean isIndependentCell() {
		// Independence is defined solely by selfCell being non-null.
		if (selfCell != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获得独立内容，用于修饰属性编辑
	 * @return NormalCell
	 */
	public NormalCell getIndependentCell() {
		return selfCell;
	}

	/**
	 * Returns at once when the calculated flag is set, so a value is evaluated at most once until
	 * reset() or setCalculated(false). Without an expression the source's default value is used,
	 * even for an independent cell. On an exception the flag stays clear, so the next getValue()
	 * tries again.
	 */
	public void calculate() {
		if (isCalculated())
			return;
		Expression exp = getExpression();
		if (exp == null) {
			calcVal = srcCell.getDefValue();
		} else {
			CalcCellSet ccs = getCalcCellSet();
			LinkedList<INormalCell> refStack = ccs.getRefStack();
			// refStack holds the cells being evaluated right now. If A1 evaluates B1 and B1 refers
			// back to A1, the stack is [A1, B1] and the message lists "A1--B1--A1".
			if (refStack.contains(this)) { //循环引用
				String circle = "";
				Iterator<INormalCell> itr = refStack.iterator();
				while (itr.hasNext()) {
					INormalCell cell = itr.next();
					circle += cell.getCellId() + "--";
				}

				circle += getCellId();
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("cellset.cell") + circle
						+ mm.getMessage("cellset.circleRef"));
			}

			// The previous current cell is saved and restored in finally, so a nested evaluation
			// started from a referenced cell leaves the caller's current cell in place.
			Context ctx = ccs.getContext();
			INormalCell oldCur = ccs.getCurrent();
			try {
				// The push and the matching removeLast in finally keep the stack balanced even
				// when evaluation throws.
				refStack.addLast(this);
				ccs.setCurrent(this);
				calcVal = exp.calculate(ctx);
			} catch (RQException re) {
				// The error flag is spread to the sibling cells of the same source before the
				// message is prefixed with this cell's id and the exception is rethrown.
				setHomeCellError(true);
				MessageManager mm = EngineMessage.get();
				re.setMessage(mm.getMessage("error.cell", getCellId()) 
						+ re.getMessage());
				throw re;
			} finally {
				refStack.removeLast();
				ccs.setCurrent((CalcNormalCell) oldCur);
			}
		}

		setCalculated(true);
	}

	//计算出错时，独立格只设置自己，否则把所有同一源格的非独立格设置出错标志
	private void setHomeCellError(boolean set) {
		// An independent cell has its own expression, so only it is marked. Otherwise every
		// non-independent cell built from the same source shares the failing expression and is
		// marked too. They are found by scanning the source column over grid rows 1 to rowCount.
		if (this.isIndependentCell()) {
			setError(set);
			return;
		}
		NormalCell srcCell = this.srcCell;
		int col = srcCell.getCol();

		CalcCellSet ccs = srcCell.getCalcCellSet();
		int rowCount = ccs.getRowCount();

		for (int r = 1; r <= rowCount; ++r) {
			CalcNormalCell cell = ccs.getCalcCell(r, col);
			if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
				cell.setError(set);
			}
		}
	}

	/**
	 * 计算指定的表达式，如果表达式为null则返回null
	 * @param exp
	 * @return
	 */
	public Object calculate(Expression exp) {
		// Evaluates with this cell as current and restores the previous current afterwards. Unlike
		// calculate(), nothing is cached, no flags change and the reference stack is not
		// consulted.
		if (exp == null)
			return null;
		//先设置当前格为当前单元格，然后再调用计算函数
		CalcCellSet ccs = getCalcCellSet();
		Context ctx = ccs.getContext();
		INormalCell oldCur = ccs.getCurrent();

		try {
			ccs.setCurrent(this);
			return exp.calculate(ctx);
		} finally {
			ccs.setCurrent((CalcNormalCell) oldCur);
		}
	}

	/**
	 * 联动计算格时清除单元格计算标记、出错标记和运算结果
	 */
	public void reset() {
		// Only linkage cells are cleared; a value entered through setValue on a non-linkage cell
		// survives a reset.
		if (isLinkageCalc()) {
			calcVal = null;
			setCalculated(false);
			setError(false);
		}
	}

	public int getRow() {
		return row;
	}

	/**
	 * 设置格网的行
	 * @param r
	 */
	public void setRow(int r) {
		row = r;
	}

	/**
	 * 获得格网的列
	 * @return 列号 从1开始
	 */
	public int getCol() {
		// The column lives on the source, so setCol below changes it for every calculated cell
		// sharing that source.
		return srcCell.getCol();
	}

	/**
	 * 设置所在格网的列
	 * @param c int
	 */
	public void setCol(int c) {
		srcCell.setCol(c);
	}

	/**
	 * 返回单元格id
	 * @return String
	 */
	public String getCellId() {
		return CellLocation.getCellId(row, getCol());
	}

	/**
	 * 获得单元格所属的格网结构对象
	 * @return ICellSet
	 */
	public ICellSet getCellSet() {
		// Both this and getCalcCellSet read the calculated set through the source cell; the cell
		// keeps no set reference of its own.
		return srcCell.getCalcCellSet();
	}
	
	public CalcCellSet getCalcCellSet() {
		return srcCell.getCalcCellSet();
	}

	/**
	 * 设置单元格所属的格网结构对象
	 * @param cs ICellSet
	 */
	public void setCellSet(ICellSet cs) {
		// Under any nonzero privilege the cell set cannot be replaced and an RQException is
		// thrown; otherwise both the source and any override copy are moved to the new set.
		CalcCellSet ccs = getCalcCellSet();
		if (ccs != null && ccs.getCurrentPrivilege() != 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("cellset.executeOnly"));
		}

		srcCell.setCalcCellSet((CalcCellSet)cs);
		if (selfCell != null)
			selfCell.setCalcCellSet((CalcCellSet)cs);
	}

	/**
	 * 获得单元格在计算状态时的表达式对象
	 * @return Expression
	 */
	private Expression getExpression() {
		// The override's expression wins whenever selfCell exists, which is what lets an
		// independent cell compute differently from its siblings.
		if (selfCell == null) {
			return srcCell.getExpression();
		} else {
			return selfCell.getExpression();
		}
	}

	/**
	 * 推测单元格表达式的值的类型
	 * @param ctx 计算上下文环境
	 * @return 返回计算时使用的数据对象数据类型，如果无法推测返回101
	 */
	public byte calcExpValueType(Context ctx) {
		// getValue() may trigger calculation. A null value falls back to the expression's declared
		// type, or 101 when there is no expression. DBObject gives 1, FileObject gives 2, and any
		// other value gives 101.
		Object val = getValue();
		if (val == null) {
			Expression exp = getExpression();
			return exp == null ? (byte) 101 : exp.getExpValueType(ctx);
		} else if (val instanceof DBObject) {
			return 1;
		} else if (val instanceof FileObject) {
			return 2;
		} else {
			return 101;
		}
	}

	/**
	 * 是否行号字符
	 * @param c char
	 * @return boolean
	 */
	private boolean isRowChar(char c) {
		if (c >= '0' && c <= '9') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 是否列号字符
	 * @param c char
	 * @return boolean
	 */
	private boolean isColChar(char c) {
		if (c >= 'A' && c <= 'Z') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断pos前面的字符是否为点，pos前可以有空格
	 * @param str String
	 * @param pos int
	 * @return boolean
	 */
	private boolean isPrevDot(String str, int pos) {
		// Walks backwards from pos-1 skipping whitespace; a '.' found first means the following
		// identifier is a member name like x.A1 and must not be translated as a cell reference.
		for (pos--; pos >= 0; --pos) {
			char c = str.charAt(pos);
			if (c == '.') {
				return true;
			} else if (!Character.isWhitespace(c)){
				return false;
			}
		}

		return false;
	}

	/**
	 * 判断pos后面的字符是否为ch，pos后可以有空格
	 * @param str String
	 * @param pos int
	 * @param ch char
	 * @return boolean
	 */
	private boolean isNextChar(String str, int pos, char ch) {
		// Unlike isPrevDot, the check starts at pos itself, skipping whitespace until ch or
		// another character is met.
		int len = str.length();
		for (; pos < len; ++pos) {
			char c = str.charAt(pos);
			if (c == ch) {
				return true;
			} else if (!Character.isWhitespace(c)){
				return false;
			}
		}

		return false;
	}

	/**
	 * 检查指定位置的CalcNormalCell是否存在
	 * @param lct CellLocation 单元格位置
	 * @return CalcNormalCell
	 */
	private CalcNormalCell checkCell(CellLocation lct) {
		if (lct == null) {
			return null;
		} else {
			return checkCell(lct.getRow(), lct.getCol());
		}
	}

	/**
	 * 检查指定位置的CalcNormalCell是否存在
	 * @param r int 行号
	 * @param c int 列号
	 * @return CalcNormalCell
	 */
	private CalcNormalCell checkCell(int r, int c) {
		// Rows and columns are 1-based and both bounds are inclusive; out-of-range references give
		// null, so the caller copies the text unchanged.
		CalcCellSet cs = getCalcCellSet();
		if (r > cs.getRowCount() || c > cs.getColCount() ||
			r < 1 || c < 1) {
			return null;
		} else {
			return cs.getCalcCell(r, c);
		}
	}

	/**
	 * 检查指定位置的NormalCell是否存在
	 * @param lct CellLocation 单元格位置
	 * @return NormalCell
	 */
	private NormalCell checkSourceCell(CellLocation lct) {
		if (lct == null) {
			return null;
		} else {
			return checkSourceCell(lct.getRow(), lct.getCol());
		}
	}

	/**
	 * 获得计算格子的DataCalc对象
	 * @return DataCalc
	 */
	private DataCalc getDataCalc() {
		// The source cell's cell set is cast to DataCalc; source references in expressions are
		// checked against that template grid.
		return (DataCalc) srcCell.getCellSet();
	}

	/**
	 * 检查指定位置的NormalCell是否存在
	 * @param r int 行号
	 * @param c int 列号
	 * @return NormalCell
	 */
	private NormalCell checkSourceCell(int r, int c) {
		// Same range check as checkCell, but against the template grid's size, since stored
		// expressions name source cells.
		DataCalc cs = getDataCalc();
		if (r > cs.getRowCount() || c > cs.getColCount() ||
			r < 1 || c < 1) {
			return null;
		} else {
			return cs.getNormalCell(r, c);
		}
	}

	/**
	 * 判断nextPos后的首个非空白字符是否为#，为#时引用的是源格
	 * @param str String
	 * @param nextPos int
	 * @return boolean
	 */
	private boolean needSourceCell(String str, int nextPos) {
		// Starts at nextPos itself; a '#' right after a reference (whitespace allowed) selects the
		// source cell, so no distance suffix is written.
		int len = str.length();
		for (; nextPos < len; ++nextPos) {
			char c = str.charAt(nextPos);
			if (c == '#') {
				return true;
			} else if (!Character.isWhitespace(c)) {
				return false;
			}
		}

		return false;
	}

	/**
	 * 获得当前表达式中各单元格引用距离
	 * @param cell CalcNormalCell
	 * @param exp String
	 * @param nextPos int 表达式中后一个位置
	 * @param strNew StringBuffer
	 */
	private void getDistance(CalcNormalCell cell, String exp, int nextPos,
							 StringBuffer strNew) {
		//如果要计算源格，则不需要距离参数
		if (needSourceCell(exp, nextPos)) {
			return;
		}

		//获得源格所在的行
		int sr = cell.getSourceRow();
		
		//当前行号
		CalcCellSet cs = getCalcCellSet();
		// The base row is the row of the cell the set resolves for that source relative to this
		// cell; when none is found, this cell's own grid row is used.
		CalcNormalCell curCell = cs.getCell(cell.getSourceCell(), this);
		int curRow;
		if (curCell == null) {
			curRow = getRow();
		} else {
			curRow = curCell.getRow();
		}
		
		int row = cell.getRow();

		int distance = 0;
		// Example above: the reference is at grid row 3 and the base at row 8, so distance starts
		// at -1. If rows 4 to 7 contain two more rows of the same source row, it ends at -3.
		if (curRow > row) { //引用格在当前位置之上
			distance = -1;
			for (int r = row + 1; r < curRow; ++r) {
				if (cs.getCalcRowCell(r).getSourceRow() == sr) {
					distance--;
				}
			}
		} else if (curRow < row) { //引用格在当前位置之下
			// Example below: the base is at row 3 and the reference at row 8. Distance starts at
			// 1, and two more matching rows between them make it 3.
			distance = 1;
			for (int r = curRow + 1; r < row; ++r) {
				if (cs.getCalcRowCell(r).getSourceRow() == sr) {
					distance++;
				}
			}
		}

		strNew.append('[').append(distance).append(']');
	}

	/**
	 * 展示表达式中的格引用转内部格引用
	 * @param str 要转的字符串
	 * @param idx 单元格引用起始位置
	 * @param last 后一个位置
	 * @param strNew 转换后的字符串
	 */
	private void dispCellToCalcCell(String str, int idx, int last, StringBuffer strNew) {
		// Translates one reference token. The loop finds where the letters end: a '$' marks an
		// absolute row (macroIndex, with digits after it) and a digit marks a plain row. Anything
		// else means the token is not a reference.
		int macroIndex = -1; //$xx或xx$的宏位置
		int numIndex = -1; //以数字开头的位置

		// Scanning starts after the first character because the token's first char is either a
		// letter or a leading '$'.
		for (int i = idx + 1; i < last; ++i) {
			char tmp = str.charAt(i);
			if (tmp == '$') {
				macroIndex = i;
				numIndex = i + 1;
				break;
			} else if (isRowChar(tmp)) {
				numIndex = i;
				break;
			} else if (!isColChar(tmp)) {
				break;
			}
		}

		// No digit and no '$' after the letters, as in "ABC", so this is an ordinary identifier
		// and is copied as is.
		if (numIndex == -1) { //不是单元格引用，原样保留
			strNew.append(str.substring(idx, last));
		} else if (str.charAt(idx) == '$') {
			if (macroIndex == -1) { //$xx
				// Form "$B5": the part after the '$' is parsed as a whole location. The grid cell
				// is replaced by its source cell id, keeping the '$', and a distance is appended.
				CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
				CalcNormalCell cell = checkCell(lct);
				if (cell != null) {
					strNew.append('$');
					NormalCell srcCell = cell.getSourceCell();
					strNew.append(srcCell.getCellId());
					getDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			} else { //$xx$x
				// Form "$B$5": column text lies between the two '$', row text after the second.
				// Both are rewritten to the source cell's column and row.
				int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
				int row = CellLocation.parseRow(str.substring(numIndex, last));
				CalcNormalCell cell = checkCell(row, col);
				if (cell != null) {
					NormalCell srcCell = cell.getSourceCell();
					strNew.append('$').append(CellLocation.toCol(srcCell.getCol()));
					strNew.append('$').append(CellLocation.toRow(srcCell.getRow()));
					getDistance(cell, str, last, strNew);
				} else {
					strNew.append(str.substring(idx, last));
				}
			}
		} else if (macroIndex == -1) { //xx 相对引用
			// Form "B5" with no '$': the grid location maps to its source id plus distance. An
			// out-of-range location is copied untouched.
			CellLocation lct = CellLocation.parse(str.substring(idx, last));
			CalcNormalCell cell = checkCell(lct);
			if (cell != null) {
				NormalCell srcCell = cell.getSourceCell();
				strNew.append(srcCell.getCellId());
				getDistance(cell, str, last, strNew);
			} else {
				strNew.append(str.substring(idx, last));
			}
		} else { //xx$x
			// Form "B$5": the column is the text before the '$' and the row the digits after it.
			// For "B$5", macroIndex points at '$' and numIndex at '5'.
			int col = CellLocation.parseCol(str.substring(idx, macroIndex));
			int row = CellLocation.parseRow(str.substring(numIndex, last));
			CalcNormalCell cell = checkCell(row, col);
			if (cell != null) {
				NormalCell srcCell = cell.getSourceCell();
				strNew.append(CellLocation.toCol(srcCell.getCol())).append('$');
				strNew.append(CellLocation.toRow(srcCell.getRow()));
				getDistance(cell, str, last, strNew);
			} else {
				strNew.append(str.substring(idx, last));
			}
		}
	}

	/**
	 * 把界面显示表达式中的单元格引用转为源格引用加相对距离
	 * @param str 要转的显示表达式
	 * @return 转换后的字符串，str为空时返回null
	 */
	public String dispExpToCalcExp(String str) {
		// Turns an expression typed against the expanded grid into the stored form. Each cell
		// reference becomes its source cell plus a [distance], so it keeps its meaning when rows
		// expand again. Quoted text and $[...] blocks pass through untouched.
		if (str == null || str.length() == 0) {
			return null;
		}

		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();
		int idx = 0;

		while (idx < len) {
			char ch = str.charAt(idx);
			// An unterminated quote copies the rest of the string and stops, so nothing inside a
			// broken literal is translated.
			if (ch == '\'' || ch == '"') {
				int tmp = Sentence.scanQuotation(str, idx);
				if (tmp >= 0) {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') { //$[...]原样保留
				int tmp = Sentence.scanBracket(str, idx + 1);
				if (tmp >= 0) {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				strNew.append(ch);
				++idx;
			} else {
				// Tokens shorter than two characters, not starting with A-Z or '$', or preceded by
				// '.' cannot be references and are copied whole.
				int last = KeyWord.scanId(str, idx + 1);
				if (last - idx < 2 || (!isColChar(ch) && ch != '$') || isPrevDot(str, idx)) {
					strNew.append(str.substring(idx, last));
					idx = last;
					continue;
				}

				// Up to two trailing '#' are excluded from the reference text. They stay in the
				// input, so the next loop turn copies them, and getDistance sees the '#' and omits
				// the distance.
				if (str.charAt(last - 1) == '#') {
					--last;
					if (str.charAt(last - 1) == '#') {
						--last;
					}
				}
				
				dispCellToCalcCell(str, idx, last, strNew);
				idx = last;
			}
		}

		return strNew.toString();
	}

	/**
	 * 把内部表达式中的源格引用转为界面显示的计算格引用
	 * @param str 要转的内部表达式
	 * @return 转换后的字符串，str为空时返回null
	 */
	private String calcExpToDispExp(String str) {
		if (str == null || str.length() == 0) {
			return null;
		}

		// Reverse of dispExpToCalcExp: each stored source reference is resolved to the grid cell
		// it means for the current cell. A missing target becomes "#REF!". References are checked
		// against the template grid, not the expanded one.
		CalcCellSet ccs = getCalcCellSet();
		DataCalc dc = ccs.getDataCalc();
		StringBuffer strNew = new StringBuffer(64);
		int len = str.length();
		int idx = 0;

		while (idx < len) {
			char ch = str.charAt(idx);
			if (ch == '\'' || ch == '"') {
				int tmp = Sentence.scanQuotation(str, idx);
				if (tmp >= 0) {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (ch == '$' && idx + 1 < len && str.charAt(idx + 1) == '[') { //$[...]原样保留
				int tmp = Sentence.scanBracket(str, idx + 1);
				if (tmp >= 0) {
					++tmp;
					strNew.append(str.substring(idx, tmp));
					idx = tmp;
				} else {
					strNew.append(str.substring(idx));
					break;
				}
			} else if (KeyWord.isSymbol(ch) || ch == '#' || ch == '~') {
				strNew.append(ch);
				++idx;
			} else {
				int last = KeyWord.scanId(str, idx + 1);
				if (last - idx < 2 || (!isColChar(ch) && ch != '$') || isPrevDot(str, idx)) {
					strNew.append(str.substring(idx, last));
					idx = last;
					continue;
				}

				if (str.charAt(last - 1) == '#') {
					--last;
					if (str.charAt(last - 1) == '#') {
						--last;
					}
				}
				
				/****先解析单元格，如：a23********/
				int macroIndex = -1; //$xx或xx$的宏位置
				int numIndex = -1; //以数字开头的位置

				for (int i = idx + 1; i < last; ++i) {
					char tmp = str.charAt(i);
					if (tmp == '$') {
						macroIndex = i;
						numIndex = i + 1;
						break;
					} else if (isRowChar(tmp)) {
						numIndex = i;
						break;
					} else if (!isColChar(tmp)) {
						break;
					}
				}

				if (numIndex == -1) { //不是单元格引用，原样保留
					strNew.append(str.substring(idx, last));
					idx = last;
					continue;
				}

				NormalCell srcCell;
				CalcNormalCell cell;
				if (ch == '$') {
					if (macroIndex == -1) { //$xx
						CellLocation lct = CellLocation.parse(str.substring(idx + 1, last));
						srcCell = checkSourceCell(lct);
						
						if (srcCell != null) {
							// With a following [distance], the reference and its bracket are
							// evaluated as an expression against the DataCalc to find the exact
							// grid cell. Without a bracket, or with an unmatched one, the set's
							// default cell for that source relative to this cell is used.
							if (isNextChar(str, last, '[')) {
								int tmp = Sentence.scanBracket(str, last);
								if (tmp < 0) {
									cell = ccs.getCell(srcCell, this);
								} else {
									// last moves past the closing bracket so the distance text is
									// consumed and not copied into the displayed expression.
									last = tmp + 1;

									//计算带距离的引用得到对应的计算格
									Context ctx = ccs.getContext();
									Expression exp = new Expression(dc, ctx, str.substring(idx, last));
									cell = (CalcNormalCell) exp.calculateCell(ctx);
								}
							} else {
								cell = ccs.getCell(srcCell, this);
							}
							
							// A source that exists but has no matching grid cell at that distance
							// is shown as "#REF!".
							if (cell == null) {
								strNew.append("#REF!");
							} else {
								strNew.append('$').append(cell.getCellId());
							}
						} else {
							strNew.append(str.substring(idx, last));
						}
					} else { //$xx$x
						int col = CellLocation.parseCol(str.substring(idx + 1, macroIndex));
						int row = CellLocation.parseRow(str.substring(numIndex, last));
						srcCell = checkSourceCell(row, col);
						
						if (srcCell != null) {
							if (isNextChar(str, last, '[')) {
								int tmp = Sentence.scanBracket(str, last);
								if (tmp < 0) {
									cell = ccs.getCell(srcCell, this);
								} else {
									last = tmp + 1;

									//计算带距离的引用得到对应的计算格
									Context ctx = ccs.getContext();
									Expression exp = new Expression(dc, ctx, str.substring(idx, last));
									cell = (CalcNormalCell) exp.calculateCell(ctx);
								}
							} else {
								cell = ccs.getCell(srcCell, this);
							}
							
							if (cell == null) {
								strNew.append("#REF!");
							} else {
								// Keeps both '$' markers but uses the resolved grid cell's column
								// and row.
								strNew.append('$').append(CellLocation.toCol(cell.getCol()));
								strNew.append('$').append(CellLocation.toRow(cell.getRow()));
							}
						} else {
							strNew.append(str.substring(idx, last));
						}
					}
				} else if (macroIndex == -1) { //xx 相对引用
					CellLocation lct = CellLocation.parse(str.substring(idx, last));
					srcCell = checkSourceCell(lct);
					
					if (srcCell != null) {
						if (isNextChar(str, last, '[')) {
							int tmp = Sentence.scanBracket(str, last);
							if (tmp < 0) {
								cell = ccs.getCell(srcCell, this);
							} else {
								last = tmp + 1;

								//计算带距离的引用得到对应的计算格
								Context ctx = ccs.getContext();
								Expression exp = new Expression(dc, ctx, str.substring(idx, last));
								cell = (CalcNormalCell) exp.calculateCell(ctx);
							}
						} else {
							cell = ccs.getCell(srcCell, this);
						}
						
						if (cell == null) {
							strNew.append("#REF!");
						} else {
							// Relative form shows the resolved grid cell's id without any '$'.
							strNew.append(cell.getCellId());
						}
					} else {
						strNew.append(str.substring(idx, last));
					}
				} else { //xx$x
					int col = CellLocation.parseCol(str.substring(idx, macroIndex));
					int row = CellLocation.parseRow(str.substring(numIndex, last));
					srcCell = checkSourceCell(row, col);
					
					if (srcCell != null) {
						if (isNextChar(str, last, '[')) {
							int tmp = Sentence.scanBracket(str, last);
							if (tmp < 0) {
								cell = ccs.getCell(srcCell, this);
							} else {
								last = tmp + 1;

								//计算带距离的引用得到对应的计算格
								Context ctx = ccs.getContext();
								Expression exp = new Expression(dc, ctx, str.substring(idx, last));
								cell = (CalcNormalCell) exp.calculateCell(ctx);
							}
						} else {
							cell = ccs.getCell(srcCell, this);
						}
						
						if (cell == null) {
							strNew.append("#REF!");
						} else {
							strNew.append(CellLocation.toCol(cell.getCol())).append('$');
							strNew.append(CellLocation.toRow(cell.getRow()));
						}
					} else {
						strNew.append(str.substring(idx, last));
					}
				}

				idx = last;
			}
		}

		return strNew.toString();
	}

	/**
	 * 获得单元格内容字符串表达式，用于编辑界面显示
	 * @return String 有编辑权限限制且为联动计算格时返回null
	 */
	public String getExpString() {
		// Under edit privileges a linkage cell's expression is hidden by returning null.
		if (getCalcCellSet().getCurrentPrivilege() != 0 &&
			isLinkageCalc())
			return null;

		String exp = (selfCell == null ? srcCell.getExpString() : selfCell.getExpString());
		//设置当前格，以便在转引用时计算
		getCalcCellSet().setCurrent(this);
		
		return calcExpToDispExp(exp);
	}

	/**
	 * 是否联动计算表达式
	 * @param exp
	 * @return
	 */
	private boolean isLinkageExp(String exp) {
		// A linkage expression is recognised only by a leading '=' character.
		if (exp != null && exp.startsWith("=")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 设置文本编辑串表达式,转为物理格存储
	 * @param exp String 计算表达式
	 */
	public void setExpString(String exp) {
		//有编辑权限限制时不允许修改联动计算格
		if (getCalcCellSet().getCurrentPrivilege() != 0 &&
			(isLinkageCalc() || isLinkageExp(exp))) {
			return;
		} else {
			// With no restriction, the displayed form is converted to source form and then stored
			// and evaluated by setExp.
			exp = dispExpToCalcExp(exp);
			setExp(exp);
		}
	}

	/**
	 * 设置真实编辑串表达式，不用转换为物理串
	 * @param exp String 计算表达式
	 */
	public void setSrcExpString(String exp) {
		// Same privilege rule as setExpString, but the string must already be in source form since
		// no conversion is done.
		if (getCalcCellSet().getCurrentPrivilege() != 0 &&
			(isLinkageCalc() || isLinkageExp(exp))) {
			return;
		} else {
			setExp(exp);
		}
	}

	/**
	 * Without an override the expression goes to the shared source, and all sibling cells are
	 * recomputed at once. With an override only this cell is evaluated. Linkage expressions are
	 * only stored and are computed later on demand.
	 */
	private void setExp(String exp) {
		if (selfCell == null) {
			srcCell.setExpString(exp);
			if (exp != null && !isLinkageCalc()) {
				calculateCalcCell(srcCell);
			}
		} else {
			selfCell.setExpString(exp);
			if (exp != null && !isLinkageCalc()) {
				try {
					CalcCellSet ccs = srcCell.getCalcCellSet();
					Context ctx = ccs.getContext();
					ccs.setCurrent(this);
					// The flag is set before evaluation, so a reference back to this cell returns
					// the old cached value instead of recursing or reporting a cycle.
					setCalculated(true);
					calcVal = getExpression().calculate(ctx);
					setError(false);
				} catch (RQException re) {
					// On failure the cell keeps the calculated flag and gains the error flag
					// before the exception is rethrown with this cell's id.
					setError(true);
					MessageManager mm = EngineMessage.get();
					re.setMessage(mm.getMessage("error.cell", getCellId())
							  + re.getMessage());
					throw re;
				}
			}
		}
	}

	/**
	 * 批量计算所有同格计算
	 * @param srcCell
	 */
	private void calculateCalcCell(NormalCell srcCell) {
		// Recomputes every non-independent cell of the source's column that shares srcCell, making
		// each one current in turn. r is declared outside the try, so on failure the catch resumes
		// at the failing row: earlier rows keep new values, while the failing row and later
		// siblings are marked calculated and in error.
		CalcCellSet ccs = srcCell.getCalcCellSet();
		int rowCount = ccs.getRowCount();
		int col = srcCell.getCol();

		int r = 1;
		try {
			Expression exp = getExpression();
			Context ctx = ccs.getContext();
			CalcNormalCell cell;

			for (; r <= rowCount; ++r) {
				cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
					ccs.setCurrent(cell);
					// Each sibling evaluates the same expression; only the current cell differs,
					// so relative references resolve per row.
					cell.calcVal = exp.calculate(ctx);
					cell.setCalculated(true);
					cell.setError(false);
				}
			}
		} catch (RQException re) {
			CalcNormalCell cell;
			for (; r <= rowCount; ++r) {
				cell = ccs.getCalcCell(r, col);
				if (cell.srcCell == srcCell && !cell.isIndependentCell()) {
					cell.setCalculated(true);
					cell.setError(true);
				}
			}

			MessageManager mm = EngineMessage.get();
			re.setMessage(mm.getMessage("error.cell", getCellId())
						  + re.getMessage());
			throw re;
		}
	}

	/**
	 * 重新解析表达式，从逻辑格转物理格，当参数有变化时会用到
	 * @param exp String
	 */
	public void resetExpString(String exp) {
		// Converts and stores without the privilege check, linkage test or recalculation done by
		// setExpString; the cached value is left as it was.
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setExpString(exp);
		} else {
			selfCell.setExpString(exp);
		}
	}

	/**
	 * 单元格没有表达式也没有值
	 * @return boolean
	 */
	boolean noValueSet() {
		// Checks the override's expression when one exists, otherwise the source's, together with
		// the cached value; both must be null.
		if (selfCell == null) {
			if (srcCell.getExpString() == null && calcVal == null) {
				return true;
			} else {
				return false;
			}
		} else {
			if (selfCell.getExpString() == null && calcVal == null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 获得单元格计算值，未计算时先计算
	 * @return Object
	 */
	public Object getValue() {
		// Calculation happens on demand, so this can throw the RQException raised by calculate().
		calculate();
		return calcVal;
	}

	/**
	 * 获得单元格计算值，可能会运算单元格表达式
	 * @param doCalc boolean 是否计算表达式的值，为false时直接返回当前值
	 * @return Object
	 */
	public Object getValue(boolean doCalc) {
		if (doCalc) {
			return getValue();
		} else {
			return calcVal;
		}
	}

	/**
	 * 设置单元格值，字符串时判断是否以'开始，用于批量编辑
	 * @param value Object 可能为字符串等
	 */
	public void setValue(Object value) {
		// Privilege level 3 ignores the value silently; other nonzero levels still allow it.
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}

		if (value instanceof String) {
			String str = (String) value;
			// "'007" is stored as the string "007" with the prefix flag, so getEditValue gives
			// back "'007". Other strings are parsed against the cell's data type.
			if (str.startsWith("'")) {
				calcVal = str.substring(1);
				setHaveValPrefix(true);
			} else {
				setHaveValPrefix(false);
				calcVal = Variant.parseCellValue(str, getDataType());
			}
		} else {
			setHaveValPrefix(false);
			calcVal = value;
		}

		// Marking the cell calculated stops calculate() from overwriting the entered value.
		// Clearing the linkage expression also stops reset() from erasing it.
		setCalculated(true);
		setError(false);

		if (isLinkageCalc()) { //如果原来有联动计算表达式，则把其清除
			if (selfCell == null) {
				srcCell.setUnlinkage();
			} else {
				selfCell.setUnlinkage();
			}
		}
	}

	/**
	 * 设置真实值，不处理'前缀，用于批量编辑
	 * @param value Object 可能为字符串等
	 */
	public void setRealValue(Object value) {
		// Stores the value as given, without the ' handling or type parsing of setValue, and
		// clears any earlier prefix flag.
		if (getCalcCellSet().getCurrentPrivilege() == 3) {
			return;
		}

		setHaveValPrefix(false);
		calcVal = value;

		setCalculated(true);
		setError(false);

		if (isLinkageCalc()) { //如果原来有联动计算表达式，则把其清除
			if (selfCell == null) {
				srcCell.setUnlinkage();
			} else {
				selfCell.setUnlinkage();
			}
		}
	}

	/**
	 * 仅设置单元格值，不处理其他
	 * @param value Object 可能为字符串等
	 */
	public void setValueOnly(Object value) {
		// Flags and linkage are left alone, so a later calculate() can still replace this value if
		// the calculated flag is clear.
		calcVal = value;
	}

	/**
	 * 获得单元格可编辑的计算值，用于界面单元格编辑输入时
	 * @return String
	 */
	public String getEditValue() {
		// Reads the cached value without calculating and puts back a ' when the value was entered
		// with that prefix.
		String str = getValueText(getValue(false));
		
		if (isHaveValPrefix()) {
			return new StringBuilder("'").append(str).toString();
		} else {
			return str;
		}
	}

	/**
	 * 设置单元格缺省值
	 * @param value
	 */
	public void setDefValue(Object value) {
		// Defaults always live on the source, even for independent cells, matching calculate()'s
		// use of the source default.
		srcCell.setDefValue(value);
	}

	/**
	 * 返回单元格缺省值
	 * @return Object
	 */
	public Object getDefValue() {
		return srcCell.getDefValue();
	}
	
	//处理只显示部分序列的长度
	private final int SEQ_DISP_LENGTH = 500;
	
	//只显示部分序列的长度（但有格式化时）
	private final int SEQ_FORMAT_DISP_LENGTH = 100;

	/**
	 * 获得单元格用于界面显示的计算值，有取整等处理
	 * @return String
	 */
	public String getDispValue() {
		// Reads the cached value without calculating. Without a format, a Double is rounded
		// half-up to six decimals: 0.12345678 shows as 0.123457. A long Sequence with a format
		// shows its first 100 formatted members, each followed by a comma, then "...".
		Object value = getValue(false);
		
		String format = getFormat();
		if (format == null || format.trim().equals("")) {
			if (value instanceof Double) {
				BigDecimal decimal = new BigDecimal(((Double)value).doubleValue());
				decimal = decimal.setScale(6, BigDecimal.ROUND_HALF_UP );
				return Double.toString(decimal.doubleValue());
			}
			return getValueText(value);
		}
		
		if (value != null && value instanceof Sequence) {
			Sequence seq = (Sequence)value;
			if (seq.length() > SEQ_FORMAT_DISP_LENGTH) {
				StringBuffer sb = new StringBuffer();
				for (int i = 1; i <= SEQ_FORMAT_DISP_LENGTH; ++i) {
					sb.append(Variant.format(seq.getMem(i), format));
					sb.append(',');
				}
				sb.append("...");
				
				return sb.toString();
			}
		}
		
		return Variant.format(value, format);
	}

	/**
	 * Sequences longer than 500 show their first 500 members inside "[", each followed by a comma,
	 * ending with "...]". String members are escaped and quoted, and shorter sequences go straight
	 * to Variant.toString.
	 */
	private String getValueText(Object value) {
		if (value != null && value instanceof Sequence) {
			Sequence seq = (Sequence)value;
			if (seq.length() > SEQ_DISP_LENGTH) {
				StringBuffer sb = new StringBuffer();
				sb.append("[");
				for (int i = 1; i <= SEQ_DISP_LENGTH; ++i) {
					Object obj = seq.getMem(i);
					if (obj instanceof String) {
						sb.append(Escape.addEscAndQuote((String)obj));
					} else {
						sb.append(Variant.toString(obj));
					}
					
					sb.append(",");
				}
				sb.append("...]");
				
				return sb.toString();
			}
		}
		
		return Variant.toString(value);
	}

	/**
	 * 获得单元格类型
	 * @return byte
	 */
	public byte getType() {
		// Like the other plain property accessors below, this reads the override when present. The
		// matching setter writes to srcCell otherwise, and that change is seen by every calculated
		// cell reading the same source.
		if (selfCell == null) {
			return srcCell.getType();
		} else {
			return selfCell.getType();
		}
	}

	/**
	 * 设置单元格类型
	 * @param type byte
	 */
	public void setType(byte type) {
		if (selfCell == null) {
			srcCell.setType(type);
		} else {
			selfCell.setType(type);
		}
	}

	/**
	 * 是否为密码类型的单元格
	 * @return boolean
	 */
	public boolean isPassword() {
		if (selfCell == null) {
			return srcCell.isPassword();
		} else {
			return selfCell.isPassword();
		}
	}

	/**
	 * 设置单元格是否为密码类型
	 * @param b boolean
	 */
	public void setPassword(boolean b) {
		if (selfCell == null) {
			srcCell.setPassword(b);
		} else {
			selfCell.setPassword(b);
		}
	}

	/**
	 * 获得单元格在行方向上的占用格数
	 * @return 占用格数，不合并时为1
	 */
	public int getRowMergedCount() {
		// The source merge spans template rows start to end, and in the grid the span runs over
		// following rows whose source row stays in that range. When the start row's level is not
		// above the end row's, a repeat of the start row begins a new block and ends the span.
		// Source rows 3-4 at grid rows 10(3), 11(4), 12(4), 13(3) give 3.
		int count = srcCell.getRowMergedCount();
		if (count < 2) {
			return 1;
		} else {
			CalcCellSet cs = getCalcCellSet();
			DataCalc dc = getDataCalc();
			int startSrcRow = srcCell.getRow();
			int endSrcRow = startSrcRow + count - 1;
			
			//判断内容格跨行合并范围内是否包含表头
			boolean isContainHeader = dc.getRowLevel(startSrcRow) <= dc.getRowLevel(endSrcRow);

			int rowCount = cs.getRowCount();
			for (int r = row + 1; r <= rowCount; ++r) {
				int sr = cs.getSourceRow(r);
				if (sr < startSrcRow || sr > endSrcRow ||
					(sr == startSrcRow && isContainHeader)) {
					return r - row;
				}
			}

			// No row ended the span, so it reaches the last grid row.
			return rowCount - row + 1;
		}
	}

	/**
	 * 设置单元格在行方向上的占用格数
	 * @param count int
	 */
	public void setRowMergedCount(int count) {
		// Maps the grid count back to template rows via the source row of the last covered grid
		// row. Row 10 with count 3 reaches row 12; source row 4 minus srcCell row 3 plus 1 sets a
		// merge of 2, and any result of 1 or less sets 1.
		if (count < 1) count = 1;
		ICellSet cs = getCalcCellSet();
		CalcRowCell endRowCell = (CalcRowCell) cs.getRowCell(row + count - 1);
		int srcMergedCount = endRowCell.getSourceRow() - srcCell.getRow() + 1;
		if (srcMergedCount > 1)
			srcCell.setRowMergedCount(srcMergedCount);
		else
			srcCell.setRowMergedCount(1);
	}

	/**
	 * 获得单元格在列方向上的占用格数
	 * @return 占用格数
	 */
	public int getColMergedCount() {
		// Column merging is taken straight from the source since expansion only adds rows.
		return srcCell.getColMergedCount();
	}

	/**
	 * 设置单元格在列方向上的占用格数
	 * @param count int
	 */
	public void setColMergedCount(int count) {
		srcCell.setColMergedCount(count);
	}

	/**
	 * 单元格是否被合并
	 * @return boolean
	 */
	public boolean isMerged() {
		return srcCell.isMerged();
	}

	public int getEndRow() {
		// Based on the expanded row span, so a merged cell's end row reflects the grid, not the
		// template.
		int rowMergedCount = getRowMergedCount();
		if(rowMergedCount > 1){
			return row + rowMergedCount - 1;
		}
		return row;
	}

	public int getEndCol() {
		return srcCell.getEndCol();
	}

	/**
	 * 获得格式串
	 * @return String
	 */
	public String getFormat() {
		if (selfCell == null) {
			// The calc... methods receive this cell, so property expressions are evaluated for
			// this grid position rather than the template.
			return srcCell.calcFormat(this);
		} else {
			return selfCell.calcFormat(this);
		}
	}

	/**
	 * 设置格式串
	 * @param format String
	 */
	public void setFormat(String format) {
		if (selfCell == null) {
			srcCell.setFormat(format);
		} else {
			selfCell.setFormat(format);
		}
	}

	/**
	 * 检测单元格当前值的是否有效
	 * @return 若有效则返回null，否则返回错误串
	 */
	public String checkValidity() {
		// Returns null when valid, otherwise the error text, evaluated against this cell through
		// the override or the source.
		if (selfCell == null) {
			return srcCell.calcValidity(this);
		} else {
			return selfCell.calcValidity(this);
		}
	}

	/**
	 * 获得单元格内容缩进字符数
	 * @return float
	 */
	public float getIndent() {
		if (selfCell == null) {
			return srcCell.calcIndent(this);
		} else {
			return selfCell.calcIndent(this);
		}
	}

	/**
	 * 设置单元格内容缩进字符数
	 * @param indent float
	 */
	public void setIndent(float indent) {
		if (selfCell == null) {
			srcCell.setIndent(indent);
		} else {
			selfCell.setIndent(indent);
		}
	}

	/**
	 * 获得单元格前景色，即内容的字体颜色
	 * @return int
	 */
	public int getForeColor() {
		if (selfCell == null) {
			return srcCell.calcForeColor(this);
		} else {
			return selfCell.calcForeColor(this);
		}
	}

	/**
	 * 设置单元格前景色，即内容的字体颜色
	 * @param color int
	 */
	public void setForeColor(int color) {
		if (selfCell == null) {
			srcCell.setForeColor(color);
		} else {
			selfCell.setForeColor(color);
		}
	}

	/**
	 * 获得单元格背景色
	 * @return int
	 */
	public int getBackColor() {
		if (selfCell == null) {
			return srcCell.calcBackColor(this);
		} else {
			return selfCell.calcBackColor(this);
		}
	}

	/**
	 * 设置单元格背景色
	 * @param color int
	 */
	public void setBackColor(int color) {
		if (selfCell == null) {
			srcCell.setBackColor(color);
		} else {
			selfCell.setBackColor(color);
		}
	}

	/**
	 * 获得字体名称
	 * @return String
	 */
	public String getFontName() {
		if (selfCell == null) {
			return srcCell.calcFontName(this);
		} else {
			return selfCell.calcFontName(this);
		}
	}

	/**
	 * 设置字体名称
	 * @param fontName String
	 */
	public void setFontName(String fontName) {
		if (selfCell == null) {
			srcCell.setFontName(fontName);
		} else {
			selfCell.setFontName(fontName);
		}
	}

	/**
	 * 获得字体大小
	 * @return short
	 */
	public short getFontSize() {
		if (selfCell == null) {
			return srcCell.calcFontSize(this);
		} else {
			return selfCell.calcFontSize(this);
		}
	}

	/**
	 * 设置字体大小
	 * @param size short
	 */
	public void setFontSize(short size) {
		if (selfCell == null) {
			srcCell.setFontSize(size);
		} else {
			selfCell.setFontSize(size);
		}
	}

	/**
	 * 返回单元格批注内容
	 * @return String
	 */
	public String getNotes() {
		if (selfCell == null) {
			return srcCell.calcNotes(this);
		} else {
			return selfCell.calcNotes(this);
		}
	}

	/**
	 * 设置单元格批注
	 * @param notes String
	 */
	public void setNotes(String notes) {
		if (selfCell == null) {
			srcCell.setNotes(notes);
		} else {
			selfCell.setNotes(notes);
		}
	}

	/**
	 * 返回提示文本内容
	 * @return String
	 */
	public String getTip() {
		if (selfCell == null) {
			return srcCell.calcTip(this);
		} else {
			return selfCell.calcTip(this);
		}
	}

	/**
	 * 设置提示文本内容
	 * @param tip String
	 */
	public void setTip(String tip) {
		if (selfCell == null) {
			srcCell.setTip(tip);
		} else {
			selfCell.setTip(tip);
		}
	}

	/**
	 * 返回超链接
	 * @return String
	 */
	public String getHyperlink() {
		if (selfCell == null) {
			return srcCell.calcHyperlink(this);
		} else {
			return selfCell.calcHyperlink(this);
		}
	}

	/**
	 * 设置超链接
	 * @param link String
	 */
	public void setHyperlink(String link) {
		if (selfCell == null) {
			srcCell.setHyperlink(link);
		} else {
			selfCell.setHyperlink(link);
		}
	}

	/**
	 * 单元格是否可见
	 * @return boolean
	 */
	public boolean isVisible() {
		if (selfCell == null) {
			return srcCell.calcVisible(this);
		} else {
			return selfCell.calcVisible(this);
		}
	}

	/**
	 * 设置单元格是否可见
	 * @param b boolean
	 */
	public void setVisible(boolean b) {
		if (selfCell == null) {
			srcCell.setVisible(b);
		} else {
			selfCell.setVisible(b);
		}
	}

	/**
	 * 返回字体是否为粗体
	 * @return boolean
	 */
	public boolean isBold() {
		if (selfCell == null) {
			return srcCell.calcBold(this);
		} else {
			return selfCell.calcBold(this);
		}
	}

	/**
	 * 设置字体是否为粗体
	 * @param b boolean
	 */
	public void setBold(boolean b) {
		if (selfCell == null) {
			srcCell.setBold(b);
		} else {
			selfCell.setBold(b);
		}
	}

	/**
	 * 返回单元格内容字体是否为斜体
	 * @return boolean
	 */
	public boolean isItalic() {
		if (selfCell == null) {
			return srcCell.calcItalic(this);
		} else {
			return selfCell.calcItalic(this);
		}
	}

	/**
	 * 设置单元格内容字体是否为斜体
	 * @param b boolean
	 */
	public void setItalic(boolean b) {
		if (selfCell == null) {
			srcCell.setItalic(b);
		} else {
			selfCell.setItalic(b);
		}
	}

	/**
	 * 返回单元格内容字体是否有下划线
	 * @return boolean
	 */
	public boolean isUnderline() {
		if (selfCell == null) {
			return srcCell.calcUnderline(this);
		} else {
			return selfCell.calcUnderline(this);
		}
	}

	/**
	 * 设置单元格内容字体是否有下划线
	 * @param b boolean
	 */
	public void setUnderline(boolean b) {
		if (selfCell == null) {
			srcCell.setUnderline(b);
		} else {
			selfCell.setUnderline(b);
		}
	}

	/**
	 * 获得单元格内容的最大保存长度（字符串时的说明，其他数据类型不可用）
	 * @return int
	 */
	public int getLimit() {
		if (selfCell == null) {
			return srcCell.getLimit();
		} else {
			return selfCell.getLimit();
		}
	}

	/**
	 * 设置单元格内容的最大保存长度（字符串时的说明，其他数据类型不可用）
	 * @param len int
	 */
	public void setLimit(int len) {
		if (selfCell == null) {
			srcCell.setLimit(len);
		} else {
			selfCell.setLimit(len);
		}
	}

	/**
	 * 获得单元格内容对象的数据类型
	 * @return IRecord
	 */
	public IRecord getTypeObject() {
		if (selfCell == null) {
			return srcCell.getTypeObject();
		} else {
			return selfCell.getTypeObject();
		}
	}

	/**
	 * 设置单元格内容对象的数据类型
	 * @param obj IRecord
	 */
	public void setTypeObject(IRecord obj) {
		if (selfCell == null) {
			srcCell.setTypeObject(obj);
		} else {
			selfCell.setTypeObject(obj);
		}
	}

	/**
	 * 获得单元格的绘制图形参数
	 * @return CellGraphConfig
	 */
	public CellGraphConfig getCellGraphConfig() {
		if (selfCell == null) {
			return srcCell.getCellGraphConfig();
		} else {
			return selfCell.getCellGraphConfig();
		}
	}

	/**
	 * 设置单元格的绘制图形参数
	 * @param graphConfig CellGraphConfig
	 */
	public void setCellGraphConfig(CellGraphConfig graphConfig) {
		if (selfCell == null) {
			srcCell.setCellGraphConfig(graphConfig);
		} else {
			selfCell.setCellGraphConfig(graphConfig);
		}
	}

	/**
	 * 单元格内容是否自动折行显示
	 * @return boolean
	 */
	public boolean isTextWrap() {
		if (selfCell == null) {
			return srcCell.isTextWrap();
		} else {
			return selfCell.isTextWrap();
		}
	}

	/**
	 * 设置单元格内容是否自动折行显示
	 * @param b boolean
	 */
	public void setTextWrap(boolean b) {
		if (selfCell == null) {
			srcCell.setTextWrap(b);
		} else {
			selfCell.setTextWrap(b);
		}
	}

	/**
	 * 获得单元格内容是否可被拆分
	 * @return boolean
	 */
	public boolean isSplitted() {
		if (selfCell == null) {
			return srcCell.isSplitted();
		} else {
			return selfCell.isSplitted();
		}
	}

	/**
	 * 设置单元格内容是否可被拆分
	 * @param b boolean
	 */
	public void setSplitted(boolean b) {
		if (selfCell == null) {
			srcCell.setSplitted(b);
		} else {
			selfCell.setSplitted(b);
		}
	}

	/**
	 * 获得报表导出方式
	 * @return byte
	 */
	public byte getExportMode() {
		if (selfCell == null) {
			return srcCell.getExportMode();
		} else {
			return selfCell.getExportMode();
		}
	}

	/**
	 * 设置报表导出方式
	 * @param mode byte
	 */
	public void setExportMode(byte mode) {
		if (selfCell == null) {
			srcCell.setExportMode(mode);
		} else {
			selfCell.setExportMode(mode);
		}
	}

	/**
	 * 获得单元格调整显示方式
	 * @return byte
	 */
	public byte getAdjustSizeMode() {
		if (selfCell == null) {
			return srcCell.getAdjustSizeMode();
		} else {
			return selfCell.getAdjustSizeMode();
		}
	}

	/**
	 * 设置单元格调整显示方式
	 * @param mode byte
	 */
	public void setAdjustSizeMode(byte mode) {
		if (selfCell == null) {
			srcCell.setAdjustSizeMode(mode);
		} else {
			selfCell.setAdjustSizeMode(mode);
		}
	}

	/**
	 * 获得内容在单元格中水平方向的对齐方式
	 * @return byte
	 */
	public byte getHAlign() {
		if (selfCell == null) {
			return srcCell.getHAlign();
		} else {
			return selfCell.getHAlign();
		}
	}

	/**
	 * 设置内容在单元格中水平方向的对齐方式
	 * @param hAlign byte
	 */
	public void setHAlign(byte hAlign) {
		if (selfCell == null) {
			srcCell.setHAlign(hAlign);
		} else {
			selfCell.setHAlign(hAlign);
		}
	}

	/**
	 * 获得内容在单元格中垂直方向的对齐方式
	 * @return byte
	 */
	public byte getVAlign() {
		if (selfCell == null) {
			return srcCell.getVAlign();
		} else {
			return selfCell.getVAlign();
		}
	}

	/**
	 * 设置内容在单元格中垂直方向的对齐方式
	 * @param vAlign byte
	 */
	public void setVAlign(byte vAlign) {
		if (selfCell == null) {
			srcCell.setVAlign(vAlign);
		} else {
			selfCell.setVAlign(vAlign);
		}
	}

	/**
	 * 获得单元格对角线样式
	 * @return byte
	 */
	public byte getDiagonalStyle() {
		if (selfCell == null) {
			return srcCell.getDiagonalStyle();
		} else {
			return selfCell.getDiagonalStyle();
		}
	}

	/**
	 * 设置单元格对角线样式
	 * @param style byte
	 */
	public void setDiagonalStyle(byte style) {
		if (selfCell == null) {
			srcCell.setDiagonalStyle(style);
		} else {
			selfCell.setDiagonalStyle(style);
		}
	}

	/**
	 * 获得对角线的颜色
	 * @return int
	 */
	public int getDiagonalColor() {
		if (selfCell == null) {
			return srcCell.getDiagonalColor();
		} else {
			return selfCell.getDiagonalColor();
		}
	}

	/**
	 * 设置对角线的颜色
	 * @param color int
	 */
	public void setDiagonalColor(int color) {
		if (selfCell == null) {
			srcCell.setDiagonalColor(color);
		} else {
			selfCell.setDiagonalColor(color);
		}
	}

	/**
	 * 获得对角线的宽度
	 * @return float
	 */
	public float getDiagonalWidth() {
		if (selfCell == null) {
			return srcCell.getDiagonalWidth();
		} else {
			return selfCell.getDiagonalWidth();
		}
	}

	/**
	 * 设置对角线的宽度
	 * @param w float
	 */
	public void setDiagonalWidth(float w) {
		if (selfCell == null) {
			srcCell.setDiagonalWidth(w);
		} else {
			selfCell.setDiagonalWidth(w);
		}
	}

	/**
	 * 获取左边框样式
	 * @return byte
	 */
	public byte getLBStyle() {
		if (selfCell == null) {
			return srcCell.getLBStyle();
		} else {
			return selfCell.getLBStyle();
		}
	}

	/**
	 * 设置左边框样式
	 * @param style byte
	 */
	public void setLBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setLBStyle(style);
		} else {
			selfCell.setLBStyle(style);
		}
	}

	/**
	 * 获得左边框颜色
	 * @return int
	 */
	public int getLBColor() {
		if (selfCell == null) {
			return srcCell.getLBColor();
		} else {
			return selfCell.getLBColor();
		}
	}

	/**
	 * 设置左边框颜色
	 * @param color int
	 */
	public void setLBColor(int color) {
		if (selfCell == null) {
			srcCell.setLBColor(color);
		} else {
			selfCell.setLBColor(color);
		}
	}

	/**
	 * 获得左边框宽度
	 * @return float
	 */
	public float getLBWidth() {
		if (selfCell == null) {
			return srcCell.getLBWidth();
		} else {
			return selfCell.getLBWidth();
		}
	}

	/**
	 * 设置左边框宽度
	 * @param w float
	 */
	public void setLBWidth(float w) {
		if (selfCell == null) {
			srcCell.setLBWidth(w);
		} else {
			selfCell.setLBWidth(w);
		}
	}

	/**
	 * 获取右边框样式
	 * @return byte
	 */
	public byte getRBStyle() {
		if (selfCell == null) {
			return srcCell.getRBStyle();
		} else {
			return selfCell.getRBStyle();
		}
	}

	/**
	 * 设置右边框样式
	 * @param style byte
	 */
	public void setRBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setRBStyle(style);
		} else {
			selfCell.setRBStyle(style);
		}
	}

	/**
	 * 获得右边框颜色
	 * @return int
	 */
	public int getRBColor() {
		if (selfCell == null) {
			return srcCell.getRBColor();
		} else {
			return selfCell.getRBColor();
		}
	}

	/**
	 * 设置右边框颜色
	 * @param color int
	 */
	public void setRBColor(int color) {
		if (selfCell == null) {
			srcCell.setRBColor(color);
		} else {
			selfCell.setRBColor(color);
		}
	}

	/**
	 * 获得右边框宽度
	 * @return float
	 */
	public float getRBWidth() {
		if (selfCell == null) {
			return srcCell.getRBWidth();
		} else {
			return selfCell.getRBWidth();
		}
	}

	/**
	 * 设置右边框宽度
	 * @param w float
	 */
	public void setRBWidth(float w) {
		if (selfCell == null) {
			srcCell.setRBWidth(w);
		} else {
			selfCell.setRBWidth(w);
		}
	}

	/**
	 * 获取上边框样式
	 * @return byte
	 */
	public byte getTBStyle() {
		if (selfCell == null) {
			return srcCell.getTBStyle();
		} else {
			return selfCell.getTBStyle();
		}
	}

	/**
	 * 设置上边框样式
	 * @param style byte
	 */
	public void setTBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setTBStyle(style);
		} else {
			selfCell.setTBStyle(style);
		}
	}

	/**
	 * 获得上边框颜色
	 * @return int
	 */
	public int getTBColor() {
		if (selfCell == null) {
			return srcCell.getTBColor();
		} else {
			return selfCell.getTBColor();
		}
	}

	/**
	 * 设置上边框颜色
	 * @param color int
	 */
	public void setTBColor(int color) {
		if (selfCell == null) {
			srcCell.setTBColor(color);
		} else {
			selfCell.setTBColor(color);
		}
	}

	/**
	 * 获得上边框宽度
	 * @return float
	 */
	public float getTBWidth() {
		if (selfCell == null) {
			return srcCell.getTBWidth();
		} else {
			return selfCell.getTBWidth();
		}
	}

	/**
	 * 设置上边框宽度
	 * @param w float
	 */
	public void setTBWidth(float w) {
		if (selfCell == null) {
			srcCell.setTBWidth(w);
		} else {
			selfCell.setTBWidth(w);
		}
	}

	/**
	 * 获取下边框样式
	 * @return byte
	 */
	public byte getBBStyle() {
		if (selfCell == null) {
			return srcCell.getBBStyle();
		} else {
			return selfCell.getBBStyle();
		}
	}

	/**
	 * 设置下边框样式
	 * @param style byte
	 */
	public void setBBStyle(byte style) {
		if (selfCell == null) {
			srcCell.setBBStyle(style);
		} else {
			selfCell.setBBStyle(style);
		}
	}

	/**
	 * 获得下边框颜色
	 * @return int
	 */
	public int getBBColor() {
		if (selfCell == null) {
			return srcCell.getBBColor();
		} else {
			return selfCell.getBBColor();
		}
	}

	/**
	 * 设置下边框颜色
	 * @param color int
	 */
	public void setBBColor(int color) {
		if (selfCell == null) {
			srcCell.setBBColor(color);
		} else {
			selfCell.setBBColor(color);
		}
	}

	/**
	 * 获得下边框宽度
	 * @return float
	 */
	public float getBBWidth() {
		if (selfCell == null) {
			return srcCell.getBBWidth();
		} else {
			return selfCell.getBBWidth();
		}
	}

	/**
	 * 设置下边框宽度
	 * @param w float
	 */
	public void setBBWidth(float w) {
		if (selfCell == null) {
			srcCell.setBBWidth(w);
		} else {
			selfCell.setBBWidth(w);
		}
	}

	/**
	 * 获得单元格的编辑状态
	 * @return byte
	 */
	public byte getEditable() {
		if (selfCell == null) {
			return srcCell.getEditable();
		} else {
			return selfCell.getEditable();
		}
	}

	/**
	 * 设置单元格的编辑状态
	 * @param b byte
	 */
	public void setEditable(byte b) {
		if (selfCell == null) {
			srcCell.setEditable(b);
		} else {
			selfCell.setEditable(b);
		}
	}

	/**
	 * 获得单元格是否可获取焦点的状态
	 * @return byte
	 */
	public byte getFocusable() {
		if (selfCell == null) {
			return srcCell.getFocusable();
		} else {
			return selfCell.getFocusable();
		}
	}

	/**
	 * 设置单元格是否可获取焦点的状态
	 * @param b byte
	 */
	public void setFocusable(byte b) {
		if (selfCell == null) {
			srcCell.setFocusable(b);
		} else {
			selfCell.setFocusable(b);
		}
	}

	/**
	 * 获得是否空值时为null
	 * @return boolean
	 */
	public boolean isEmptyIsNull() {
		if (selfCell == null) {
			return srcCell.isEmptyIsNull();
		} else {
			return selfCell.isEmptyIsNull();
		}
	}

	/**
	 * 设置是否空值时为null
	 * @param b boolean
	 */
	public void setEmptyIsNull(boolean b) {
		if (selfCell == null) {
			srcCell.setEmptyIsNull(b);
		} else {
			selfCell.setEmptyIsNull(b);
		}
	}

	/**
	 * 获得是否不能为空
	 * @return boolean
	 */
	public boolean isRequired() {
		if (selfCell == null) {
			return srcCell.isRequired();
		} else {
			return selfCell.isRequired();
		}
	}

	/**
	 * 设置是否不能为空
	 * @param b boolean
	 */
	public void setRequired(boolean b) {
		if (selfCell == null) {
			srcCell.setRequired(b);
		} else {
			selfCell.setRequired(b);
		}
	}

	/**
	 * 获得编辑方式
	 * @return EditStyle
	 */
	public EditStyle getEditStyle() {
		if (selfCell == null) {
			return srcCell.getEditStyle();
		} else {
			return selfCell.getEditStyle();
		}
	}

	/**
	 * 设置编辑方式
	 * @param es EditStyle
	 */
	public void setEditStyle(EditStyle es) {
		if (selfCell == null) {
			srcCell.setEditStyle(es);
		} else {
			selfCell.setEditStyle(es);
		}
	}

	/**
	 * 获得单元格使用的样式简称名
	 * @return String
	 */
	public String getStyleName() {
		if (selfCell == null) {
			return srcCell.getStyleName();
		} else {
			return selfCell.getStyleName();
		}
	}

	/**
	 * 设置单元格的样式简称名
	 * @param name
	 */
	public void setStyleName(String name) {
		if (selfCell == null) {
			srcCell.setStyleName(name);
		} else {
			selfCell.setStyleName(name);
		}
	}

	/**
	 * 获得超链接打开的窗口
	 * @return String
	 */
	public String getHyperlinkWindow() {
		if (selfCell == null) {
			return srcCell.getHyperlinkWindow();
		} else {
			return selfCell.getHyperlinkWindow();
		}
	}

	/**
	 * 设置超链接打开的窗口
	 * @param window
	 */
	public void setHyperlinkWindow(String window) {
		if (selfCell == null) {
			srcCell.setHyperlinkWindow(window);
		} else {
			selfCell.setHyperlinkWindow(window);
		}
	}

	/**
	 * 单元格对应变量名，用于传参数
	 * @return String
	 */
	public String getVarName() {
		if (selfCell == null) {
			return srcCell.getVarName();
		} else {
			return selfCell.getVarName();
		}
	}

	/**
	 * 设置单元格对应变量名
	 * @param varName String
	 */
	public void setVarName(String varName) {
		if (selfCell == null) {
			srcCell.setVarName(varName);
		} else {
			selfCell.setVarName(varName);
		}
	}

	/**
	 * 返回单元格的HTML事件
	 * @return String
	 */
	public String getHTMLEvent() {
		if (selfCell == null) {
			return srcCell.getHTMLEvent();
		} else {
			return selfCell.getHTMLEvent();
		}
	}

	/**
	 * 设置单元格的HTML事件
	 * @param event String
	 */
	public void setHTMLEvent(String event) {
		if (selfCell == null) {
			srcCell.setHTMLEvent(event);
		} else {
			selfCell.setHTMLEvent(event);
		}
	}

	//--------------------这些串存放在底层为物理公式，与界面交互时转为逻辑公式--------------------//

	/**
	 * 获得输入有效性表达式
	 * @return String
	 */
	public String getValidity() {
		// The validity expression is stored in source form and turned back into grid references
		// for display. The same holds for every other property expression getter in this group.
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getValidity());
		} else {
			return calcExpToDispExp(selfCell.getValidity());
		}
	}

	/**
	 * 设置输入有效性表达式
	 * @param exp String
	 */
	public void setValidity(String exp) {
		// Converted to source form before storing, so the stored text survives re-expansion; the
		// property expression setters below follow the same pattern.
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setValidity(exp);
		} else {
			selfCell.setValidity(exp);
		}
	}

	/**
	 * 获得单元格格式表达式
	 * @return String
	 */
	public String getFormatExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFormatExp());
		} else {
			return calcExpToDispExp(selfCell.getFormatExp());
		}
	}

	/**
	 * 设置单元格格式表达式
	 * @param exp String
	 */
	public void setFormatExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFormatExp(exp);
		} else {
			selfCell.setFormatExp(exp);
		}
	}

	/**
	 * 获得字符串内容缩进字符数的表达式
	 * @return String
	 */
	public String getIndentExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getIndentExp());
		} else {
			return calcExpToDispExp(selfCell.getIndentExp());
		}
	}

	/**
	 * 设置字符串内容缩进字符数的表达式
	 * @param exp String
	 */
	public void setIndentExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setIndentExp(exp);
		} else {
			selfCell.setIndentExp(exp);
		}
	}

	/**
	 * 获得可见性表达式
	 * @return String
	 */
	public String getVisibleExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getVisibleExp());
		} else {
			return calcExpToDispExp(selfCell.getVisibleExp());
		}
	}

	/**
	 * 设置可见性表达式
	 * @param exp String
	 */
	public void setVisibleExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setVisibleExp(exp);
		} else {
			selfCell.setVisibleExp(exp);
		}
	}

	/**
	 * 获得是否粗体表达式
	 * @return String
	 */
	public String getBoldExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getBoldExp());
		} else {
			return calcExpToDispExp(selfCell.getBoldExp());
		}
	}

	/**
	 * 设置是否粗体表达式
	 * @param exp String
	 */
	public void setBoldExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setBoldExp(exp);
		} else {
			selfCell.setBoldExp(exp);
		}
	}

	/**
	 * 获得是否斜体表达式
	 * @return String
	 */
	public String getItalicExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getItalicExp());
		} else {
			return calcExpToDispExp(selfCell.getItalicExp());
		}
	}

	/**
	 * 设置是否斜体表达式
	 * @param exp String
	 */
	public void setItalicExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setItalicExp(exp);
		} else {
			selfCell.setItalicExp(exp);
		}
	}

	/**
	 * 获得是否加下划线表达式
	 * @return String
	 */
	public String getUnderlineExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getUnderlineExp());
		} else {
			return calcExpToDispExp(selfCell.getUnderlineExp());
		}
	}

	/**
	 * 设置是否加下划线表达式
	 * @param exp String
	 */
	public void setUnderlineExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setUnderlineExp(exp);
		} else {
			selfCell.setUnderlineExp(exp);
		}
	}

	/**
	 * 获得单元格内容的字体颜色，即前景色表达式
	 * @return String
	 */
	public String getForeColorExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getForeColorExp());
		} else {
			return calcExpToDispExp(selfCell.getForeColorExp());
		}
	}

	/**
	 * 设置单元格内容的字体颜色，即前景色表达式
	 * @param exp String
	 */
	public void setForeColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setForeColorExp(exp);
		} else {
			selfCell.setForeColorExp(exp);
		}
	}

	/**
	 * 获得单元格背景色的表达式
	 * @return String
	 */
	public String getBackColorExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getBackColorExp());
		} else {
			return calcExpToDispExp(selfCell.getBackColorExp());
		}
	}

	/**
	 * 设置单元格背景色的表达式
	 * @param exp String
	 */
	public void setBackColorExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setBackColorExp(exp);
		} else {
			selfCell.setBackColorExp(exp);
		}
	}

	/**
	 * 获得字体名称的表达式
	 * @return String
	 */
	public String getFontNameExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFontNameExp());
		} else {
			return calcExpToDispExp(selfCell.getFontNameExp());
		}
	}

	/**
	 * 设置字体名称的表达式
	 * @param exp String
	 */
	public void setFontNameExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFontNameExp(exp);
		} else {
			selfCell.setFontNameExp(exp);
		}
	}

	/**
	 * 获得字体大小的表达式
	 * @return String
	 */
	public String getFontSizeExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getFontSizeExp());
		} else {
			return calcExpToDispExp(selfCell.getFontSizeExp());
		}
	}

	/**
	 * 设置字体大小的表达式
	 * @param exp String
	 */
	public void setFontSizeExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setFontSizeExp(exp);
		} else {
			selfCell.setFontSizeExp(exp);
		}
	}

	/**
	 * 返回提示文本表达式
	 * @return String
	 */
	public String getTipExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getTipExp());
		} else {
			return calcExpToDispExp(selfCell.getTipExp());
		}
	}

	/**
	 * 设置提示文本表达式
	 * @param exp String
	 */
	public void setTipExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setTipExp(exp);
		} else {
			selfCell.setTipExp(exp);
		}
	}

	/**
	 * 返回超链接表达式
	 * @return String
	 */
	public String getLinkExp() {
		if (selfCell == null) {
			return calcExpToDispExp(srcCell.getLinkExp());
		} else {
			return calcExpToDispExp(selfCell.getLinkExp());
		}
	}

	/**
	 * 设置超链接表达式
	 * @param exp String
	 */
	public void setLinkExp(String exp) {
		exp = dispExpToCalcExp(exp);
		if (selfCell == null) {
			srcCell.setLinkExp(exp);
		} else {
			selfCell.setLinkExp(exp);
		}
	}

	/**
	 * 获得单元格代码表
	 * @return String
	 */
	public String getCodeTable() {
		if (selfCell == null) {
			return srcCell.getCodeTable();
		} else {
			return selfCell.getCodeTable();
		}
	}

	/**
	 * 设置单元格代码表
	 * @param str String
	 */
	public void setCodeTable(String str) {
		if (selfCell == null) {
			srcCell.setCodeTable(str);
		} else {
			selfCell.setCodeTable(str);
		}
	}

	/**
	 * 从单元格抽取样式
	 * @return CellStyle
	 */
	public CellStyle createCellStyleFormCell() {
		// Extracts the style from whichever cell currently supplies properties, the override or
		// the source.
		if (selfCell == null) {
			return srcCell.createCellStyleFormCell();
		} else {
			return selfCell.createCellStyleFormCell();
		}
	}

	/**
	 * 把样式设置到单元格
	 * @param style CellStyle
	 */
	public void setCellStyleToCell(CellStyle style) {
		if (selfCell == null) {
			srcCell.setCellStyleToCell(style);
		} else {
			selfCell.setCellStyleToCell(style);
		}
	}

	/**
	 * 是否主格
	 * @return boolean
	 */
	public boolean isMainCell() {
		// Main-cell status always comes from the source, even when an override copy exists.
		return srcCell.isMainCell();
	}

	/**
	 * 设置是否主格
	 * @param b boolean
	 */
	public void setMainCell(boolean b) {
		srcCell.setMainCell(b);
	}

	@Override
	public String toString() {
		// Prints the grid-position id, which combines this cell's row with the source column.
		return getCellId();
	}

	/**
	 * 获得单元格的数据类型
	 * @return byte
	 */
	public byte getDataType() {
		// setValue uses this type when parsing entered strings, so changing it alters how later
		// input is converted.
		if (selfCell == null) {
			return srcCell.getDataType();
		} else {
			return selfCell.getDataType();
		}
	}

	/**
	 * 设置单元格的数据类型
	 * @param type byte
	 */
	public void setDataType(byte type) {
		if (selfCell == null) {
			srcCell.setDataType(type);
		} else {
			selfCell.setDataType(type);
		}
	}
}
