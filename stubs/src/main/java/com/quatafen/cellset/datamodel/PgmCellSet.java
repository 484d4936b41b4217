// Stand-in for the missing calculation engine: a script of cells run in row order; constants,
// calculations, executions and the commands if, else, else if, for, next, break, return and func
// (its block is skipped) are run, goto raises an error.
package com.quatafen.cellset.datamodel;

import java.util.HashMap;

import com.quatafen.cellset.INormalCell;
import com.quatafen.common.CellLocation;
import com.quatafen.common.MD5;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;

public class PgmCellSet extends CellSet {
	/**
	 * A function defined in a cell as "func name(arg,...)"; its body is the code block of the
	 * cell.
	 */
	public static class FuncInfo {
		private String fnName;
		private PgmNormalCell cell;
		private String[] argNames;
		private Object[] defaultValues;
		private String option;

		/**
		 * args are written name or name=default; a first argument written @name receives the
		 * option of the call.
		 */
		public FuncInfo(String fnName, PgmNormalCell cell, String[] args, String option) {
			this.fnName = fnName;
			this.cell = cell;
			this.option = option;
			if (args != null) {
				argNames = new String[args.length];
				defaultValues = new Object[args.length];
				for (int i = 0; i < args.length; ++i) {
					int eq = args[i].indexOf('=');
					if (eq < 0) {
						argNames[i] = args[i];
					} else {
						argNames[i] = args[i].substring(0, eq).trim();
						defaultValues[i] = PgmNormalCell.parseConstValue(args[i].substring(eq + 1).trim());
					}
				}
			}
		}

		/** The values the arguments have when the call leaves them out. */
		public Object[] getDefaultValues() {
			return defaultValues;
		}

		public boolean hasOptParam() {
			return argNames != null && argNames.length > 0 && argNames[0].startsWith("@");
		}

		/** The last row of the function body. */
		public int getEndRow() {
			return ((PgmCellSet) cell.getCellSet()).getFuncEndRow(cell.getRow(), cell.getCol());
		}

		/**
		 * The expression text of a macro function (option m): the cell right of the func cell.
		 */
		public String getMacroExpression() {
			PgmCellSet cs = (PgmCellSet) cell.getCellSet();
			if (cell.getCol() >= cs.getColCount()) {
				return null;
			}
			String text = cs.getPgmNormalCell(cell.getRow(), cell.getCol() + 1).getExpString();
			if (text != null && (text.startsWith("=") || text.startsWith(">"))) {
				text = text.substring(1);
			}
			return text;
		}

		public String getFnName() {
			return fnName;
		}

		public PgmNormalCell getCell() {
			return cell;
		}

		public String[] getArgNames() {
			return argNames;
		}

		public String getOption() {
			return option;
		}

		/** Whether argument i is passed as its text (an argument name written as name@m). */
		public boolean isMacroArg(int i) {
			return false;
		}
	}

	private String name;
	private Context ctx;
	private ParamList paramList;
	private String passwordHash;
	private transient String currentPassword;
	private transient PgmNormalCell current;
	private transient Object result;
	private transient boolean hasResult;
	private transient CellLocation resultLocation;

	public PgmCellSet() {
	}

	public PgmCellSet(int rowCount, int colCount) {
		super(rowCount, colCount);
	}

	public NormalCell newCell(int row, int col) {
		return new PgmNormalCell(this, row, col);
	}

	public PgmNormalCell getPgmNormalCell(int row, int col) {
		return (PgmNormalCell) getCell(row, col);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Context getContext() {
		if (ctx == null) {
			ctx = new Context();
		}
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Protects the cell set with the password (null removes it); the current password becomes
	 * the new one.
	 */
	public void setPassword(String password) {
		passwordHash = password == null ? null : new MD5().getMD5ofStr(password);
		currentPassword = password;
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	/** The hash of the password, as a script file keeps it. */
	public void setPasswordHash(String hash) {
		passwordHash = hash;
	}

	/** The password typed to unlock editing. */
	public void setCurrentPassword(String password) {
		currentPassword = password;
	}

	/** Whether the cell set has a password and the current password is not it. */
	public boolean isExecuteOnly() {
		if (passwordHash == null) {
			return false;
		}
		return currentPassword == null || !passwordHash.equals(new MD5().getMD5ofStr(currentPassword));
	}

	public ParamList getParamList() {
		return paramList;
	}

	public void setParamList(ParamList paramList) {
		this.paramList = paramList;
	}

	public INormalCell getCurrent() {
		return current;
	}

	/**
	 * The functions defined in the cells by name.
	 */
	public HashMap<String, FuncInfo> getFunctionMap() {
		HashMap<String, FuncInfo> map = new HashMap<String, FuncInfo>();
		for (int r = 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= getColCount(); ++c) {
				PgmNormalCell cell = getPgmNormalCell(r, c);
				Command cmd = cell.getCommand();
				if (cmd != null && cmd.getType() == Command.FUNC && cmd.getExpression() != null) {
					FuncInfo info = parseFunc(cell, cmd.getExpression());
					map.put(info.getFnName(), info);
				}
			}
		}
		return map;
	}

	private static FuncInfo parseFunc(PgmNormalCell cell, String text) {
		String s = text.trim();
		int i = s.indexOf('(');
		String head = i < 0 ? s : s.substring(0, i).trim();
		String[] args = null;
		if (i >= 0) {
			int j = s.lastIndexOf(')');
			String inner = s.substring(i + 1, j < 0 ? s.length() : j).trim();
			args = inner.length() == 0 ? new String[0] : inner.split(",");
			for (int k = 0; k < args.length; ++k) {
				args[k] = args[k].trim();
			}
		}
		String option = null;
		int at = head.indexOf('@');
		if (at >= 0) {
			option = head.substring(at + 1);
			head = head.substring(0, at);
		}
		return new FuncInfo(head, cell, args, option);
	}

	public FuncInfo getFuncInfo(String fnName) {
		return getFunctionMap().get(fnName);
	}

	/**
	 * The last row of the code block of the cell: the rows below whose cells up to its column
	 * are blank.
	 */
	public int getCodeBlockEndRow(int row, int col) {
		int end = row;
		for (int r = row + 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= col; ++c) {
				if (!getPgmNormalCell(r, c).isBlankCell()) {
					return end;
				}
			}
			end = r;
		}
		return end;
	}

	public int getFuncEndRow(int row, int col) {
		return getCodeBlockEndRow(row, col);
	}

	/**
	 * Clears the values of the calculated cells and the result.
	 */
	public void reset() {
		for (int r = 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= getColCount(); ++c) {
				PgmNormalCell cell = getPgmNormalCell(r, c);
				if (!cell.isConstCell()) {
					cell.setValue(null);
				}
			}
		}
		current = null;
		result = null;
		hasResult = false;
		resultLocation = null;
	}

	/**
	 * A copy of the cells (texts, constant values and tips) with the same context.
	 */
	public Object deepClone() {
		PgmCellSet pcs = new PgmCellSet(getRowCount(), getColCount());
		pcs.name = name;
		pcs.ctx = ctx;
		pcs.paramList = paramList;
		pcs.passwordHash = passwordHash;
		pcs.currentPassword = currentPassword;
		for (int r = 1; r <= getRowCount(); ++r) {
			for (int c = 1; c <= getColCount(); ++c) {
				PgmNormalCell src = getPgmNormalCell(r, c);
				PgmNormalCell cell = pcs.getPgmNormalCell(r, c);
				cell.setExpString(src.getExpString());
				cell.setTip(src.getTip());
			}
		}
		for (int c = 1; c <= getColCount(); ++c) {
			pcs.getColCell(c).setWidth(getColCell(c).getWidth());
		}
		return pcs;
	}

	/**
	 * Runs the script, keeping no result.
	 */
	public void run() {
		execute();
		result = null;
		hasResult = false;
		resultLocation = null;
	}

	// how the cells of a block were left: normally, by break, by next or by return
	private static final int FLOW_NORMAL = 0;
	private static final int FLOW_BREAK = 1;
	private static final int FLOW_NEXT = 2;
	private static final int FLOW_RETURN = 3;

	private transient int flow;
	private transient String flowTarget; // the for cell named after break / next, null for the innermost loop
	private transient Object last;
	private transient boolean hasLast;
	private transient CellLocation lastLocation;

	/**
	 * Runs the cells from the first one; the value of return (or of the last calculated cell)
	 * becomes the result.
	 * <p>
	 * The code block of a command cell is made of the cells right of it in its row and the rows
	 * below whose cells up to its column are blank. if runs its block when the condition is
	 * true, else the block of an else / else if cell in the same column right after the block;
	 * for runs its block for every member of a sequence (the cell's value is the member), for
	 * 1..n of an integer n, for a..b written "a;b", while a condition is true, or until break
	 * when it has no expression; next and break (optionally naming the for cell) leave the block;
	 * return ends the script.
	 */
	public void execute() {
		Context ctx = getContext();
		last = null;
		hasLast = false;
		lastLocation = null;
		flow = FLOW_NORMAL;
		flowTarget = null;
		if (paramList != null) {
			// the script parameters not set in the context take their own values
			for (int i = 0; i < paramList.count(); ++i) {
				Param p = paramList.get(i);
				if (ctx.getParam(p.getName()) == null) {
					ctx.setParamValue(p.getName(), p.getValue());
				}
			}
		}
		try {
			executeBlock(1, 1, getRowCount(), 1, ctx);
			if (flow == FLOW_BREAK || flow == FLOW_NEXT) {
				String cmd = flow == FLOW_BREAK ? "break" : "next";
				throw new RQException(cmd + (flowTarget == null ? "" : " " + flowTarget) + ": no such for loop is running");
			} else if (flow != FLOW_RETURN) {
				result = last;
				hasResult = hasLast;
				resultLocation = lastLocation;
			}
		} finally {
			current = null;
			flow = FLOW_NORMAL;
			flowTarget = null;
		}
	}

	/**
	 * Runs the cells of row startRow from column startCol on, then those of the rows up to
	 * endRow from column leftCol on; stops early when break, next or return leaves the block.
	 */
	private void executeBlock(int startRow, int startCol, int endRow, int leftCol, Context ctx) {
		int colCount = getColCount();
		for (int r = startRow; r <= endRow; ++r) {
			for (int c = r == startRow ? startCol : leftCol; c <= colCount; ++c) {
				PgmNormalCell cell = getPgmNormalCell(r, c);
				current = cell;
				if (cell.isBlankCell() || cell.isNoteCell() || cell.isConstCell()) {
					continue;
				} else if (cell.isNoteBlock()) {
					r = getCodeBlockEndRow(r, c);
					break;
				} else if (cell.isCalculableCell() || cell.isExecutableCell()) {
					Object value = cell.getExpression().calculate(ctx);
					cell.setValue(value);
					last = value;
					hasLast = true;
					lastLocation = new CellLocation(r, c);
					continue;
				}

				Command cmd = cell.getCommand();
				byte type = cmd.getType();
				if (type == Command.IF) {
					r = executeIf(cell, ctx);
					if (flow != FLOW_NORMAL) {
						return;
					}
					break;
				} else if (type == Command.FOR) {
					r = executeFor(cell, ctx);
					if (flow != FLOW_NORMAL) {
						return;
					}
					break;
				} else if (type == Command.NEXT || type == Command.BREAK) {
					flow = type == Command.NEXT ? FLOW_NEXT : FLOW_BREAK;
					flowTarget = cmd.getLocation();
					return;
				} else if (type == Command.RETURN) {
					Expression exp = cmd.getExpression(this, ctx);
					result = exp == null ? null : exp.calculate(ctx);
					hasResult = true;
					resultLocation = new CellLocation(r, c);
					flow = FLOW_RETURN;
					return;
				} else if (type == Command.FUNC) {
					r = getFuncEndRow(r, c);
					break;
				} else if (type == Command.ELSE || type == Command.ELSEIF) {
					throw new RQException(cell.getCellId() + ": \"" + cell.getExpString() + "\" does not follow the block of an if");
				}
				throw new RQException(cell.getCellId() + ": the command \"" + cell.getExpString()
						+ "\" is not supported by the stand-in engine");
			}
		}
	}

	/**
	 * Runs an if (and the else / else if cells after it); gives the last row of the chain.
	 */
	private int executeIf(PgmNormalCell cell, Context ctx) {
		int row = cell.getRow();
		int col = cell.getCol();
		boolean done = false;
		while (true) {
			int end = getCodeBlockEndRow(row, col);
			Command cmd = cell.getCommand();
			if (!done) {
				boolean run;
				if (cmd.getType() == Command.ELSE) {
					run = true;
				} else {
					Expression exp = cmd.getExpression(this, ctx);
					if (exp == null) {
						throw new RQException(cell.getCellId() + ": the condition of if is missing");
					}
					current = cell;
					Object value = exp.calculate(ctx);
					cell.setValue(value);
					run = Variant.isTrue(value);
				}
				if (run) {
					done = true;
					executeBlock(row, col + 1, end, col + 1, ctx);
					if (flow != FLOW_NORMAL) {
						return end;
					}
				}
			}
			if (cmd.getType() == Command.ELSE || end >= getRowCount()) {
				return end;
			}
			PgmNormalCell next = getPgmNormalCell(end + 1, col);
			Command nextCmd = next.getCommand();
			if (nextCmd == null || (nextCmd.getType() != Command.ELSE && nextCmd.getType() != Command.ELSEIF)) {
				return end;
			}
			cell = next;
			row = end + 1;
		}
	}

	/**
	 * Runs a for loop; gives the last row of its block.
	 */
	private int executeFor(PgmNormalCell cell, Context ctx) {
		int row = cell.getRow();
		int col = cell.getCol();
		int end = getCodeBlockEndRow(row, col);
		Command cmd = cell.getCommand();
		Expression[] exps = cmd.getExpressions(this, ctx);
		if (exps == null) {
			// for without an expression: until break
			while (true) {
				if (!runLoopBody(cell, end, ctx)) {
					break;
				}
			}
		} else if (exps.length == 2) {
			current = cell;
			Object a = exps[0].calculate(ctx);
			Object b = exps[1].calculate(ctx);
			if (!(a instanceof Number) || !(b instanceof Number)) {
				throw new RQException(cell.getCellId() + ": for a;b needs two integers");
			}
			for (int i = ((Number) a).intValue(), n = ((Number) b).intValue(); i <= n; ++i) {
				cell.setValue(i);
				if (!runLoopBody(cell, end, ctx)) {
					break;
				}
			}
		} else if (exps.length == 1) {
			current = cell;
			Object value = exps[0].calculate(ctx);
			if (value instanceof Boolean) {
				// for x: while x is true
				while (Variant.isTrue(value)) {
					cell.setValue(value);
					if (!runLoopBody(cell, end, ctx)) {
						break;
					}
					current = cell;
					value = exps[0].calculate(ctx);
				}
			} else if (value instanceof Number) {
				for (int i = 1, n = ((Number) value).intValue(); i <= n; ++i) {
					cell.setValue(i);
					if (!runLoopBody(cell, end, ctx)) {
						break;
					}
				}
			} else if (value instanceof Sequence) {
				Sequence seq = (Sequence) value;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					cell.setValue(seq.get(i));
					if (!runLoopBody(cell, end, ctx)) {
						break;
					}
				}
			} else if (value != null) {
				throw new RQException(cell.getCellId() + ": for cannot loop over " + value.getClass().getSimpleName());
			}
		} else {
			throw new RQException(cell.getCellId() + ": invalid for");
		}
		return end;
	}

	/**
	 * Runs the block of the for cell once; false when the loop ends (break, or a break / next /
	 * return that leaves it).
	 */
	private boolean runLoopBody(PgmNormalCell forCell, int end, Context ctx) {
		executeBlock(forCell.getRow(), forCell.getCol() + 1, end, forCell.getCol() + 1, ctx);
		if (flow == FLOW_NORMAL) {
			return true;
		} else if (flow == FLOW_RETURN) {
			return false;
		} else if (flowTarget != null && !flowTarget.equals(forCell.getCellId())) {
			return false; // for an outer loop
		}
		boolean goOn = flow == FLOW_NEXT;
		flow = FLOW_NORMAL;
		flowTarget = null;
		return goOn;
	}

	/**
	 * Runs the script; its result is then read with hasNextResult / nextResult.
	 */
	public void calculateResult() {
		execute();
	}

	public boolean hasNextResult() {
		return hasResult;
	}

	/** The cell the next result comes from, null if unknown. */
	public CellLocation nextResultLocation() {
		return resultLocation;
	}

	public Object nextResult() {
		Object obj = result;
		result = null;
		hasResult = false;
		resultLocation = null;
		return obj;
	}
}
