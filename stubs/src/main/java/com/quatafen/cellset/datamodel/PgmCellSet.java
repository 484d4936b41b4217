// Stand-in for the missing calculation engine: a script of cells run in row order; constants,
// calculations, executions and return are run, other commands raise an error.
package com.quatafen.cellset.datamodel;

import java.util.HashMap;

import com.quatafen.cellset.INormalCell;
import com.quatafen.common.CellLocation;
import com.quatafen.common.MD5;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.expression.Expression;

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

	/**
	 * Runs the cells from the first one; the value of return (or of the last calculated cell)
	 * becomes the result.
	 */
	public void execute() {
		Context ctx = getContext();
		Object last = null;
		boolean hasLast = false;
		CellLocation lastLocation = null;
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
			for (int r = 1; r <= getRowCount(); ++r) {
				for (int c = 1; c <= getColCount(); ++c) {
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
					if (cmd.getType() == Command.RETURN) {
						Expression exp = cmd.getExpression(this, ctx);
						result = exp == null ? null : exp.calculate(ctx);
						hasResult = true;
						resultLocation = new CellLocation(r, c);
						return;
					} else if (cmd.getType() == Command.FUNC) {
						r = getFuncEndRow(r, c);
						break;
					}
					throw new RQException(cell.getCellId() + ": the command \"" + cell.getExpString()
							+ "\" is not supported by the stand-in engine");
				}
			}
			result = last;
			hasResult = hasLast;
			resultLocation = lastLocation;
		} finally {
			current = null;
		}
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
