/*
 * Adds cloud-hosted programs to the IDE's program sheet, alongside its local ones. Each sheet is
 * either local or cloud; local sheets fall through to the superclass. Cloud sheets route saving,
 * debugging, value inspection, parameter queries and structural edits to an ICloudClientIDE. That
 * client is looked up from the server name in front of the first ':' of filePath. A remote
 * debugger id, set by createDebugger, is passed on every cloud call. After each call that can
 * change cells, the per-cell display types are fetched into cellDispTypes, which getCellDispType
 * serves when the grid is drawn.
 */
package com.quatafen.ide.spl;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.CellLocation;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.control.CellRect;
import com.quatafen.ide.common.dialog.DialogArgument;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.control.SplEditor;
import com.quatafen.ide.spl.control.SplEditorEE;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class SheetSplEE extends SheetSplSE {
	private static final long serialVersionUID = 1L;

	/**
	 * Values held by the type field; most methods branch on type == TYPE_CLOUD, while refresh
	 * treats any value other than TYPE_LOCAL as remote.
	 */
	public static final byte TYPE_LOCAL = 0;
	public static final byte TYPE_CLOUD = 1;

	/**
	 * 程序类型，TYPE_LOCAL为本地，TYPE_CLOUD为云端
	 */
	private byte type = TYPE_LOCAL;
	/**
	 * 云端程序的存放目录；只有云端存储的程序才有用
	 */
	private byte area = 2;

	/**
	 * 调试器ID
	 */
	private Integer debuggerId = null;

	public SheetSplEE(String filePath, PgmCellSet cs, StepInfo stepInfo) throws Exception {
		super(filePath, cs, stepInfo);
	}

	public void setType(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
	}

	public void setArea(byte area) {
		this.area = area;
	}

	public byte getArea() {
		return area;
	}

	protected DialogArgument newDialogArgument() {
		return new DialogArgument();
	}

	/**
	 * Supplies the EE editor, built with a reference back to this sheet so its edits can reach the
	 * cloud-aware row, column and expression methods below.
	 */
	protected SplEditor newSplEditor() {
		return new SplEditorEE(this);
	}

	protected void refresh(boolean keyEvent) {
		refresh(keyEvent, true);
	}

	protected void refresh(boolean keyEvent, boolean isRefreshState) {
		refresh(keyEvent, isRefreshState, false);
	}

	/**
	 * The one- and two-argument overloads funnel here with isRefreshState defaulting to true and
	 * refreshParams to false.
	 */
	@Override
	protected void refresh(boolean keyEvent, boolean isRefreshState,
			boolean refreshParams) {
		// The superclass sets menu and toolbar state first; everything after only enables or
		// disables items on top of it, so the order must stay.
		super.refresh(keyEvent, isRefreshState, refreshParams);

		// Everything below needs the EE menu: the login menus for every sheet, then the items that
		// cloud sheets disable.
		if (!(GV.appMenu instanceof MenuSplEE))
			return;
		final MenuSplEE md = (MenuSplEE) GV.appMenu;
		ToolBarSpl tbs = (ToolBarSpl) GV.appTool;

		FileTreeEE resourceTree = GVSplEE.getResourceTree();

		// 启用或禁用AIO菜单
		if (GVSplEE.isAIOEnabled) {
			// The logout, upload and download items follow the login state of the resource tree,
			// whatever type this sheet is.
			boolean showCloud = resourceTree.isAIOLogin();
			md.setMenuEnabled(GCSplEE.iAIO_LOGOUT, showCloud);
			md.setMenuEnabled(GCSplEE.iAIO_UPLOAD_FILE, showCloud);
			md.setMenuEnabled(GCSplEE.iAIO_DOWNLOAD_FILE, showCloud);

			if (type == TYPE_CLOUD) {
				// 云端程序禁用部分菜单和按钮
				md.setMenuEnabled((short) 1233, false);
				md.setMenuEnabled((short) 1235, false);
				tbs.setButtonEnabled((short) 1233, false);
				tbs.setButtonEnabled((short) 1235, false);
			}
		}
		if (GVSplEE.isECloudEnabled) { // ECloud菜单
			boolean showCloud = resourceTree.isECloudLogin();
			md.setMenuEnabled(GCSplEE.iCLOUD_LOGOUT, showCloud);
			md.setMenuEnabled(GCSplEE.iCLOUD_UPLOAD_FILE, showCloud);
			md.setMenuEnabled(GCSplEE.iCLOUD_DOWNLOAD_FILE, showCloud);

			if (type == TYPE_CLOUD) {// 云端程序禁用部分菜单和按钮
				md.setMenuEnabled((short) 1233, false);
				md.setMenuEnabled((short) 1235, false);
				tbs.setButtonEnabled((short) 1233, false);
				tbs.setButtonEnabled((short) 1235, false);
			}
		}

		// These edit items and buttons are switched off for every non-local sheet, independent of
		// which cloud menus are enabled.
		if (type != TYPE_LOCAL) { // 云端程序禁用部分编辑菜单和按钮
			md.setMenuEnabled((short) 55, false);
			md.setMenuEnabled((short) 1005, false);
			md.setMenuEnabled((short) 1031, false);
			md.setMenuEnabled((short) 1103, false);
			md.setMenuEnabled((short) 1101, false);
			tbs.setButtonEnabled((short) 1103, false);
			tbs.setButtonEnabled((short) 1101, false);
		}

		// Until createDebugger has stored an id, no remote call can target this program. The
		// disabling is queued on the Swing event thread, so it runs after the current refresh has
		// finished. It turns off every item in getMenuItems and 1210, then turns 1213 back on.
		if (type != TYPE_LOCAL && debuggerId == null) { // 未创建调试器时禁用菜单
			SwingUtilities.invokeLater(new Thread() {
				@Override
				public void run() {
					md.setMenuEnabled(md.getMenuItems(), false);
					md.setMenuEnabled((short) 1210, false);
					md.setMenuEnabled((short) 1213, true);
				}
			});
		}
	}

	@Override
	public boolean save() {
		if (type == TYPE_CLOUD) { // 云端程序
			// The server name is the text before the first ':'; for example "srv:/dir/a.spl" gives
			// server "srv", and the rest, after replaceSlash, loses one leading '/' to become the
			// remote file name.
			String serverName = filePath
					.substring(0, filePath.indexOf(':'));
			if (!StringUtils.isValidString(serverName))
				return false;
			String fileName = GMSplEE.replaceSlash(filePath
					.substring(filePath.indexOf(':') + 1));
			if (fileName.startsWith("/"))
				fileName = fileName.substring(1);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Files ending in .spl (case-insensitive) are uploaded as the text form of the
				// cell set, encoded with the platform default charset; any other extension is
				// written in the binary cell-set format.
				if (filePath.toLowerCase().endsWith(".spl")) {
					String cellSetStr = CellSetUtil.toString(splControl.cellSet);

					// 使用默认编码
					out.write(cellSetStr.getBytes());
					out.flush();
				} else {
					CellSetUtil.writePgmCellSet(out, splControl.cellSet);
				}
				if (type != TYPE_CLOUD)
					return false;
				// With no client registered for the server the save reports failure, and the sheet
				// stays marked as changed.
				ICloudClientIDE cloud = FileTreeEE.getCloud(serverName);
				if (cloud == null)
					return false;
				cloud.save(fileName, out.toByteArray(), area);
				// The changed flag is cleared only after the upload call returned without
				// throwing; any exception is shown to the user and false is returned.
				setDataChanged(false);
				return true;
			} catch (Exception e) {
				GM.showException(GV.appFrame, e);
				return false;
			}
		} else {
			return super.save();
		}
	}

	@Override
	public synchronized void terminate() {
		super.terminate();
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = getCloud();
			if (cloud == null)
				return;
			try {
				cloud.stopRun(debuggerId);
			} catch (Exception ex) {
				GM.showException(GV.appFrame, ex);
			}
		}
	}

	@Override
	protected CellLocation runNext(PgmCellSet cellSet) {
		// Each run and step method below has the same shape: local sheets use the superclass,
		// cloud sheets call the client with debuggerId, and a missing client yields null or no
		// action.
		if (type != TYPE_CLOUD)
			return super.runNext(cellSet);
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return null;
		CellLocation nextCell = cloud.runNext(debuggerId);
		refreshCellDispTypes();
		return nextCell;
	}

	/**
	 * Only cloud sheets are handled here; for local sheets it returns false and does nothing.
	 */
	protected boolean runTo(CellLocation toCell) {
		if (type != TYPE_CLOUD)
			return false;
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return false;
		// A null target is sent as row 0, column 0.
		int row = 0;
		int col = 0;
		if (toCell != null) {
			row = toCell.getRow();
			col = toCell.getCol();
		}
		// The editor's current breakpoints go with the request, so the remote run can stop at them
		// before reaching the target.
		ArrayList<CellLocation> breaks = splEditor.getComponent()
				.getBreakPoints();
		CellLocation nextCell = cloud.runTo(debuggerId, row, col, breaks);
		// The remote stop position becomes the execution location this sheet highlights.
		exeLocation = nextCell;
		refreshCellDispTypes();
		return true;
	}

	@Override
	protected void runCell(int row, int col) {
		if (type != TYPE_CLOUD) {
			super.runCell(row, col);
			return;
		}
		ICloudClientIDE cloud = getCloud();
		if (cloud != null) {
			cloud.runCell(debuggerId, row, col);
			refreshCellDispTypes();
		}
	}

	@Override
	protected CellLocation runCellSet(PgmCellSet cellSet) {
		if (type != TYPE_CLOUD) {
			return super.runCellSet(cellSet);
		}
		ICloudClientIDE cloud = getCloud();
		if (cloud != null) {
			CellLocation cl = cloud.run(debuggerId);
			refreshCellDispTypes();
			return cl;
		}
		return null;
	}

	/**
	 * Local sheets delegate to the superclass interruptRun rather than a method of the same name.
	 */
	protected void interruptCellSet(PgmCellSet cellSet) {
		if (type != TYPE_CLOUD) {
			super.interruptRun(cellSet);
			return;
		}
		ICloudClientIDE cloud = getCloud();
		if (cloud != null) {
			cloud.interrupt(debuggerId);
		}
	}

	@Override
	public synchronized void pause() {
		// The superclass pause runs for every sheet; a cloud sheet then also interrupts the remote
		// run.
		super.pause();
		if (type != TYPE_CLOUD)
			return;
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			cloud.interrupt(debuggerId);
	}

	@Override
	protected boolean isValueChanged(String cellId) {
		if (type != TYPE_CLOUD)
			return super.isValueChanged(cellId);
		// For cloud sheets every cell counts as changed, so the value display is refreshed from
		// the server each time instead of being compared locally.
		return true;
	}

	@Override
	protected void setValue(INormalCell nc, boolean caseLock, boolean isRefresh) {
		if (type != TYPE_CLOUD) {
			super.setValue(nc, caseLock, isRefresh);
			return;
		}
		ICloudClientIDE cloud = getCloud();
		byte dataType = 0;
		Object value = null;
		if (cloud != null) {
			// The server may wrap a value in CloudValue, which is unwrapped here; a plain object
			// is shown as it is. Without a client, null is shown for the cell.
			Object val = cloud.getValue(debuggerId, nc.getRow(), nc.getCol());
			if (val instanceof CloudValue) {
				CloudValue cv = (CloudValue) val;
				value = cv.getValue();
				dataType = cv.getDataType();
			} else {
				value = val;
			}
		}
		GVSpl.panelValue.tableValue.setValue(value, nc.getCellId());
	}

	@Override
	protected Object getValue(INormalCell nc) {
		if (type != TYPE_CLOUD)
			return super.getValue(nc);
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.getValue(debuggerId, nc.getRow(), nc.getCol());
		return null;
	}

	@Override
	protected boolean hasReturn(PgmCellSet cellSet) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = getCloud();
			if (cloud != null) {
				return cloud.hasReturn(debuggerId);
			}
		} else {
			return super.hasReturn(cellSet);
		}
		return false;
	}

	/**
	 * 获取当前游标位置往后的n条记录
	 */
	public Sequence peek(int n) {
		if (type != TYPE_CLOUD)
			return null;
		ICloudClientIDE cloud = getCloud();
		if (cloud != null) {
			// The cells read are those of whatever cell the value panel currently shows, not one
			// passed in; a cell id that does not parse gives null.
			String cellId = GVSpl.panelValue.tableValue.getCellId();
			CellLocation cl = CellLocation.parse(cellId);
			if (cl != null) {
				return cloud.peek(debuggerId, cl.getRow(), cl.getCol(), n);
			}
		}
		return null;
	}

	/**
	 * 获取游标从from开始的num条长度的序表
	 */
	@Override
	public Sequence getSegmentValue(int row, int col, int from, int num) {
		if (type != TYPE_CLOUD)
			return super.getSegmentValue(row, col, from, num);
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.getSegmentValue(debuggerId, row, col, from, num);
		return null;
	}

	/**
	 * Display type per cell, indexed [row - 1][col - 1] and replaced wholesale by
	 * refreshCellDispTypes; it stays null for local sheets.
	 */
	byte[][] cellDispTypes = null;

	/**
	 * 获取对应行列对应的显示单元格信息，没有信息时返回6
	 */
	public byte getCellDispType(int row, int col) {
		// Row and column are 1-based. For example, row 2, col 3 reads cellDispTypes[1][2]. The
		// value 6 comes back when nothing has been fetched, or when the row or column lies past
		// the fetched arrays.
		if (cellDispTypes == null)
			return 6;
		if (row > cellDispTypes.length)
			return 6;
		byte[] rowCellDispTypes = cellDispTypes[row - 1]; 
		if (col > rowCellDispTypes.length)
			return 6;
		return rowCellDispTypes[col - 1]; 
	}

	/**
	 * 调试过程中表格坐标对应格子的显示类型更新了，更新到IDE，IDE在刷新表格时使用
	 */
	private void refreshCellDispTypes() {
		// Local sheets leave the array as it is; for cloud sheets a missing client also leaves the
		// old array in place.
		if(type==TYPE_CLOUD){
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null)
				cellDispTypes = cloud.getCellDispTypes(debuggerId);
		}
	}

	@Override
	public ParamList getContextParamList() {
		// The parameter queries below all follow one rule: local sheets use the superclass, cloud
		// sheets ask the server for the debugger's state, and without a client they return null.
		if (type != TYPE_CLOUD)
			return super.getContextParamList();
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.getContextParamList(debuggerId);
		return null;
	}

	/**
	 * 获取spaceId对应的空间下的参数
	 * 
	 * @return 空间编号对应的参数列表
	 */
	@Override
	public HashMap<String, Param[]> listSpaceParams() {
		if (type != TYPE_CLOUD)
			return super.listSpaceParams();
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.getSpaceParams(debuggerId);
		return null;
	}

	/**
	 * 获取环境参数列表
	 */
	@Override
	public ParamList getEnvParamList() {
		if (type != TYPE_CLOUD)
			return super.getEnvParamList();
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.getEnvParamList(debuggerId);
		return null;
	}

	/**
	 * 从当前调试运行状态中获取所有参数
	 * 
	 * @return 没有云端连接时返回null
	 */
	@Override
	public Object[] getAllParams() {
		if (type != TYPE_CLOUD)
			return super.getAllParams();
		ICloudClientIDE cloud = getCloud();
		if (cloud != null)
			return cloud.bindParamsGet(debuggerId);
		return null;
	}

	@Override
	public Object calcExp(String expStr) {
		if (type != TYPE_CLOUD)
			return super.calcExp(expStr);
		ICloudClientIDE cloud = getCloud();
		if (cloud != null) {
			return cloud.calcExp(debuggerId, expStr);
		}
		return null;
	}

	@Override
	protected void resetCellSet() {
		// After a remote reset the display types are fetched again, because cell states on the
		// server may have changed.
		if (type != TYPE_CLOUD) {
			super.resetCellSet();
		} else {
			ICloudClientIDE cloud = getCloud();
			if (cloud != null) {
				cloud.resetCellSet(debuggerId);
				refreshCellDispTypes();
			}
		}
	}

	@Override
	protected void resetGlobalEnv() {
		if (type != TYPE_CLOUD) {
			super.resetGlobalEnv();
		} else {
			ICloudClientIDE cloud = getCloud();
			if (cloud != null) {
				cloud.resetGlobal(debuggerId);
				refreshCellDispTypes();
			}
		}
	}

	@Override
	protected void closeSpace() {
		if (type != TYPE_CLOUD) {
			super.closeSpace();
		} else {
			ICloudClientIDE cloud = getCloud();
			if (cloud != null)
				cloud.closeSpace(debuggerId);
		}
	}

	@Override
	protected void closeResource() {
		// Cloud sheets release nothing locally here.
		if (type != TYPE_CLOUD) {
			super.closeResource();
		}
	}

	/**
	 * Precondition: filePath holds a ':' separating server name from path. An empty server name
	 * yields null, and so does a server without a registered client.
	 */
	public ICloudClientIDE getCloud() {
		String serverName = filePath
				.substring(0, filePath.indexOf(':'));
		if (!StringUtils.isValidString(serverName))
			return null;
		return FileTreeEE.getCloud(serverName);
	}

	/**
	 * 根据当前对象的缓存信息构建调试器
	 * 
	 * @throws Exception
	 */
	public boolean createDebugger() throws Exception {
		// Only cloud sheets with a reachable client get a debugger. The returned id is kept in
		// debuggerId for every later remote call, and it is what refresh checks before enabling
		// the menus.
		if (type != TYPE_CLOUD)
			return false;
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return false;
		String serverFilePath = null;
		if (StringUtils.isValidString(filePath)) {
			// This split uses the last ':', unlike getCloud. For "srv:/dir/a.spl" the remote path
			// becomes "dir/a.spl". If there is no ':' or only a leading one, serverFilePath stays
			// null and is sent as such.
			int index = filePath.lastIndexOf(":");
			if (index > 0) {
				serverFilePath = filePath.substring(index + 1);
				if (serverFilePath.startsWith("/"))
					serverFilePath = serverFilePath.substring(1);
			}
		}
		debuggerId = cloud.createDebugger(serverFilePath, area);
		refreshCellDispTypes();
		return true;
	}

	@Override
	protected void setContextParams(ParamList pl) {
		if (type != TYPE_CLOUD) {
			super.setContextParams(pl);
		} else {
			ICloudClientIDE cloud = getCloud();
			if (cloud == null)
				return;
			cloud.setContextParams(debuggerId, pl);
		}
	}

	/**
	 * Local sheets need no action here. Cloud sheets push the edited expression to the remote
	 * debugger, then refresh the display types that depend on it.
	 */
	protected void expChanged(int row, int col, String exp) {
		if (type != TYPE_CLOUD)
			return;
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return;
		cloud.setExp(debuggerId, row, col, exp);
		refreshCellDispTypes();
	}

	/**
	 * The batch form sends a map of several cell expressions in a single call.
	 */
	protected void expChanged(Map<String, String> expMap) {
		if (type != TYPE_CLOUD)
			return;
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return;
		cloud.setExps(debuggerId, expMap);
		refreshCellDispTypes();
	}

	@Override
	protected void stepInto(PgmNormalCell pnc) {
		if (type != TYPE_CLOUD) {
			super.stepInto(pnc);
			return;
		}
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return;
		// The server decides where the step enters. A null step result, or one without a cell set,
		// means there is nothing to open.
		StepInfo stepInfo = cloud.stepInto(debuggerId, pnc.getRow(),
				pnc.getCol());
		if (stepInfo == null)
			return;
		PgmCellSet subCellSet = stepInfo.cellSet;
		if (subCellSet == null)
			return;
		byte stepType = stepInfo.type;
		CellLocation funcLocation = stepInfo.funcLocation;
		CellLocation exeCellLocation = stepInfo.exeLocation;
		int endRow = stepInfo.endRow;
		String filePath = stepInfo.filePath;
		// The calling cell is recorded as the parent, so the sub-sheet opened from the server's
		// cell set can be tied back to the cell it came from.
		CellLocation parentLocation = new CellLocation(pnc.getRow(),
				pnc.getCol());
		openSubSheet(parentLocation, stepType, subCellSet, funcLocation,
				exeCellLocation, endRow, filePath);
	}

	@Override
	protected Object calcReturnValue(PgmCellSet cellSet, PgmNormalCell cell,
			Context ctx) {
		if (type != TYPE_CLOUD)
			return super.calcReturnValue(cellSet, cell, ctx);
		ICloudClientIDE cloud = getCloud();
		if (cloud == null)
			return null;
		return cloud.calcReturnValue(debuggerId, cell.getRow(), cell
				.getCol());
	}

	/**
	 * The structural edits below change the remote copy first and the local cell set second. If
	 * the remote call throws, the error is shown and the local cell set is left untouched, so the
	 * two stay in step. Without a client, only the local set changes.
	 */
	public List<NormalCell> insertCol(PgmCellSet cellSet, int col, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.insertCol(debuggerId, col, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return null;
				}
			}
		}
		return cellSet.insertCol(col, count);
	}

	public void addCol(PgmCellSet cellSet, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.addCol(debuggerId, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return;
				}
			}
		}
		cellSet.addCol(count);
	}

	public List<NormalCell> removeCol(PgmCellSet cellSet, int col, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.removeCol(debuggerId, col, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return null;
				}
			}
		}
		return cellSet.removeCol(col, count);
	}

	public List<NormalCell> insertRow(PgmCellSet cellSet, int row, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.insertRow(debuggerId, row, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return null;
				}
			}
		}
		return cellSet.insertRow(row, count);
	}

	public void addRow(PgmCellSet cellSet, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.addRow(debuggerId, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return;
				}
			}
		}
		cellSet.addRow(count);
	}

	public List<NormalCell> removeRow(PgmCellSet cellSet, int row, int count) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.removeRow(debuggerId, row, count);
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return null;
				}
			}
		}
		return cellSet.removeRow(row, count);
	}

	/**
	 * For cloud sheets the move is sent to the server as a cut from one area to another; this
	 * method returns null on every path.
	 */
	public List<NormalCell> moveRect(CellRect fromRect, CellRect toRect) {
		if (type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.cut(debuggerId, fromRect.getArea(), toRect.getArea());
				} catch (Exception ex) {
					GM.showException(GV.appFrame, ex);
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public boolean close(boolean isQuit) {
		// The superclass decides whether the sheet may close; the remote debugger is released only
		// when it actually closes.
		boolean canClose = super.close(isQuit);
		if (canClose && type == TYPE_CLOUD) {
			ICloudClientIDE cloud = this.getCloud();
			if (cloud != null) {
				try {
					cloud.close(debuggerId);
				} catch (Exception ex) {
					// A failure to release is logged only when closing outside of quitting the
					// application.
					if (!isQuit && canClose)
						Logger.error(ex);
				}
			}

		}
		return canClose;
	}
	
}
