/*
 * Edits a DataMaintenanceTable in an internal frame, taking it either as an object or read from a
 * stream, and saves it as JSON to a local file or to a cloud server. The embedded panel reports
 * edits through its isDataChanged override, which sets the dirty flag. setDataChanged mirrors that
 * flag onto the Save menu item and toolbar button. save first validates the panel and takes its
 * table, and falls back to saveAs for new or non-JSON paths. saveAs renames the sheet and marks it
 * local before calling save. Closing is routed through the frame listener to checkUnsaved, which
 * can veto it.
 */
package com.quatafen.ide.spl.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.DataMaintenanceTable;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.PanelDataMaintenanceTable;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 数据订正打开文件后创建类
 */
public class SheetDataMaintenance extends ISheetDql {
	private static final long serialVersionUID = 1L;

	private MessageManager messages = IdeDqlMessage.get();

	/**
	 * 数据订正表
	 */
	private DataMaintenanceTable table;
	
	/**
	 * 数据修改标识
	 */
	private boolean dataChanged = false;

	/**
	 * 面板
	 */
	private PanelDataMaintenanceTable panel = new PanelDataMaintenanceTable(){
		private static final long serialVersionUID = 1L;

		// Forwards the panel's change notification to the outer sheet, which marks it dirty and
		// enables Save.
		public void isDataChanged() {
			SheetDataMaintenance.this.setDataChanged(true);
		}
	};

	/**
	 * 构造指定文件的表示数据订正数据集的标签页(本地文件)
	 * @param filePath - json文件绝对路径
	 * @param dmt - 数据订正表对象
	 * @throws Exception
	 */
	public SheetDataMaintenance(String filePath, DataMaintenanceTable dmt) throws Exception {
		super(filePath);
		this.filePath = filePath;
		this.table = dmt;
		setTitle(this.filePath);
		initPanel();
	}

	/**
	 * 构造指定文件的表示数据订正数据集的标签页(远程)
	 * @param filePath - json文件绝对路径
	 * @param in - 远程文件输入流
	 * @throws Exception
	 */
	public SheetDataMaintenance(String filePath, InputStream in) throws Exception {
		super(filePath);
		this.filePath = filePath;
		// Any read or parse failure propagates out of the constructor, and the sheet is not built.
		this.table = IOUtil.readDataMaintenanceTable(in);
		setTitle(this.filePath);
		initPanel();
	}
	
	public void resetEnv() {

	}

	/**
	 * 初始化面板
	 */
	private void initPanel() {
		getContentPane().add(panel, BorderLayout.CENTER);
		addInternalFrameListener(new SheetListener(this));
		// With the default close disabled, the close box only triggers
		// SheetListener.internalFrameClosing, which hands the sheet to DQL.closeSheet; that path
		// can ask about unsaved edits.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// The table is handed to the panel only after the panel and listener are in place.
		panel.setDataMaintenanceTable(table);
	}

	/**
	 * 获取标签名称
	 * @return
	 */
	public String getSheetTitle() {
		return filePath;
	}

	/**
	 * 保存文件
	 * @return true - 成功，false - 失败
	 */
	public boolean save() {
		// Validation failure aborts before anything is written; on success, table is replaced by
		// the panel's copy, so the current edits are what gets saved.
		if (!fetchValidData()) {
			return false;
		}
		// New sheets and paths not ending in "json" (case-insensitive) go through saveAs. saveAs
		// always supplies a json path, so its nested save call does not come back here. For
		// example, "fix.txt" triggers saveAs.
		if (GMDql.isNewGrid(filePath, GCDql.NEW_DATA_M) || !filePath.toLowerCase().endsWith("json")) {
			return saveAs();
		}
		if (type == TYPE_CLOUD) {
			// 从路径中取服务器名
			String serverName = filePath.substring(0, filePath.indexOf(':'));
			if (StringUtils.isValidString(serverName)) {
				String fileName = filePath.substring(filePath.indexOf(':') + 1)
						.replaceAll("\\\\", "/");
				if (fileName.startsWith("/")) {
					fileName = fileName.substring(1);
				}
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					JsonUtils.writeJsonToStream(out, table.toJsonString());
					if (type == TYPE_CLOUD) {
						ICloudClientDql icc = FileTree.getCloud(serverName);
						// An unknown server name fails the save without a message, and the dirty
						// flag stays set.
						if (icc == null) {
							return false;
						}
						icc.save(fileName, out.toByteArray(), (byte) 1);
						// The cloud branch clears the dirty flag but does not refresh the
						// recent-file list, unlike the local branch.
						setDataChanged(false);
						return true;
					}
				} catch (Exception e) {
					GMDql.showException(GV.appFrame, e);
					return false;
				}
			} else {
				return false;
			}
		} else {
			try {
				File f = new File(filePath);
				// An existing read-only file is reported and left untouched, and the sheet stays
				// dirty.
				if (f.exists() && !f.canWrite()) {
					String msg = IdeDqlMessage.get().getMessage("public.readonly", f.getName());
					JOptionPane.showMessageDialog(GVDql.appFrame, msg);
					return false;
				}
				// With auto-backup on, any old .bak is deleted and the current file is renamed to
				// path.bak. After that rename f no longer exists, so the delete below only matters
				// when backup is off.
				if (ConfigOptions.bAutoBackup) { // 自动备份数据到文件
					String saveFile = filePath + ".bak";
					File fb = new File(saveFile);
					fb.delete();
					f.renameTo(fb);
				}
				if (f.exists() && f.isFile()) {
					f.delete();
				}
				IOUtil.writeDataMaintenanceTable(filePath, table);
				// The recent-file list and the dirty flag are updated only after the write
				// succeeds; an exception leaves both unchanged.
				GVDql.appMenu.refreshRecentFile(filePath);
				setDataChanged(false);
				return true;
			} catch (Exception ex) {
				GMDql.showException(GV.appFrame, ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * 获取合法数据
	 * @return true - 成功，false - 失败
	 */
	private boolean fetchValidData() {
		// Validation is the panel's job. A false result leaves table pointing at the last accepted
		// data.
		if (!panel.isValidData()) {
			return false;
		}
		table = panel.getDataMaintenanceTable();
		return true;
	}

	/**
	 * 保存到流
	 * @param os - 输出流
	 * @param cur - 是否需要更新最近打开文件列表
	 */
	public boolean saveOutStream(OutputStream os, boolean cur) throws Exception {
		if (!fetchValidData()) {
			return false;
		}
		// Writes the same JSON as save, but to a caller-supplied stream; cur only decides whether
		// the recent-file list is refreshed, and the dirty flag is cleared either way.
		JsonUtils.writeJsonToStream(os, table.toJsonString());
		if (cur)
			GVDql.appMenu.refreshRecentFile(filePath);
		setDataChanged(false);
		return true;
	}

	/**
	 * 刷新菜单
	 */
	public void refreshMenu() {

	}

	/**
	 * 执行另存操作
	 * @return true - 成功，false - 失败
	 */
	public boolean saveAs() {
		String sfile;
		// The whole path is used for the suggested name.
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		// The suggested name is the text between the last separator and the last dot. For example,
		// with "\" as separator, "C:\work\fix.json" gives "fix". A path with no separator, or with
		// the dot before it, gives an empty suggestion.
		int slash = defaultName.lastIndexOf(File.separator);
		int dot = defaultName.lastIndexOf(".");
		if (slash> -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		File saveFile = GMDql.dialogSelectFile(GV.appFrame, "json",GVDql.lastDirectory, messages.getMessage("public.save"), defaultName);
		// A cancelled dialog returns false, and the sheet keeps its old path and type.
		if (saveFile == null) {
			return false;
		}
		sfile = saveFile.getAbsolutePath();
		// The last directory is remembered before the extension and overwrite checks, so it
		// changes even if canSaveAsFile then refuses.
		GVDql.lastDirectory = saveFile.getParent();
		// Adds ".json" only when the name does not already end in "json". For example, "report"
		// becomes "report.json", but "reportjson" is kept as is.
		if (!sfile.toLowerCase().endsWith("json")) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + ".json");
			sfile = saveFile.getAbsolutePath();
		}
		if (!GMDql.canSaveAsFile(sfile)) {
			return false;
		}
		// The sheet is renamed and made local before save(), so save() writes to the new local
		// path and updates the menus and tool window under it.
		changeFileName(filePath, sfile);
		type = TYPE_LOCAL;
		return save();
	}

	/**
	 * 修改文件名
	 * @param oldFile - 旧文件名称
	 * @param newFile - 新文件名称
	 */
	public void changeFileName(String oldFile, String newFile) {
		// The old live-menu entry is removed before the new one is added, so the window menu never
		// lists the sheet under both names.
		GVDql.appMenu.removeLiveMenu(oldFile);
		GVDql.appMenu.addLiveMenu(newFile);
		filePath = newFile;
		setTitle(newFile);
		
		GVDql.toolWin.changeFileName(this, newFile);
		GVDql.getDQL().resetTitle();
	}

	/**
	 * 修改数据修改标识
	 * @param b - 是否已修改
	 */
	public void setDataChanged(boolean b) {
		// The Save menu item and toolbar button are enabled exactly when the flag is true.
		dataChanged = b;
		GVDql.appMenu.setEnable(new short[] { GCDql.iSAVE }, dataChanged);
		GVDql.appTool.setButtonEnabled(GCDql.iSAVE, dataChanged);
	}

	/**
	 * 执行指定的命令
	 * @param cmd
	 * @return
	 */
	public Object executeCmd(short cmd) {
		// Only save and save-as are handled here; their boolean results are dropped, and the
		// method returns null for every command.
		switch(cmd){
		case GCDql.iSAVE:
			save();
			break;
		case GCDql.iSAVEAS:
			saveAs();
			break;
		}
		return null;
	}

	/**
	 * 检测文件是否需要保存
	 * @return true - 成功，false - 失败
	 */
	private boolean checkUnsaved() {
		// A clean sheet returns true without asking. Yes returns save's result, so a failed or
		// cancelled save keeps the sheet open. No returns true. Cancel, or closing the dialog,
		// returns false.
		boolean b = true;
		if (dataChanged) {
			//是否保存对{0}{1}的修改？
			String t1 = IdeDqlMessage.get().getMessage("public.querysave", IdeDqlMessage.get().getMessage("public.file"), filePath);
			String t2 = IdeDqlMessage.get().getMessage("public.save");
			int option = JOptionPane.showConfirmDialog(GVDql.appFrame,
					t1, t2,
					JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				b = save();
				break;
			case JOptionPane.NO_OPTION:
				b = true;
				break;
			default:
				b = false;
			}
		}
		return b;
	}

	/**
	 * 关闭文件
	 * @return true - 成功，false - 失败
	 */
	public boolean close() {
		// The window size is recorded and the frame disposed only when checkUnsaved allows it.
		boolean b = checkUnsaved();
		if (b) {
			GMDql.setWindowDimension(this);
			dispose();
		}
		return b;
	}

	/**
	 * 取得容器面板
	 * @return
	 */
	public JPanel getContainPanel() {
		return panel;
	}

	/**
	 * 刷新工具栏和菜单
	 */
	public void sheetActivated() {
		// Makes this the active sheet and installs a fresh data-maintenance menu and toolbar. It
		// then re-applies this sheet's dirty flag after switchMenu so the Save controls reflect
		// this sheet.
		GVDql.activeSheet = this;
		GVDql.getDQL().switchMenu(new MenuDataMaintenance(), new ToolBarDataMaintenance());
		GVDql.appMenu.addLiveMenu(this.getSheetTitle());
		refreshMenu();
		setDataChanged(dataChanged);
		GVDql.getDQL().resetTitle();
		//切换关闭激活按钮
		GVDql.toolWin.refreshSheet(this);
	}
	
	class Listener extends InternalFrameAdapter {
		ISheetDql sheet;

		public Listener(SheetDataMaintenance parent) {
			sheet = parent;
		}

		public void internalFrameActivated(final InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuDataMaintenance(), new ToolBarDataMaintenance());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDataMaintenance)sheet).refreshMenu();
					setDataChanged(dataChanged);
					GVDql.getDQL().resetTitle();					
					//切换关闭激活按钮
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		public void internalFrameClosing(final InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}
	/**
	 * 窗口监听
	 *
	 */
	class SheetListener extends InternalFrameAdapter {
		ISheetDql sheet;

		public SheetListener(SheetDataMaintenance parent) {
			sheet = parent;
		}

		/**
		 * Activation work is deferred with invokeLater, so it runs after the current event
		 * finishes. It repeats the same steps as sheetActivated.
		 */
		public void internalFrameActivated(final InternalFrameEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GVDql.activeSheet = sheet;
					GVDql.getDQL().switchMenu(new MenuDataMaintenance(), new ToolBarDataMaintenance());
					GVDql.appMenu.addLiveMenu(sheet.getSheetTitle());
					((SheetDataMaintenance)sheet).refreshMenu();
					// dataChanged and setDataChanged belong to the enclosing sheet, so this
					// re-applies that sheet's own flag to the Save controls.
					setDataChanged(dataChanged);
					GVDql.getDQL().resetTitle();					
					//切换关闭激活按钮
					GVDql.toolWin.refreshSheet(sheet);
				}
			});
		}

		/**
		 * Because the frame's default close is disabled, this handler is what actually starts
		 * closing the sheet through DQL.closeSheet.
		 */
		public void internalFrameClosing(final InternalFrameEvent e) {
			((DQL) GVDql.appFrame).closeSheet(sheet);
		}
	}
}
