/*
 * Hosts an editor window for an ETL flow: a list of steps held in one EtlSteps object, shown in a
 * ScrollPanelView and saved as JSON. The constructor loads the file, then adds the panel and
 * registers this sheet as the panel's edit and selection listener. Menu and toolbar commands
 * arrive at executeCmd, which edits, deletes, moves or creates steps, sets parameters, or exports
 * the flow as a splx program. The dataChanged flag and selectedStep are shared state. Every change
 * ends in refresh(), which re-enables the shared menu and toolbar buttons from those two values.
 */
package com.quatafen.ide.dft.etl;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeJsonUtil;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.EditListener;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.control.DataNode;
import com.quatafen.ide.dft.dialog.DialogParameter;
import com.quatafen.ide.dft.etl.control.ScrollPanelView;
import com.quatafen.ide.dft.etl.meta.DataField;
import com.quatafen.ide.dft.etl.meta.EnumField;
import com.quatafen.ide.dft.etl.meta.EnumTable;
import com.quatafen.ide.dft.etl.meta.EtlExport;
import com.quatafen.ide.dft.etl.meta.ExportField;
import com.quatafen.ide.dft.etl.meta.FromBase;
import com.quatafen.ide.dft.etl.meta.FromTable;
import com.quatafen.ide.dft.etl.meta.FromText;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.util.CellSetUtil;
import com.quatafen.util.Property;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;

/**
 * ETL步骤主窗口
 */
public class SheetEtlSteps extends IPrjxSheet implements
		EditListener, SelectionListener, IEditSheet {
	private static final long serialVersionUID = 123456789L;

	// Instance Variables
	static MessageManager mm = DftMessage.get();

	// main panel
	ScrollPanelView panelSteps = new ScrollPanelView();

	/**
	 * 导出配置文件名
	 */
	String filePath;

	/**
	 * 配置文件内容
	 */
	EtlSteps etlSteps = new EtlSteps();

	/*
	 * 配置内容是否已修改
	 */
	boolean dataChanged = false;

	/**
	 * 当前选中的节点
	 */
	transient Step selectedStep = null;

	/**
	 * Constructor
	 * 
	 * @param filePath
	 *            String
	 * @throws Exception
	 */
	public SheetEtlSteps(String filePath) throws Exception {
		super(filePath);
		this.filePath = filePath;

		// The application icon is scaled to 18x18 so it fits the internal frame's title bar; with
		// no icon the frame keeps its default.
		Image tmpIcon = GV.appFrame.getIconImage();
		if (tmpIcon != null) {
			int iconSize = 18;
			ImageIcon ii = new ImageIcon(tmpIcon.getScaledInstance(iconSize,
					iconSize, Image.SCALE_DEFAULT));
			this.setFrameIcon(ii);
		}

		// A missing file with an absolute path is reported, but the sheet still opens with an
		// empty flow; a missing relative path opens a new empty flow without a message.
		if (StringUtils.isValidString(filePath)) {
			File f = new File(filePath);
			if (f.exists()) {
				etlSteps = EtlSteps.readEtlSteps(filePath);
			} else {
				if (f.isAbsolute()) {
					GM.showException(filePath
							+ mm.getMessage("sheetexportconfig.notexist"));
				}
			}
		}

		// init and rqInit run after loading so that the panel is bound to the loaded etlSteps
		// rather than the empty default.
		init();
		rqInit();
	}

	// Private Methods
	/*
	 * 初始化
	 */
	private void init() {
		getContentPane().add(panelSteps, BorderLayout.CENTER);
		this.addInternalFrameListener(new IFBListener(this));
		// The frame does not close itself; it stays open until close() decides, after the
		// unsaved-changes prompt, to call dispose().
		setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * 打开/关闭功能
	 * 
	 * @param menuID
	 *            short
	 * @param en
	 *            boolean
	 */
	private void enableButton(short menuID, boolean en) {
		// Both casts assume the ETL menu and toolbar are the active ones; refresh() checks the
		// menu type before any of these helpers run.
		MenuEtlSteps appMenu = (MenuEtlSteps) GV.appMenu;
		ToolBarEtlSteps appTool = (ToolBarEtlSteps) GV.appTool;
		appMenu.setMenuEnabled(menuID, en);
		appTool.setButtonEnabled(menuID, en);
	}

	/*
	 * 打开/关闭相关功能
	 */
	private void setButtonsEnabled(boolean en) {
		MenuEtlSteps appMenu = (MenuEtlSteps) GV.appMenu;
		ToolBarEtlSteps appTool = (ToolBarEtlSteps) GV.appTool;
		// The same id array is applied to the menu and the toolbar, so both stay in step;
		// refresh() then overrides single entries with enableButton.
		short[] ids = new short[] { MenuEtlSteps.iEDIT, MenuEtlSteps.iDELETE, MenuEtlSteps.iFIRST, MenuEtlSteps.iNEXT, MenuEtlSteps.iPREVIOUS, MenuEtlSteps.iLAST, MenuEtlSteps.iETL_EXPORT,

				Step.iSETOPERATOR, Step.iCONJ, Step.iCOMPUTE, Step.iFILTER, Step.iSORT, Step.iNEW, Step.iGROUP,
				Step.iPIVOT, Step.iJOIN, Step.iEXPORT };

		appMenu.setMenuEnabled(ids, en);
		appTool.setButtonsEnabled(ids, en);
	}

	/*
	 * 关闭相关功能
	 */
	private void closeFunctions() {
		MenuEtlSteps appMenu = (MenuEtlSteps) GV.appMenu;
		ToolBarEtlSteps appTool = (ToolBarEtlSteps) GV.appTool;
		// These ids are disabled last on every refresh, so they stay off whatever
		// setButtonsEnabled or enableButton did before.
		short[] ids = new short[] { -20005, -20001, -20004, -20002, -20007,
				-20014, -20008, -20009, -20010, -20011, -20015, -20012,
				-20016 };
		appMenu.setMenuEnabled(ids, false);
		appTool.setButtonsEnabled(ids, false);
	}

	/**
	 * 获取步骤名称的初始缺省值
	 * 
	 * @return
	 */
	private String getDefaultName(String prefix) {
		// The new name is made unique against the names of all steps already in the flow.
		ArrayList<String> existNames = etlSteps.listStepNames();
		return StringUtils.getNewName(prefix, existNames);
	}

	/*
	 * 数据修改和执行相关动作中需用到的方法
	 */

	// 编辑
	private void edit() {
		panelSteps.edit();
		// Each panel action is followed by refresh() so the buttons and preview match the new
		// state of the flow.
		refresh();
	}

	// 删除
	private void delete() {
		panelSteps.delete();
		refresh();
	}

	/**
	 * 获取步骤实现类的类名
	 * 
	 * @param type
	 * @return
	 */
	private String getClassName(String type) {
		String desc = "";
		// These two literals are the ones executeCmd passes for the enum table and ETL export
		// commands; all other types are resolved by Step.instanceName.
		if (type == "edit.etlexport") {
			desc = "EtlExport";
		} else if (type == "edit.enumtable") {
			desc = "EnumTable";
		} else {
			return Step.instanceName(type);
		}
		return "com.quatafen.ide.dft.etl.meta." + desc;
	}

	/**
	 * 获取某一字段字典表的名称
	 * 
	 * @param es
	 *            ：EtlSteps
	 * @param table
	 *            ：表名称
	 * @param field
	 *            ：字段名称
	 * @return
	 */
	private String getEnumFieldTable(EtlSteps es, String table, String field) {
		// Steps are scanned in flow order and the first EnumTable with an entry matching both the
		// table and the field wins; null means no dictionary applies.
		for (int i = 0; i < es.size(); i++) {
			Step step = es.get(i);
			if (step instanceof EnumTable) {
				EnumTable et = (EnumTable) step;
				ArrayList<EnumField> enumFields = et.getEnumFields();
				for (EnumField ef : enumFields) {
					if (ef.getTable().equals(table)
							&& ef.getEnumField().equals(field)) {
						return et.getName();
					}
				}
			}
		}
		return null;
	}

	/*
	 * 新建步骤
	 */
	private void newStep(String stepDesc) throws Exception {
		String instanceName = getClassName(stepDesc);
		// The step is created by reflection from the resolved class name, so that class needs a
		// public no-argument constructor.
		Step step = (Step) Class.forName(instanceName).newInstance();

		// 记录上一步骤的名称
		String lastName = panelSteps.currentStepName();
		// The new step is linked to the step currently shown in the panel, and later lookups by
		// lastName depend on that link.
		step.setLastName(lastName);

		// 导出文件路径需要默认值
		ArrayList<Property> pathNames = DFT.listPaths();
		// The first configured path is the default, so at least one path must be configured.
		Property pathName = pathNames.get(0);

		if (step instanceof EnumTable) {
			EnumTable et = (EnumTable) step;
			et.setName(getDefaultName("Enum"));
			et.setPathName(pathName.getName());
			et.setValName("Name");
			ArrayList<EnumField> efs = new ArrayList<EnumField>();
			et.setEnumFields(efs);
		} else if (step instanceof EtlExport) {
			EtlExport ee = (EtlExport) step;
			// An export step takes the name of the step it exports rather than a generated name.
			ee.setName(lastName);
			ee.setExportPathName(pathName.getName());
			ArrayList<ExportField> listExportFields = new ArrayList<ExportField>();

			// 根据上一步骤预览字段创建导出字段
			Step lastStep = etlSteps.get(lastName);
			// This needs a current step that has preview fields. For example, with fields "id" and
			// "name" and a dictionary EnumTable covering "id" of that step, two export fields are
			// created and only "id" gets a refer name.
			String[] fields = lastStep.getFields();
			FromBase fb = null;
			if (lastStep instanceof FromBase) {
				fb = (FromBase) lastStep;
			}

			for (String col : fields) {
				ExportField ef = new ExportField();
				ef.setName(col);
				// 判断字段是否需要默认字典表
				String enumTable = getEnumFieldTable(etlSteps, lastName, col);
				if (enumTable != null) {
					ef.setReferName(enumTable);
				}
				listExportFields.add(ef);
			}
			ee.setExportFields(listExportFields);
		} else {
			// 为新加步骤获取默认的名称
			step.setName(getDefaultName(stepDesc));
		}

		// 打开步骤编辑对话框
		IStepEditor ise = step.getEditor();
		ise.setDefaultName();// 设置默认的步骤名称
		// Filter steps receive the previous step's preview data as a column map, so the editor can
		// offer field names and values.
		if (stepDesc == Step.FILTER) {// 数据过滤步骤，需要设置默认的字段列表
			// 获取结果字段组成的字段字典
			Step lastStep = etlSteps.get(lastName);
			HashMap<String, List<Object>> dataMap = IdeUtil
					.getTableDataMap(lastStep.getData());
			ise.setDefaultColumn("", dataMap, null);
		}
		ise.setStep(etlSteps, step);

		ise.setVisible(true);// 显示步骤编辑框,在此阻塞
		// A cancelled dialog discards the step; nothing is added and the flow is not changed.
		if (ise.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		step = ise.getStep();
		addStep(step);
	}

	/**
	 * 步骤添加到流程图中
	 * 
	 * @param step
	 *            ：新步骤
	 */
	public void addStep(Step step) {
		panelSteps.add(step);
		// Names are checked again after the insert, because the editor may have changed the step's
		// name.
		etlSteps.checkNames();
		refresh();
	}

	/**
	 * 判断是否为主键
	 * 
	 * @param keys
	 * @param name
	 * @return
	 */
	private boolean isKey(String[] keys, String name) {
		// Null keys, for example a table without a primary key, mean no field is a key.
		if (keys == null) {
			return false;
		}
		for (String key : keys) {
			if (key.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 拖动树节点时，添加对应的步骤 1、创建对应的步骤，部分信息自动生成 2、将步骤加入到整个流中
	 */
	/**
	 * 拖动树节点时，添加对应的步骤
	 * 
	 * @param node
	 * @throws Exception
	 */
	public void addDataNode(DataNode node) throws Exception {
		Step step = null;
		// Any node type other than a file is treated as a database table.
		if (node.getType() != DataNode.TYPE_FILE) {// 表
			// 创建表步骤
			FromTable ft = new FromTable();
			String db = node.getDBName();
			String table = node.getName();
			String name = getDefaultName(table);
			ft.setName(name);
			ft.setDB(db);
			ft.setTable(table);

			// 设置缺省导出目录
			String defaultPath = DFT.listPaths().get(0).getName();
			ft.setExportPath(defaultPath);

			// 缺省按主键排序
			ft.setSortTable(true);

			// 字段组成的字段字典
			String[] fields = IdeUtil.listTableFields(db, table);
			// Fields found in the table's primary key are marked as keys in both the data fields
			// and the export fields.
			String[] defaultKeys = GM.getPrimaryKeys(db, table);
			ArrayList<DataField> dataFields = new ArrayList<DataField>();
			ArrayList<ExportField> exportFields = new ArrayList<ExportField>();
			for (String field : fields) {
				boolean key = isKey(defaultKeys, field);
				DataField df = new DataField(field, key);
				dataFields.add(df);

				ExportField ef = new ExportField(field, "", key);
				exportFields.add(ef);
			}
			ft.setDataFields(dataFields);
			ft.setExportFields(exportFields);
			step = ft;
		} else {// 文本文件
			FromText ft = new FromText();
			String filePath = node.getPathName();
			ft.setFilePath(filePath);
			String fileName = node.getName();
			ft.setFileName(fileName);

			// The step name comes from the text before the first dot, e.g. "orders.csv" gives
			// "orders", which is then made unique.
			String tmp = new StringTokenizer(fileName, ".").nextToken();
			String name = getDefaultName(tmp);
			ft.setName(name);

			// 设置缺省导出目录
			String defaultPath = DFT.listPaths().get(0).getName();
			ft.setExportPath(defaultPath);

			// 缺省按主键排序
			ft.setSortTable(true);

			// 字段组成的字段字典
			char seperator = ft.getSeperator();
			List<String> fields = null;
			try {
				String absFile = node.getFile().getAbsolutePath();
				// If the column names cannot be read, fields stays null and the step is added
				// without data or export fields.
				fields = DataText.listColNames(absFile, seperator);
			} catch (Exception e) {
			}

			if (fields != null) {
				ArrayList<DataField> dataFields = new ArrayList<DataField>();
				ArrayList<ExportField> exportFields = new ArrayList<ExportField>();
				for (String field : fields) {
					// Text files have no primary key, so no field is marked as a key.
					boolean isKey = false;// 是主键
					DataField df = new DataField(field, isKey);
					dataFields.add(df);

					ExportField ef = new ExportField(field, "", isKey);
					exportFields.add(ef);
				}
				ft.setDataFields(dataFields);
				ft.setExportFields(exportFields);
			}
			step = ft;
		}
		this.addStep(step);
	}

	/*
	 * CALLBACK注册器
	 */
	private void rqInit() {
		panelSteps.setEditListener(this);
		panelSteps.setSelectionListener(this);
		panelSteps.setSteps(etlSteps);
	}

	/**
	 * 全局变量定义
	 */
	public void params() throws Exception {
		DialogParameter dp = new DialogParameter();
		// The casts assume the stored parameter lists are ArrayLists.
		dp.setParameters(
				(ArrayList<String>) etlSteps.getParamNames(),
				(ArrayList<String>) etlSteps.getParamValues());
		dp.setVisible(true);
		int o = dp.getOption();
		if (o == JOptionPane.OK_OPTION) {
			Object[] params = dp.getParameters();
			// A null result from the dialog clears both lists, and the flow is marked changed all
			// the same.
			if(params == null){
				etlSteps.setParamNames(null);
				etlSteps.setParamValues(null);
			} else {
				etlSteps.setParamNames((List<String>) params[0]);
				etlSteps.setParamValues((List<String>) params[1]);
			}
			dataChanged();
			refresh();
		}
	}

	/**
	 * 另存为
	 * 
	 * @return
	 */
	@Override
	public boolean saveAs() {
		// 设置保存文件的对话框，默认为当前文件名
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		// Only the base name is offered as the default, e.g. "/work/flow.etl" gives "flow"; a path
		// with no separator, or no dot after it, gives an empty default.
		int slash = defaultName
				.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
		} else {
			defaultName = "";
		}
		String tmpExt = "etl";
		File saveFile = GM.dialogSelectFile(GV.appFrame, tmpExt,
				GV.lastDirectory, mm.getMessage("label.saveas"), defaultName);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();

		// 如果文件扩展名不对，加上合适的扩展名
		GV.lastDirectory = saveFile.getParent();
		// The check includes the dot, so a name like "myetl" gets the extension appended and
		// save() will then see a dotted path.
		if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}

		// Nothing is renamed when the target cannot be used, so the sheet keeps its old path.
		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}

		// The sheet is renamed before the write, so a failed save() leaves the new name in place
		// but dataChanged still set.
		changeFileName(sfile);
		return save();
	}

	/**
	 * 修改文件名
	 * 
	 * @param newName
	 *            String
	 */
	public void changeFileName(String newName) {
		// The recent-file menu entry and the tool window title follow the rename.
		GV.appMenu.removeLiveMenu(filePath);
		GV.appMenu.addLiveMenu(newName);
		filePath = newName;
		GV.toolWin.changeFileName(this, newName);
	}

	/**
	 * 保存文件
	 * 
	 * @return
	 */
	@Override
	public boolean save() {
		// A path with no dot is taken as never saved and goes through saveAs to get a file name
		// first.
		if (filePath.indexOf('.') < 0) {
			return saveAs();
		}
		try {

			FileOutputStream os = new FileOutputStream(filePath);
			// The whole EtlSteps object, including steps and parameters, is written as JSON to the
			// file.
			IdeJsonUtil.writeObject(os, etlSteps);

			GV.appMenu.refreshRecentFile(filePath);
		} catch (Throwable x) {
			x.printStackTrace();
			JOptionPane.showMessageDialog(GV.appFrame, x.getMessage());
			return false;
		}
		// The changed flag is cleared only after the write succeeds; any failure shows the message
		// and returns false.
		dataChanged = false;
		refresh();
		return true;
	}

	/*
	 * 内容发生变化
	 */
	private void dataChanged() {
		dataChanged = true;
	}

	@Override
	public void editChanged(Object newval) {
		dataChanged();
	}

	/**
	 * 关闭文件
	 * 
	 * @return
	 */
	@Override
	public boolean close() {
		boolean closed = true;
		// Without unsaved changes the sheet closes with no prompt.
		if (dataChanged) {
			String t1 = filePath;
			t1 += mm.getMessage("sheetexportconfig.asksave2");
			String t2 = mm.getMessage("label.save");
			int option = GM.optionDialog(GV.appFrame, t1, t2, JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				// Yes closes only if the save succeeded; a cancelled Save As keeps the sheet open.
				closed = save();
				break;
			case JOptionPane.NO_OPTION:
				closed = true;
				break;
			default:
				// Cancel, or closing the dialog, keeps the sheet open.
				closed = false;
				break;
			}
		}
		if (closed) {
			this.dispose();
		}
		return closed;
	}

	@Override
	public String getSheetTitle() {
		return getFileName();
	}
	
	/**
	 * Exports the flow as a splx program file rather than saving the ETL file itself; the sheet's
	 * own path and changed flag stay as they are.
	 */
	public boolean toSPLX(boolean isIncrease) {
		// 设置保存文件的对话框，默认为当前文件名
		StringTokenizer st = new StringTokenizer(filePath, "");
		String defaultName = filePath;
		if (st.hasMoreTokens()) {
			defaultName = st.nextToken();
		}
		int slash = defaultName
				.lastIndexOf(System.getProperty("file.separator"));
		int dot = defaultName.lastIndexOf(".");
		if (slash > -1 && dot > slash) {
			defaultName = defaultName.substring(slash + 1, dot);
			if (isIncrease) {
				// In increase mode the default name gets a suffix, e.g. "/work/flow.etl" gives
				// "flow_New".
				defaultName += "_New";
			}
		} else {
			defaultName = "";
		}
		String tmpExt = "splx";
		File saveFile = GM.dialogSelectFile(GV.appFrame, tmpExt,
				GV.lastDirectory, mm.getMessage("label.saveas"), defaultName);
		if (saveFile == null)
			return false;
		String sfile = saveFile.getAbsolutePath();

		// 如果文件扩展名不对，加上合适的扩展名
		if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
					+ tmpExt);
			sfile = saveFile.getAbsolutePath();
		}

		if (!GM.canSaveAsFile(sfile)) {
			return false;
		}
		
		try {
			CellSetUtil.writePgmCellSet(sfile, // 目标文件
					etlSteps.toEtlSPLX(isIncrease));// 数据
			JOptionPane.showMessageDialog(GV.appFrame, sfile + mm.getMessage("sheetetlsteps.saved"));
			return true;
		} catch (Exception x) {
			GM.showException(x);
			return false;
		}
		
	}

	/**
	 * @return the dataChanged
	 */
	@Override
	public boolean isDataChanged() {
		return dataChanged;
	}

	/*
	 * 事件处理函数
	 */
	@Override
	public void selectionChanged(Step step) {
		// Reselecting the same step skips the refresh.
		if (selectedStep == step) {
			return;
		}
		selectedStep = step;
		refresh();
	}

	/*
	 * 打开步骤编辑框
	 */
	@Override
	public void executeCmd(short cmd) throws Exception {
		String stepType = null;
		switch (cmd) {
		// Edit, delete, move, parameter, execute and export commands are handled here and return;
		// only the two step literals and the cmd2Type lookup lead on to newStep.
		case MenuEtlSteps.iEDIT:
			edit();
			return;
		case MenuEtlSteps.iDELETE:
			delete();
			return;
		case MenuEtlSteps.iFIRST:
		case MenuEtlSteps.iNEXT:
		case MenuEtlSteps.iPREVIOUS:
		case MenuEtlSteps.iLAST:
			shift(cmd);
			return;
		case MenuEtlSteps.iENUM_TABLE:
			stepType = "edit.enumtable";
			break;
		case MenuEtlSteps.iETL_EXPORT:
			stepType = "edit.etlexport";
			break;
		case MenuEtlSteps.iPARAM:
			params();
			return;
		case MenuEtlSteps.iEXECUTE:
			// Execute is accepted but does nothing here.
			return;
		case MenuEtlSteps.iTOSPLX:
		case MenuEtlSteps.iTOINCREASE_SPLX:
			// An empty flow raises an error that is shown to the user instead of opening a save
			// dialog.
			if(etlSteps.size() == 0) {
				throw new Exception(mm.getMessage("SheetEtlSteps.emptycontent"));
			}
			toSPLX(cmd == MenuEtlSteps.iTOINCREASE_SPLX);
			return;
		}
		if (stepType == null) {
			// A null type from cmd2Type means the command creates no step and is ignored.
			stepType = Step.cmd2Type(cmd);
		}
		if (stepType != null) {
			newStep(stepType);
		}
	}

	/**
	 * 移动步骤位置
	 * 
	 * @param cmd
	 *            short
	 */
	private void shift(short cmd) {
		switch (cmd) {
		case MenuEtlSteps.iFIRST:
			// All moves act on the selected step; refresh() enables these commands only when the
			// matching canShift check holds.
			etlSteps.shiftTop(selectedStep);
			break;
		case MenuEtlSteps.iNEXT:
			etlSteps.shiftDown(selectedStep);
			break;
		case MenuEtlSteps.iPREVIOUS:
			etlSteps.shiftUp(selectedStep);
			break;
		case MenuEtlSteps.iLAST:
			etlSteps.shiftBottom(selectedStep);
			break;
		default:
		}
		// The panel is redrawn in the new order before the buttons are recomputed.
		panelSteps.refresh();
		refresh();
	}

	// Override methods!
	@Override
	public String getFileName() {
		return filePath;
	}

	public void setSheetTitle(String gridName) {
	}

	public ICellSet getCellSet() {
		return null;
	}

	public void setCellSet(Object cellSet) {
	}

	public void setChanged(boolean isChanged) {
	}

	public void refresh() {
		// The sheet may refresh while another kind of sheet owns the menu, and the casts below
		// would then fail.
		if (!(GV.appMenu instanceof MenuEtlSteps)) {
			return;
		}
		DFT etl = (DFT) GV.appFrame;
		boolean en = isDataChanged();
		etl.enableSave(en);

		if (selectedStep == null) {
			setButtonsEnabled(false);
			GVSpl.panelValue.tableValue.setValue(null, false);
		} else {
			// 更新表格预览区
			GVSpl.panelValue.tableValue.setValue(selectedStep.getData(), false);

			// A step counts as editable only if it has a result and preview fields; otherwise
			// every action is disabled except Edit.
			boolean bEditable = selectedStep.getResultType() != Step.TYPE_EMPTY;
			if (bEditable) {
				bEditable = selectedStep.getFields() != null;
			}

			if (!bEditable) {
				setButtonsEnabled(false);
				enableButton(MenuEtlSteps.iEDIT, true);
			} else {
				setButtonsEnabled(true);
			}
			// Delete and the move commands are decided by the flow itself, overriding the
			// enable-all or disable-all above.
			enableButton(MenuEtlSteps.iDELETE, etlSteps.canDelete(selectedStep));
			// 向上移动、向下移动功能的处理
			enableButton(MenuEtlSteps.iFIRST, etlSteps.canShiftTop(selectedStep));
			enableButton(MenuEtlSteps.iNEXT, etlSteps.canShiftDown(selectedStep));
			enableButton(MenuEtlSteps.iPREVIOUS, etlSteps.canShiftUp(selectedStep));
			enableButton(MenuEtlSteps.iLAST, etlSteps.canShiftBottom(selectedStep));
		}
		this.closeFunctions();
		GV.appFrame.resetTitle();// IDE标题重新设置
	}

	@Override
	public boolean submitEditor() {
		return true;
	}

	/**
	 * 获取文件类型图标
	 * 
	 * @return
	 */
	public ImageIcon getSheetImageIcon() {
		return GM.getImageIcon(Consts.IMAGE_SRC + "etlsteps.png");
	}

	public String getFilePath() {
		return filePath;
	}

	public EtlSteps getEtlSteps() {
		return etlSteps;
	}

}
