// Stand-in for the missing IDE framework: the sheet of a script: its grid, saving, the menu commands, running the script and showing cell values.
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.CellLocation;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.dialog.DialogArgument;
import com.quatafen.ide.spl.control.EditControl;
import com.quatafen.ide.spl.control.SplEditor;
import com.quatafen.ide.spl.dialog.DialogTextEditor;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class SheetSpl extends IPrjxSheet {
	private static final long serialVersionUID = 1L;

	/** The file of the script (or the name of a new one). */
	protected String filePath;
	/** The grid. */
	public EditControl splControl;
	public SplEditor splEditor;
	/** Set when the sheet shows a called script while stepping. */
	protected StepInfo stepInfo;
	/** The cell that runs next while stepping. */
	protected CellLocation exeLocation;

	private transient Thread runThread;

	public SheetSpl(String filePath, PgmCellSet cs, StepInfo stepInfo) throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.stepInfo = stepInfo;
		if (cs == null) {
			cs = new PgmCellSet(20, 6);
		}
		splEditor = newSplEditor();
		splEditor.setCellSet(cs);
		splControl = splEditor.getComponent();
		if (cs.isExecuteOnly()) {
			// a script with a password is not edited until its password is given
			splControl.getContentPanel().setEditable(false);
		}
		getContentPane().add(splControl);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent e) {
				sheetActivated();
			}

			public void internalFrameDeactivated(InternalFrameEvent e) {
				sheetDeactivated();
			}

			public void internalFrameClosing(InternalFrameEvent e) {
				if (GV.appFrame != null) {
					GV.appFrame.closeSheet(SheetSpl.this);
				}
			}
		});
	}

	protected SplEditor newSplEditor() {
		return new SplEditor(this);
	}

	protected DialogArgument newDialogArgument() {
		return new DialogArgument();
	}

	/**
	 * The sheet became the active one: its menu and tool bar are shown.
	 */
	protected void sheetActivated() {
		GV.appSheet = this;
		if (GV.appFrame instanceof SPL) {
			((SPL) GV.appFrame).sheetActivated(this);
		}
		refresh();
	}

	protected void sheetDeactivated() {
	}

	// ---------------------------------------------------------------- IPrjxSheet

	public String getSheetTitle() {
		return filePath;
	}

	public void setSheetTitle(String title) {
		filePath = title;
		setTitle(title);
	}

	public String getFileName() {
		return filePath;
	}

	public void changeFileName(String newName) {
		String old = filePath;
		setSheetTitle(newName);
		if (GV.appMenu != null) {
			GV.appMenu.removeLiveMenu(old);
			GV.appMenu.refreshRecentFile(newName);
		}
		if (GV.toolWin != null) {
			GV.toolWin.changeFileName(this, newName);
		}
		if (GV.appFrame != null) {
			GV.appFrame.resetTitle();
		}
	}

	public ICellSet getCellSet() {
		return splControl.cellSet;
	}

	public void setCellSet(Object cellSet) {
		splEditor.setCellSet((PgmCellSet) cellSet);
		getContentPane().removeAll();
		splControl = splEditor.getComponent();
		getContentPane().add(splControl);
		revalidate();
	}

	/**
	 * A sheet of a new script has no file yet.
	 */
	protected boolean isNewFile() {
		return filePath == null || !new File(filePath).isFile();
	}

	public boolean save() {
		if (isNewFile()) {
			return saveAs();
		}
		return writeFile();
	}

	/**
	 * Writes the script to its file, in the form of the file type.
	 */
	private boolean writeFile() {
		try {
			splControl.getContentPanel().submitEditor();
			// With the backup option the old file is kept as path.bak (an older backup goes).
			File f = new File(filePath);
			if (ConfigOptions.bAutoBackup.booleanValue() && f.isFile()) {
				File fb = new File(filePath + ".bak");
				fb.delete();
				f.renameTo(fb);
			}
			if (filePath.toLowerCase().endsWith("." + GCSpl.FILE_SPL)) {
				AppUtil.writeSPLFile(filePath, splControl.cellSet);
			} else {
				CellSetUtil.writePgmCellSet(filePath, splControl.cellSet);
			}
			setDataChanged(false);
			refresh();
			return true;
		} catch (Exception e) {
			GM.showException(GV.appFrame, e);
			return false;
		}
	}

	/**
	 * Writes the script to the stream in the form of its file type.
	 */
	public boolean saveOutStream(ByteArrayOutputStream out) {
		try {
			if (filePath != null && filePath.toLowerCase().endsWith("." + GCSpl.FILE_SPL)) {
				out.write(CellSetUtil.toString(splControl.cellSet).getBytes("UTF-8"));
			} else {
				CellSetUtil.writePgmCellSet(out, splControl.cellSet);
			}
			return true;
		} catch (Exception e) {
			GM.showException(GV.appFrame, e);
			return false;
		}
	}

	public boolean saveAs() {
		String name = filePath == null ? GMSpl.getNewName() : new File(filePath).getName();
		File f = GM.dialogSelectFile(GV.appFrame, "\"" + GCSpl.FILE_SPLX + "," + GCSpl.FILE_SPL + "\"",
				GV.lastDirectory, IdeSplMessage.get().getMessage("public.saveas"), name);
		if (f == null) {
			return false;
		}
		if (f.exists() && !GM.canSaveAsFile(f.getAbsolutePath())) {
			return false;
		}
		changeFileName(f.getAbsolutePath());
		return writeFile();
	}

	public boolean close() {
		return close(false);
	}

	/**
	 * Asks to save changes (not when quitting without a window), stops a run and frees the
	 * script's resources; false when the user cancels.
	 */
	public boolean close(boolean isQuit) {
		if (querySave(0) == JOptionPane.CANCEL_OPTION) {
			return false;
		}
		terminate();
		closeSpace();
		closeResource();
		return true;
	}

	/**
	 * Offers to save the changes: YES after saving, NO when not saved (or nothing changed),
	 * CANCEL when cancelled.
	 */
	public int querySave(int type) {
		if (!isDataChanged()) {
			return JOptionPane.NO_OPTION;
		}
		int option = JOptionPane.showConfirmDialog(GV.appFrame,
				IdeSplMessage.get().getMessage("public.querysave", filePath), IdeSplMessage.get().getMessage("public.note"),
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (option == JOptionPane.YES_OPTION) {
			return save() ? JOptionPane.YES_OPTION : JOptionPane.CANCEL_OPTION;
		}
		return option == JOptionPane.NO_OPTION ? JOptionPane.NO_OPTION : JOptionPane.CANCEL_OPTION;
	}

	public boolean isDataChanged() {
		return splEditor.isDataChanged();
	}

	public void setDataChanged(boolean changed) {
		splEditor.setDataChanged(changed);
	}

	public void setChanged(boolean isChanged) {
		setDataChanged(isChanged);
		refresh();
	}

	public boolean submitEditor() {
		return splControl.getContentPanel().submitEditor();
	}

	// ---------------------------------------------------------------- refresh

	public void refresh() {
		refresh(false);
	}

	protected void refresh(boolean keyEvent) {
		refresh(keyEvent, true);
	}

	protected void refresh(boolean keyEvent, boolean isRefreshState) {
		refresh(keyEvent, isRefreshState, false);
	}

	/**
	 * Enables the menu items and tool buttons for the sheet's state; refreshParams also shows
	 * the variables again.
	 */
	protected void refresh(boolean keyEvent, boolean isRefreshState, boolean refreshParams) {
		if (GV.appSheet != this) {
			return;
		}
		boolean changed = isDataChanged();
		if (GV.appMenu != null) {
			GV.appMenu.setMenuEnabled(GV.appMenu.getMenuItems(), true);
			GV.appMenu.enableSave(changed);
			GV.appMenu.setMenuEnabled((short) 1101, splEditor.canUndo());
			GV.appMenu.setMenuEnabled((short) 1103, splEditor.canRedo());
			GV.appMenu.setMenuEnabled((short) 1243, runThread != null);
			GV.appMenu.resetLiveMenu();
		}
		if (GVSpl.appTool != null) {
			GVSpl.appTool.setBarEnabled(true);
			GVSpl.appTool.setButtonEnabled((short) 50, changed);
		}
		if (refreshParams && GVSpl.tabParam != null) {
			GVSpl.tabParam.resetEnv();
		}
		if (GV.appFrame != null) {
			GV.appFrame.resetTitle();
		}
	}

	/**
	 * Told by the editor when the selection changed: shows the active cell.
	 */
	public void selectStateChanged() {
		CellLocation cl = splControl.getActiveCell();
		if (cl != null) {
			INormalCell nc = splControl.cellSet.getCell(cl.getRow(), cl.getCol());
			if (GV.toolBarProperty != null) {
				GV.toolBarProperty.setCellName(nc == null ? "" : nc.getCellId());
				GV.toolBarProperty.setTextEditorText(nc == null ? "" : nc.getExpString());
			}
			if (nc != null) {
				setValue(nc, false, true);
			}
		}
		refresh(false, true);
	}

	/**
	 * Told by the editor after a cell's text was typed.
	 */
	public void cellExpChanged(int row, int col, String exp) {
		expChanged(row, col, exp);
	}

	protected void expChanged(int row, int col, String exp) {
	}

	protected void expChanged(Map<String, String> expMap) {
	}

	// ---------------------------------------------------------------- commands

	public void executeCmd(short cmd) {
		try {
			doCmd(cmd);
		} catch (Throwable t) {
			GM.showException(GV.appFrame, t);
		}
	}

	private void doCmd(short cmd) throws Exception {
		switch (cmd) {
		case 1101:
			splEditor.undo();
			break;
		case 1103:
			splEditor.redo();
			break;
		case 1111:
		case 1113:
		case 1115:
			splEditor.copy();
			break;
		case 1121:
			splEditor.cut();
			break;
		case 1123:
		case 1125:
		case 1127:
			splEditor.paste();
			break;
		case 1145:
		case 1151:
			splEditor.insertRowsCols(true, false);
			break;
		case 1141:
		case 1143:
		case 1153:
			splEditor.insertRowsCols(true, true);
			break;
		case 1131:
			splEditor.insertRowsCols(false, false);
			break;
		case 1133:
			splEditor.insertRowsCols(false, true);
			break;
		case 1160:
		case 1162:
		case 1167:
		case 1169:
			splEditor.clear();
			break;
		case 1164:
			splEditor.removeRowsCols(true);
			break;
		case 1165:
			splEditor.removeRowsCols(false);
			break;
		case 1171:
			textEditor();
			break;
		case 1251: {
			CellLocation cl = splControl.getActiveCell();
			if (cl != null) {
				splControl.setBreakPoint(cl.getRow(), cl.getCol());
			}
			break;
		}
		case 1201:
			dialogParameter();
			break;
		case 1210:
			resetCellSet();
			break;
		case 1213:
			resetGlobalEnv();
			break;
		case 1221:
		case 1223:
			run();
			break;
		case 1225:
			throw new RQException(IdeSplMessage.get().getMessage("sheetspl.nostep"));
		case 1231: {
			CellLocation next = runNext(splControl.cellSet);
			exeLocation = next;
			break;
		}
		case 1233: {
			CellLocation cl = splControl.getActiveCell();
			if (cl != null) {
				stepInto(splControl.cellSet.getPgmNormalCell(cl.getRow(), cl.getCol()));
			}
			break;
		}
		case 1241:
			pause();
			break;
		case 1243:
			terminate();
			break;
		case 1263: {
			CellLocation cl = splControl.getActiveCell();
			if (cl != null) {
				runCell(cl.getRow(), cl.getCol());
			}
			break;
		}
		case 1265: {
			CellLocation cl = splControl.getActiveCell();
			if (cl != null) {
				setValue(splControl.cellSet.getCell(cl.getRow(), cl.getCol()), false, true);
			}
			break;
		}
		case 1267:
			resetCellSet();
			break;
		}
		refresh();
	}

	private void textEditor() {
		CellLocation cl = splControl.getActiveCell();
		if (cl == null) {
			return;
		}
		PgmNormalCell cell = splControl.cellSet.getPgmNormalCell(cl.getRow(), cl.getCol());
		DialogTextEditor dte = new DialogTextEditor();
		dte.setText(cell.getExpString());
		dte.setVisible(true);
		if (dte.getOption() == JOptionPane.OK_OPTION) {
			splEditor.cellTextInput(cl.getRow(), cl.getCol(), dte.getText());
		}
	}

	/**
	 * Edits the arguments of the script.
	 */
	protected void dialogParameter() {
		DialogArgument da = newDialogArgument();
		da.setParameter(splControl.cellSet.getParamList());
		da.setVisible(true);
		if (da.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		AtomicSpl as = new AtomicSpl(splControl);
		as.setType(AtomicSpl.SET_PARAM);
		as.setValue(da.getParameter());
		splEditor.executeCmd(as);
	}

	// ---------------------------------------------------------------- running

	/**
	 * Runs the whole script in the background; the values are shown when it ends.
	 */
	public synchronized void run() {
		if (runThread != null) {
			return;
		}
		splControl.getContentPanel().submitEditor();
		final PgmCellSet cs = splControl.cellSet;
		setContextParams(cs.getParamList());
		runThread = new Thread("run " + filePath) {
			public void run() {
				try {
					runCellSet(cs);
				} catch (final Throwable t) {
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							GM.showException(GV.appFrame, t);
						}
					});
				} finally {
					synchronized (SheetSpl.this) {
						runThread = null;
					}
					javax.swing.SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refresh(false, true, true);
							selectStateChanged();
						}
					});
				}
			}
		};
		runThread.start();
		refresh();
	}

	protected CellLocation runCellSet(PgmCellSet cellSet) {
		cellSet.run();
		return null;
	}

	/**
	 * One step of a debug run; the stand-in engine cannot step through a script.
	 */
	protected CellLocation runNext(PgmCellSet cellSet) {
		throw new RQException(IdeSplMessage.get().getMessage("sheetspl.nostep"));
	}

	/**
	 * Calculates the cell on its own (its expression in the script's context).
	 */
	protected void runCell(int row, int col) {
		PgmCellSet cs = splControl.cellSet;
		PgmNormalCell cell = cs.getPgmNormalCell(row, col);
		String exp = cell.getExpString();
		if (!StringUtils.isValidString(exp)) {
			return;
		}
		Object val = new Expression(cs, cs.getContext(), exp).calculate(cs.getContext());
		cell.setValue(val);
		setValue(cell, false, true);
	}

	protected void interruptRun(PgmCellSet cellSet) {
		Thread t = runThread;
		if (t != null) {
			t.interrupt();
		}
	}

	public synchronized void pause() {
		interruptRun(splControl.cellSet);
	}

	public synchronized void terminate() {
		interruptRun(splControl.cellSet);
		exeLocation = null;
	}

	/**
	 * Opens a sheet for a called script or function while stepping; the stand-in engine
	 * cannot step.
	 */
	protected void stepInto(PgmNormalCell pnc) {
		throw new RQException(IdeSplMessage.get().getMessage("sheetspl.nostep"));
	}

	/**
	 * Shows a called script in a sub-sheet.
	 */
	public void openSubSheet(CellLocation parentLocation, byte stepType, PgmCellSet subCellSet,
			CellLocation funcLocation, CellLocation exeLocation, int endRow, String filePath) {
		StepInfo si = new StepInfo(stepType);
		si.parentLocation = parentLocation;
		si.cellSet = subCellSet;
		si.funcLocation = funcLocation;
		si.exeLocation = exeLocation;
		si.endRow = endRow;
		si.filePath = filePath;
		si.parentSheet = this;
		try {
			if (GV.appFrame instanceof SPL) {
				((SPL) GV.appFrame).openSheet(filePath == null ? GMSpl.getNewName() : filePath, subCellSet, si);
			}
		} catch (Exception e) {
			GM.showException(GV.appFrame, e);
		}
	}

	protected Object calcReturnValue(PgmCellSet cellSet, PgmNormalCell cell, Context ctx) {
		return cell.getValue();
	}

	protected boolean hasReturn(PgmCellSet cellSet) {
		return cellSet.hasNextResult();
	}

	protected boolean isValueChanged(String cellId) {
		return false;
	}

	protected Object getValue(INormalCell nc) {
		return nc.getValue();
	}

	/**
	 * Shows the value of the cell in the value pane.
	 */
	protected void setValue(INormalCell nc, boolean caseLock, boolean isRefresh) {
		if (GVSpl.panelValue == null || nc == null) {
			return;
		}
		if (GVSpl.panelValue.valueBar.isPinned() && !caseLock) {
			return;
		}
		GVSpl.panelValue.tableValue.setValue(getValue(nc), nc.getCellId());
	}

	/**
	 * num members of a cell's sequence value from position from (1-based).
	 */
	public Sequence getSegmentValue(int row, int col, int from, int num) {
		Object v = getValue(splControl.cellSet.getCell(row, col));
		if (!(v instanceof Sequence)) {
			return null;
		}
		Sequence seq = (Sequence) v;
		int end = Math.min(seq.length(), from + num - 1);
		return from > end ? new Sequence() : seq.get(from, end + 1);
	}

	public ParamList getContextParamList() {
		Context ctx = splControl.cellSet.getContext();
		return ctx == null ? null : ctx.getParamList();
	}

	/**
	 * Variables of job spaces; the stand-in runs scripts in no job space.
	 */
	public HashMap<String, Param[]> listSpaceParams() {
		return new HashMap<String, Param[]>();
	}

	/**
	 * Global variables; the stand-in engine keeps none.
	 */
	public ParamList getEnvParamList() {
		return new ParamList();
	}

	public Object[] getAllParams() {
		return new Object[] { getContextParamList(), listSpaceParams(), getEnvParamList() };
	}

	/**
	 * Calculates an expression in the script's context.
	 */
	public Object calcExp(String expStr) {
		PgmCellSet cs = splControl.cellSet;
		return new Expression(cs, cs.getContext(), expStr).calculate(cs.getContext());
	}

	/**
	 * Sets the arguments into the script's context.
	 */
	protected void setContextParams(ParamList pl) {
		if (pl == null) {
			return;
		}
		Context ctx = splControl.cellSet.getContext();
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			ctx.setParamValue(p.getName(), p.getValue());
		}
	}

	/**
	 * Clears the values of the cells.
	 */
	protected void resetCellSet() {
		terminate();
		splControl.cellSet.reset();
		exeLocation = null;
		if (GVSpl.panelValue != null) {
			GVSpl.panelValue.tableValue.setValue(null);
		}
	}

	/**
	 * Clears the script's variables.
	 */
	protected void resetGlobalEnv() {
		splControl.cellSet.setContext(new Context());
	}

	protected void closeSpace() {
	}

	protected void closeResource() {
	}
}
