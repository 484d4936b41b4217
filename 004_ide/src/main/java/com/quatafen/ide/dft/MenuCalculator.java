/*
 * Builds the calculator window's menu bar (File, Edit, a hidden Calculate menu, Tool, Window,
 * Help) and pairs each Edit and Calculate item with a short command id and a message key. Static
 * helpers turn a chosen data file into a Step according to its extension and rename it against
 * existing table names. Unless the special flag is set, they also compute the step's data in a
 * fresh EtlSteps before returning it. dialogGetData runs a file dialog and hands its result to
 * that path, and showGC creates a shared memory dialog on first use and shows it.
 */
package com.quatafen.ide.dft;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.IdeUtil;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.dft.step.meta.DataBtx;
import com.quatafen.ide.dft.step.meta.DataCtx;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogMemory;

import java.io.File;
import java.util.List;

import javax.swing.JMenu;

/**
 * Inherits the menu builders (getFileMenu, newMenuItem, getWindowMenu and others) from MenuBase
 * and only decides which items appear and in what order.
 */
public class MenuCalculator extends MenuBase {
	private static final long serialVersionUID = 1L;

	// Menu【Edit】 fmt: menu.edit
	public static final short iSOURCEDATA = (short) 1210;
	public static final short iTABLENAME = (short) 1211;
	public static final short iINSERT_ROW = (short) 1212;
	public static final short iAPPEND_ROW = (short) 1213;
	public static final short iINSERT_COL = (short) 1214;
	public static final short iAPPEND_COL = (short) 1216;
	public static final short iDELETE_ROW = (short) 1218;
	public static final short iDELETE_COL = (short) 1219;
	public static final short iCOPY = (short) 1220;
	public static final short iCUT = (short) 1221;
	public static final short iPASTE = (short) 1224;
	public static final short iSEARCH = (short) 1226;
	public static final short iREPLACE = (short) 1228;
	public static final short iUNDO = (short) 1230;
	public static final short iREDO = (short) 1231;

	/**
	 * Each string key matches the short id of the same suffix above, and the two are passed
	 * together to newMenuItem.
	 */
	public static final String SOURCEDATA = "edit.sourcedata";
	public static final String TABLENAME = "edit.tablename";
	public static final String INSERT_ROW = "edit.insertrow";
	public static final String APPEND_ROW = "edit.appendrow";
	public static final String INSERT_COL = "edit.insertcol";
	public static final String APPEND_COL = "edit.appendcol";
	public static final String DELETE_ROW = "edit.deleterow";
	public static final String DELETE_COL = "edit.deletecol";
	public static final String COPY = "edit.copy";
	public static final String CUT = "edit.cut";
	public static final String PASTE = "edit.paste";
	public static final String SEARCH = "edit.search";
	public static final String REPLACE = "edit.replace";
	public static final String UNDO = "edit.undo";
	public static final String REDO = "edit.redo";

	// Menu【Calculate】fmt: menu.calculate
	public static final short iSETOPERATOR = (short) 1250;
	public static final short iRELOAD = (short) 1253;
	public static final short iCOMPUTE = (short) 1254;
	public static final short iFILTER = (short) 1255;
	public static final short iSORT = (short) 1256;
	public static final short iGROUP = (short) 1257;
	public static final short iJOIN = (short) 1258;
	public static final short iNEWSTRUCT = (short) 1259;
	// UNION
	public static final short iCONJ = (short) 1260;
	public static final short iPIVOT = (short) 1261;

	public static final String SETOPERATOR = "calculate.setoperator";
	public static final String COMPUTE = "calculate.compute";
	public static final String FILTER = "calculate.filter";
	public static final String SORT = "calculate.sort";
	public static final String GROUP = "calculate.group";
	public static final String JOIN = "calculate.join";
	public static final String NEWSTRUCT = "calculate.newstruct";
	public static final String CONJ = "calculate.conj";
	public static final String PIVOT = "calculate.pivot";

	/**
	 * Row and column shift commands follow the same id-plus-key pairing and appear in the Edit
	 * menu.
	 */
	public static final short iSHIFT_ROW_UP = (short) 1270;
	public static final short iSHIFT_ROW_DOWN = (short) 1271;
	public static final short iSHIFT_COL_LEFT = (short) 1272;
	public static final short iSHIFT_COL_RIGHT = (short) 1273;
	public static final String SHIFT_ROW_UP = "edit.shiftRowUp";
	public static final String SHIFT_ROW_DOWN = "edit.shiftRowDown";
	public static final String SHIFT_COL_LEFT = "edit.shiftColLeft";
	public static final String SHIFT_COL_RIGHT = "edit.shiftColRight";

	/**
	 * These popup ids and keys are not placed into any menu by this constructor.
	 */
	public static final short iPOP_SORT_ASCEND = (short) 1285;
	public static final short iPOP_SORT_DESCEND = (short) 1286;
	public static final short iPOP_GROUP = (short) 1288;
	public static final short iPOP_RENAME = (short) 1290;
	public static final String POP_SORT_ASCEND = "pop.sortAscend";
	public static final String POP_SORT_DESCEND = "pop.sortDescend";
	public static final String POP_GROUP = "pop.group";
	public static final String POP_RENAME = "pop.rename";

	/**
	 * Field initializers run before the constructor body, so mm is ready when the menu captions
	 * are looked up.
	 */
	MessageManager mm = DftMessage.get();

	public MenuCalculator() {
		// File菜单 fmt:menu.file
		JMenu menu = getFileMenu();
		// The order of the add calls is the left-to-right order of the menus in the bar.
		add(menu);

		// Edit菜单 fmt:menu.edit
		String menuText = mm.getMessage("menu.edit");
		menu = new JMenu(menuText);
		menu.setMnemonic('E');
		menu.add(newMenuItem(iSOURCEDATA, SOURCEDATA, 'S', 64, true));
		menu.add(newMenuItem(iTABLENAME, TABLENAME, ' ', 64, false));
		menu.addSeparator();
		// Insert and append items share a key character and differ only in the numeric argument
		// passed to newMenuItem.
		menu.add(newMenuItem(iINSERT_ROW, INSERT_ROW, '\n', 2, true));
		menu.add(newMenuItem(iAPPEND_ROW, APPEND_ROW, '\n', 8, false));
		menu.add(newMenuItem(iINSERT_COL, INSERT_COL, '\233', 3, true));
		menu.add(newMenuItem(iAPPEND_COL, APPEND_COL, '\233', 9, false));
		menu.add(newMenuItem(iDELETE_ROW, DELETE_ROW, '\177', 1, false));
		menu.add(newMenuItem(iDELETE_COL, DELETE_COL, '\177', 3, false));
		menu.addSeparator();
		menu.add(newMenuItem(iSHIFT_ROW_UP, SHIFT_ROW_UP, '&', 8, true));
		menu.add(newMenuItem(iSHIFT_ROW_DOWN, SHIFT_ROW_DOWN, '(', 8, false));
		menu.add(newMenuItem(iSHIFT_COL_LEFT, SHIFT_COL_LEFT, '%', 8, true));
		menu.add(newMenuItem(iSHIFT_COL_RIGHT, SHIFT_COL_RIGHT, '\'', 8, false));
		menu.addSeparator();
		menu.add(newMenuItem(iCOPY, COPY, 'C', 2, true));
		menu.add(newMenuItem(iCUT, CUT, 'X', 64, false));
		menu.add(newMenuItem(iPASTE, PASTE, 'P', 2, true));
		menu.add(newMenuItem(iSEARCH, SEARCH, 'F', 64, true));
		menu.add(newMenuItem(iREPLACE, REPLACE, 'R', 64, true));

		menu.addSeparator();
		menu.add(newMenuItem(iUNDO, UNDO, 'Z', 2, true));
		menu.add(newMenuItem(iREDO, REDO, 'Y', 2, true));

		add(menu);

		// calculate
		menuText = mm.getMessage("menu.calculate");
		menu = new JMenu(menuText);
		menu.setMnemonic('C');
		menu.add(newMenuItem(iCOMPUTE, COMPUTE, 'O', 64, true));
		menu.add(newMenuItem(iFILTER, FILTER, 'F', 64, true));
		menu.add(newMenuItem(iSORT, SORT, 'S', 64, true));
		menu.add(newMenuItem(iCONJ, CONJ, 'C', 64, true));
		menu.add(newMenuItem(iGROUP, GROUP, 'G', 64, true));
		menu.add(newMenuItem(iNEWSTRUCT, NEWSTRUCT, 'N', 64, true));
		menu.add(newMenuItem(iPIVOT, PIVOT, 'P', 64, true));
		menu.addSeparator();
		menu.add(newMenuItem(iSETOPERATOR, SETOPERATOR, ' ', 64, true));
		menu.add(newMenuItem(iJOIN, JOIN, 'J', 64, true));

		// The Calculate menu and its items are built but added hidden, so it takes no place in the
		// bar until made visible.
		menu.setVisible(false);
		add(menu);

		// Tool菜单
		menu = getToolMenu();
		add(menu);

		// Window菜单
		tmpLiveMenu = getWindowMenu();
		add(tmpLiveMenu);

		// Help菜单
		add(getHelpMenu());

		// These calls run last, once every menu is already in the bar.
		setStatus(false);
		enableSave(false);
		resetLiveMenu();
	}

	/**
	 * Defaults isSpecial to false, so the returned step always has its data computed.
	 */
	public static Step openFileStep(File file) throws Exception {
		return openFileStep(file, false);
	}

	public static Step openFileStep(File file, boolean isSpecial) throws Exception {
		// Uses the current table names from DFT as the names to avoid, with no parent context.
		return openFileStep(file, isSpecial, DFT.getTableNames(), null);
	}

	/**
	 * Picks the step type by extension, sets its name and file, renames it against existNames, and
	 * then computes its data unless isSpecial is set.
	 */
	public static Step openFileStep(File file, boolean isSpecial, String[] existNames, Context ctx) throws Exception {
		// A null file yields null rather than an exception, so callers must check the result.
		if (file == null)
			return null;
		String fileName = file.getAbsolutePath();
		String lowerFileName = fileName.toLowerCase();
		Step step = null;
		// Matching is on the lower-cased absolute path and has no dot, so "Sales.TXT" matches, and
		// so would a name ending in "mytxt".
		if (lowerFileName.endsWith("txt")) {
			DataText dt = new DataText();
			String sName = file.getName();
			dt.setName(IdeUtil.getLegalName(sName)); // 防止文件名含非法字符（如"."）
			dt.setOption("t");
			dt.setFileName(fileName);
			step = dt;
		} else if (lowerFileName.endsWith("csv")) {
			DataText dt = new DataText();
			String sName = file.getName();
			dt.setName(IdeUtil.getLegalName(sName)); // 防止文件名含非法字符（如"."）
			// CSV is read like text, except that the separator is a comma.
			dt.setOption("t");
			dt.setSeperator(',');
			dt.setFileName(fileName);
			step = dt;
		} else if (lowerFileName.endsWith("xls") || lowerFileName.endsWith("xlsx")) {
			DataExcel de = new DataExcel();
			de.setName(IdeUtil.getLegalName(file.getName()));
			// In special mode, a failure to list the sheets is swallowed and leaves the sheets
			// unset. Otherwise the exception propagates out of this method.
			if (isSpecial) {
				try {
					List<String> sheets = DataExcel.listSheetNames(file.getAbsolutePath(), "");
					de.setSheets(sheets);
				} catch (Exception x) {
				}
			} else {
				List<String> sheets = DataExcel.listSheetNames(file.getAbsolutePath(), "");
				de.setSheets(sheets);
			}
			de.setFileName(fileName);
			de.setOption("t");
			step = de;
		} else if (lowerFileName.endsWith("btx")) {
			DataBtx db = new DataBtx();
			db.setName(IdeUtil.getLegalName(file.getName()));
			db.setFileName(fileName);
			step = db;
		} else if (lowerFileName.endsWith("ctx")) {
			DataCtx dc = new DataCtx();
			dc.setName(IdeUtil.getLegalName(file.getName()));
			dc.setFileName(fileName);
			step = dc;
		} else
			throw new Exception("Unsupported file:" + file);
		String name = step.getName();
		// The name is rebuilt from the legal file name and the existing names before the step is
		// used, so the caller's existNames decides which names to avoid.
		String newName = StringUtils.getNewName(name, existNames);
		step.setName(newName);
		// Special mode returns the named step without loading any data.
		if (isSpecial) {
			return step;
		} else {
			EtlSteps es = new EtlSteps();
			// The context is optional, and the EtlSteps keeps no parent when ctx is null.
			if (ctx != null)
				es.setParentContext(ctx);
			step.calcData(es);
			// A computation that leaves the data null fails with the BTX.emptyData message,
			// whatever the file type.
			if (step.getData() == null) {
				throw new Exception(DftMessage.get().getMessage("BTX.emptyData"));
			}
		}
		return step;
	}

	/**
	 * 显示内存窗口
	 */
	public static void showGC() {
		// Created on first call and kept in GV, so later calls show the same dialog instance.
		if (GV.dialogMemory == null) {
			GV.dialogMemory = new DialogMemory();
		}
		GV.dialogMemory.setVisible(true);
	}

	public static Step dialogGetData() throws Exception {
		// The dialog is filtered by Consts.FileExts, and its result goes through the defaults of
		// the one-argument openFileStep, so a null file yields null.
		File file = GM.dialogSelectFile(Consts.FileExts);
		return openFileStep(file);
	}
}
