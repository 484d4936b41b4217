// Stand-in for the missing calculation engine: a cell of a script; its text is a constant, a
// calculation (=exp), an execution (>exp), a command (if, for, return ...), a note (/...) or
// a note block (//...).
package com.quatafen.cellset.datamodel;

import com.quatafen.common.RQException;
import com.quatafen.expression.Expression;

public class PgmNormalCell extends NormalCell {
	public static final int TYPE_CALCULABLE_CELL = 0x01;
	public static final int TYPE_EXECUTABLE_CELL = 0x02;
	public static final int TYPE_NOTE_CELL = 0x04;
	public static final int TYPE_NOTE_BLOCK = 0x08;
	public static final int TYPE_COMMAND_CELL = 0x10;
	public static final int TYPE_CONST_CELL = 0x20;
	public static final int TYPE_BLANK_CELL = 0x40;

	private transient Expression exp;
	private transient Command command;

	public PgmNormalCell() {
	}

	public PgmNormalCell(PgmCellSet cs, int row, int col) {
		super(cs, row, col);
	}

	public void setExpString(String exp) {
		super.setExpString(exp);
		this.exp = null;
		this.command = null;
		if (isConstCell()) {
			value = parseConstValue(exp);
		} else {
			value = null;
		}
	}

	public boolean isBlankCell() {
		return expStr == null || expStr.length() == 0;
	}

	public boolean isNoteBlock() {
		return expStr != null && expStr.startsWith("//");
	}

	public boolean isNoteCell() {
		return expStr != null && expStr.startsWith("/") && !isNoteBlock();
	}

	public boolean isCalculableCell() {
		return expStr != null && expStr.startsWith("=");
	}

	public boolean isExecutableCell() {
		return expStr != null && expStr.startsWith(">");
	}

	public boolean isCommandCell() {
		return !isBlankCell() && !isNoteBlock() && !isNoteCell() && !isCalculableCell() && !isExecutableCell()
				&& Command.parse(expStr) != null;
	}

	public boolean isConstCell() {
		return !isBlankCell() && !isNoteBlock() && !isNoteCell() && !isCalculableCell() && !isExecutableCell()
				&& Command.parse(expStr) == null;
	}

	/**
	 * The kind of the cell, one of the TYPE_ constants.
	 */
	public int getType() {
		if (isBlankCell()) {
			return TYPE_BLANK_CELL;
		} else if (isNoteBlock()) {
			return TYPE_NOTE_BLOCK;
		} else if (isNoteCell()) {
			return TYPE_NOTE_CELL;
		} else if (isCalculableCell()) {
			return TYPE_CALCULABLE_CELL;
		} else if (isExecutableCell()) {
			return TYPE_EXECUTABLE_CELL;
		} else if (isCommandCell()) {
			return TYPE_COMMAND_CELL;
		}
		return TYPE_CONST_CELL;
	}

	/**
	 * The name of the nearest non-blank cell before this one (row by row), null if none.
	 */
	public String getPrevCell() {
		if (cs == null) {
			return null;
		}
		int r = row;
		int c = col - 1;
		while (r >= 1) {
			for (; c >= 1; --c) {
				PgmNormalCell cell = (PgmNormalCell) cs.getCell(r, c);
				if (!cell.isBlankCell()) {
					return cell.getCellId();
				}
			}
			r--;
			c = cs.getColCount();
		}
		return null;
	}

	/**
	 * The command of a command cell, null otherwise.
	 */
	public Command getCommand() {
		if (command == null && isCommandCell()) {
			command = Command.parse(expStr);
		}
		return command;
	}

	/**
	 * The expression of a calculation or execution cell, null for other cells; a text that does
	 * not parse raises an error naming the cell.
	 */
	public Expression getExpression() {
		if (exp == null && (isCalculableCell() || isExecutableCell())) {
			PgmCellSet pcs = (PgmCellSet) cs;
			try {
				exp = new Expression(pcs, pcs == null ? null : pcs.getContext(), expStr.substring(1));
			} catch (RQException e) {
				// the error names the cell whose text does not parse
				throw new RQException(getCellId() + ": " + e.getMessage(), e);
			}
		}
		return exp;
	}

	/**
	 * The value a constant cell text stands for: a number, true/false, null, or the text.
	 */
	public static Object parseConstValue(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return text;
		} else if (s.equals("true")) {
			return Boolean.TRUE;
		} else if (s.equals("false")) {
			return Boolean.FALSE;
		} else if (s.equals("null")) {
			return null;
		}
		char c = s.charAt(0);
		if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && s.length() > 1)) {
			try {
				long v = Long.parseLong(s);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
					return (int) v;
				}
				return v;
			} catch (NumberFormatException e) {
			}
			try {
				return Double.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		return text;
	}

	public Object deepClone() {
		PgmNormalCell cell = new PgmNormalCell((PgmCellSet) cs, row, col);
		cell.expStr = expStr;
		cell.value = value;
		cell.tip = tip;
		return cell;
	}
}
