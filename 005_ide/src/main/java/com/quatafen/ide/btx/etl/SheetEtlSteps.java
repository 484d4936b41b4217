/*
 * Edits, runs and saves a list of ETL steps inside an internal frame of the IDE. The list is read
 * from a JSON file, recalculated, and shown in a ScrollPanelView; the panel reports edits and
 * selection back here, and refresh() updates the shared app menu, toolbar, save state and value
 * table to match the selected step. Menu commands reach executeCmd(), which dispatches to editing,
 * parameter, run and export methods, or creates a new step by reflection. The dataChanged flag is
 * set by edits and parameter changes and cleared only by a successful save(), and close() uses it
 * to offer saving. Running builds a cell set from the steps via toSPLX() and calculates it in a
 * context filled with the list's parameters.
 */
package com.quatafen.ide.btx.etl;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.btx.AbstractBtx;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.etl.MenuEtlSteps;
import com.quatafen.ide.dft.etl.ToolBarEtlSteps;
import com.quatafen.ide.IdeJsonUtil;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.dialog.DialogParameter;
import com.quatafen.ide.dft.etl.control.ScrollPanelView;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.etl.SelectionListener;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.EditListener;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.dialog.DialogInputArgument;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * 编辑步骤列表
 *
 */
public class SheetEtlSteps extends IPrjxSheet implements EditListener,
        SelectionListener, IEditSheet {
    private static final long serialVersionUID = 123456789L;

    /**
     * Shared message lookup for every dialog text in the sheet.
     */
    static MessageManager mm = DftMessage.get();

    /**
     * View that displays etlSteps and reports edits and selection back through the listener
     * interfaces.
     */
    ScrollPanelView panelSteps = new ScrollPanelView();

    /**
     * Current file path; changeFileName() replaces it on save-as, and save() writes to it.
     */
    String filePath;
    // 步骤列表
    EtlSteps etlSteps = new EtlSteps();

    /**
     * Set by edits and parameter changes, cleared only after a successful save(); drives the save
     * button and the prompt in close().
     */
    boolean dataChanged = false; // 数据是否变化

    /**
     * Step last reported by the panel; null means no selection, which disables most step buttons
     * in refresh().
     */
    transient Step selectedStep = null;

    /**
     * 构造函数
     * 
     * @param filePath 文件路径
     * @throws Exception
     */
    public SheetEtlSteps(String filePath) throws Exception {
        // The path is passed to the superclass and also kept locally because save-as can change it
        // later.
        super(filePath);
        this.filePath = filePath;
        Image pImage = GV.appFrame.getIconImage();
        int size = 18;
        ImageIcon image = new ImageIcon(pImage.getScaledInstance(size, size,
                Image.SCALE_DEFAULT));
        setFrameIcon(image);
        // An empty or invalid path, or a relative path to a missing file, leaves the empty
        // EtlSteps so a new list is started.
        if (StringUtils.isValidString(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                // 读取已有文件并计算
                etlSteps = EtlSteps.readEtlSteps(filePath);
                // A calculation failure is only shown; the sheet still opens with the steps that
                // were read.
                try {
                    etlSteps.calcData();
                } catch (Exception x) {
                    GM.showException(x);
                }
            } else if (f.isAbsolute()) {
                // 绝对路径的文件不存在时提示；相对路径时直接新建
                GM.showException(filePath
                        + mm.getMessage("sheetexportconfig.notexist"));
            }
        }
        // init() lays out the panel first, then rqInit() wires listeners and hands over the steps,
        // so the panel shows the loaded list.
        init();
        rqInit();
    }

    private void init() {
        this.getContentPane().add(panelSteps, BorderLayout.CENTER);
        addInternalFrameListener(new IFBListener(this));
        // Closing is not automatic; the frame listener is expected to route closing through
        // close(), which may prompt to save.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    /**
     * Enables one command on both the menu and the toolbar, which are cast to the ETL step
     * versions, so it only works while those are installed.
     */
    private void enableButton(short menuId, boolean en) {
        MenuEtlSteps mes = (MenuEtlSteps) GV.appMenu;
        ToolBarEtlSteps tbes = (ToolBarEtlSteps) GV.appTool;
        mes.setMenuEnabled(menuId, en);
        tbes.setButtonEnabled(menuId, en);
    }

    /**
     * 设置按钮的可用性
     * 
     * @param en
     */
    private void setButtonsEnabled(boolean en) {
        MenuEtlSteps mes = (MenuEtlSteps) GV.appMenu;
        ToolBarEtlSteps tbes = (ToolBarEtlSteps) GV.appTool;
        // These fixed command ids are toggled together whenever a step's result does or does not
        // allow step operations.
        short[] menuIds = new short[] { 1350, 1351, 1250, 1260, 1254, 1255,
                1256, 1259, 1257, 1258, 1370 };
        mes.setMenuEnabled(menuIds, en);
        tbes.setButtonsEnabled(menuIds, en);
    }

    /*
     * 获取一个新步骤名称
     */
    private String getDefaultName(String prefix) {
        ArrayList<String> existNames = etlSteps.listStepNames();
        return StringUtils.getNewName(prefix, existNames);
    }

    /**
     * The panel does the edit itself; refresh() then brings the buttons and value table up to
     * date.
     */
    private void edit() {
        panelSteps.edit();
        refresh();
    }

    private void delete() {
        panelSteps.delete();
        refresh();
    }

    /*
     * 增加一个新步骤
     */
    private void newStep(String stepDesc) throws Exception {
        // The step class is resolved by name from the description and built with its no-argument
        // constructor, so a missing class throws out to executeCmd().
        String instanceName = Step.instanceName(stepDesc);
        Step step = (Step) Class.forName(instanceName).newInstance();
        step.setName(getDefaultName(stepDesc));
        // The new step is linked to the step currently chosen in the panel, which acts as its
        // input.
        String lastName = panelSteps.currentStepName();
        step.setLastName(lastName);
        IStepEditor ise = step.getEditor();
        ise.setDefaultName();
        if (stepDesc == Step.FILTER) {
            // 过滤步骤，取上一步的字段名
            Step lastStep = etlSteps.get(lastName);
            HashMap<String, List<Object>> dataMap = IdeUtil.getTableDataMap(lastStep.getData());
            ise.setDefaultColumn("", dataMap, null);
        }
        ise.setStep(etlSteps, step);
        ise.setVisible(true);
        // Anything but OK discards the new step; nothing is added and the list stays unchanged.
        if (ise.getOption() != JOptionPane.OK_OPTION) {
            return;
        }
        step = ise.getStep();
        // The result is calculated before the step is added, so the panel can show its data at
        // once.
        step.calcData(etlSteps);// 计算结果
        panelSteps.add(step);
        etlSteps.checkNames();
        refresh();
    }

    private void rqInit() {
        panelSteps.setEditListener(this);
        panelSteps.setSelectionListener(this);
        panelSteps.setSteps(etlSteps);
    }

    /**
     * 创建按钮
     * 
     * @param icon    按钮图标
     * @param text    按钮提示
     * @param listener
     * @return
     */
    public static JButton createButton(String icon, String text,
            ActionListener listener) {
        JButton b = new JButton();
        // The icon file is the lower-cased name plus ".gif", while the button name keeps the
        // original case; for example "Edit" loads edit.gif and is named "Edit".
        b.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + icon.toLowerCase()
                + ".gif"));
        b.setName(icon);
        b.setToolTipText(text);
        if (listener != null)
            b.addActionListener(listener);
        return b;
    }

    /**
     * 创建按钮
     * 
     * @param icon 按钮图标
     * @param text 按钮提示
     * @return 按钮
     */
    public static JButton createButton(String icon, String text) {
        return createButton(icon, text, null);
    }

    /**
     * 为Context创建"参数"与"值"变量
     * 
     * @param ctx
     *            参数的context
     * @param es
     *            步骤列表
     * @param useDefaultValue
     *            true:只使用默认值，false：弹出对话框
     * @return 是否继续执行：false放弃执行，进入等退出状态
     */
    public static boolean prepareArg(Context ctx, EtlSteps es,
            boolean useDefaultValue) {
        List<String> pNames = es.getParamNames();
        // No parameters means nothing to ask for, so execution goes on with the context unchanged.
        if (pNames == null || pNames.size() == 0)
            return true;
        try {
            ParamList paras = new ParamList();
            List<String> pValues = es.getParamValues();
            // Values are read by the same index as names, so the value list needs at least as many
            // entries as the name list.
            for (int i = 0; i < pNames.size(); i++) {
                Param p = new Param();
                p.setName(pNames.get(i));
                String editValue = pValues.get(i);
                // A null edit value stays null instead of being parsed as a constant.
                if (editValue == null)
                    p.setValue(null);
                else
                    p.setValue(PgmNormalCell.parseConstValue(editValue));
                p.setEditValue(pValues.get(i));
                paras.add(p);
            }
            // In default mode the parsed default values go straight into the context and no dialog
            // is shown.
            if (useDefaultValue) {
                for (int j = 0; j < paras.count(); j++) {
                    Param p = paras.get(j);
                    String paraName = p.getName();
                    Object value = p.getValue();
                    ctx.setParamValue(paraName, value, (byte) 0);
                }
                return true;
            }
            DialogInputArgument dia = new DialogInputArgument(ctx);
            dia.setParam(paras);
            dia.setVisible(true);
            // Cancelling the dialog returns false so the caller abandons the run.
            if (dia.getOption() != JOptionPane.OK_OPTION)
                return false;
            HashMap values = dia.getParamValue();
            Iterator it = values.keySet().iterator();
            while (it.hasNext()) {
                String paraName = (String) it.next();
                Object value = values.get(paraName);
                ctx.setParamValue(paraName, value, (byte) 0);
            }
            return true;
        } catch (Throwable t) {
            GM.showException(t);
            return false;
        }
    }

    /**
     * 执行当前ETL
     */
    public void execute() {
        if (etlSteps.size() == 0) {
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("sheetetlsteps.emptyfile"));
            return;
        }
        // The context is prepared and filled with parameters before the cell set is built, and the
        // user may still cancel at the dialog.
        Context context = GM.prepareParentContext();
        if (!prepareArg(context, etlSteps, false)) {
            return;
        }
        PgmCellSet pcs = null;
        try {
            pcs = etlSteps.toSPLX();
            pcs.setContext(context);
            pcs.calculateResult();
            JOptionPane.showMessageDialog(GV.appFrame, filePath + " "
                    + mm.getMessage("sheetetlsteps.finished"));
        } catch (Exception x) {
            GM.showException(x);
        } finally {
            // reset() is called whether calculation succeeded or failed, and is skipped only when
            // toSPLX() itself threw before pcs was set.
            if (pcs != null)
                pcs.reset();
        }
    }

    /**
     * 外部参数
     * 
     * @throws Exception
     */
    public void params() throws Exception {
        DialogParameter dp = new DialogParameter();
        dp.setParameters((ArrayList) etlSteps.getParamNames(), (ArrayList) etlSteps.getParamValues());
        dp.setVisible(true);
        int o = dp.getOption();
        if (o != JOptionPane.OK_OPTION)
            return;
        Object[] params = dp.getParameters();
        // A null result from the dialog clears both lists; otherwise element 0 holds the names and
        // element 1 the values.
        if (params == null) {
            etlSteps.setParamNames(null);
            etlSteps.setParamValues(null);
        } else {
            etlSteps.setParamNames((List<String>) params[0]);
            etlSteps.setParamValues((List<String>) params[1]);
        }
        // Step data is recalculated after the parameter change, then the panel is redrawn and the
        // sheet marked changed.
        etlSteps.calcData();
        panelSteps.refresh();
        dataChanged();
    }

    public boolean saveAs() {
        // The default name is the text between the last separator and the last dot. For example,
        // "/d/a.etl" gives "a". If either one is missing, the default is empty.
        StringTokenizer st = new StringTokenizer(filePath, "");
        // With an empty delimiter set the tokenizer yields the whole path as one token, or none
        // when the path is empty, leaving defaultName empty.
        String defaultName = filePath;
        if (st.hasMoreTokens())
            defaultName = st.nextToken();
        int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
        int dot = defaultName.lastIndexOf(".");
        if (slash > -1 && dot > slash)
            defaultName = defaultName.substring(slash + 1, dot);
        else
            defaultName = "";
        String tmpExt = "etl";
        File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory,
                mm.getMessage("label.saveas"), defaultName, GV.appFrame);
        if (saveFile == null)
            return false;
        String sfile = saveFile.getAbsolutePath();
        // The chosen folder is remembered as the start folder for later file dialogs.
        GV.lastDirectory = saveFile.getParent();
        // A chosen name that does not end with ".etl" gets ".etl" appended.
        if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
            saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
                    + tmpExt);
            sfile = saveFile.getAbsolutePath();
        }
        if (!GM.canSaveAsFile(sfile))
            return false;
        // The live menu entry and tool window are renamed before writing; because the new name
        // ends in ".etl", save() will not loop back into saveAs().
        changeFileName(sfile);
        return save();
    }

    public void changeFileName(String newName) {
        // The old path's live menu entry is swapped for the new one so the window list follows the
        // rename.
        GV.appMenu.removeLiveMenu(filePath);
        GV.appMenu.addLiveMenu(newName);
        filePath = newName;
        GV.toolWin.changeFileName(this, newName);
    }

    /**
     * 保存ETL为文件
     * 
     * @return
     */
    public boolean save() {
        // A path without any dot, such as a new unsaved sheet name, is treated as having no file
        // yet and goes through saveAs().
        if (filePath.indexOf('.') < 0) {
            return saveAs();
        }
        try (FileOutputStream os = new FileOutputStream(filePath)) {
            IdeJsonUtil.writeObject(os, etlSteps);
            GV.appMenu.refreshRecentFile(filePath);
        } catch (Throwable x) {
            x.printStackTrace();
            JOptionPane.showMessageDialog(GV.appFrame, x.getMessage());
            return false;
        }
        dataChanged = false;
        refresh();
        return true;
    }

    private void dataChanged() {
        dataChanged = true;
    }

    public void editChanged(Object newval) {
       dataChanged();
    }

    public boolean close() {
        boolean closed = true;
        if (dataChanged) {
            String t1 = filePath + mm.getMessage("sheetexportconfig.asksave2");
            String t2 = mm.getMessage("label.save");
            int option = JOptionPane.showConfirmDialog(GV.appFrame, t1, t2,
                    JOptionPane.YES_NO_CANCEL_OPTION);
            // Yes keeps the sheet open if saving fails; Cancel or closing the dialog falls to
            // default and keeps it open.
            switch (option) {
            case JOptionPane.YES_OPTION:
                closed = save();
                break;
            case JOptionPane.NO_OPTION:
                closed = true;
                break;
            default:
                closed = false;
            }
        }
        if (closed) {
            dispose();
        }
        return closed;
    }

    /**
     * 获取标题
     */
    public String getSheetTitle() {
        return getFileName();
    }

    /**
     * 生成SPLX文件
     */
    public boolean toSPLX() {
        // The default name comes from the current path the same way as in saveAs(); for example a
        // path ending in "/a.etl" gives "a".
        StringTokenizer st = new StringTokenizer(filePath, "");
        String defaultName = filePath;
        if (st.hasMoreTokens())
            defaultName = st.nextToken();
        int slash = defaultName.lastIndexOf(System.getProperty("file.separator"));
        int dot = defaultName.lastIndexOf(".");
        if (slash > -1 && dot > slash)
            defaultName = defaultName.substring(slash + 1, dot);
        else
            defaultName = "";
        String tmpExt = "splx";
        File saveFile = GM.dialogSelectFile(tmpExt, GV.lastDirectory,
                mm.getMessage("label.saveas"), defaultName, GV.appFrame);
        if (saveFile == null)
            return false;
        String sfile = saveFile.getAbsolutePath();
        // As in saveAs(), ".splx" is appended when missing, but the last directory and the sheet's
        // own path and changed flag are left alone.
        if (!sfile.toLowerCase().endsWith("." + tmpExt)) {
            saveFile = new File(saveFile.getParent(), saveFile.getName() + "."
                    + tmpExt);
            sfile = saveFile.getAbsolutePath();
        }
        if (!GM.canSaveAsFile(sfile))
            return false;
        try {
            // The cell set generated from the steps is written out; the ETL file itself is not
            // saved here.
            CellSetUtil.writePgmCellSet(sfile, etlSteps.toSPLX());
            JOptionPane.showMessageDialog(GV.appFrame, sfile
                    + mm.getMessage("sheetetlsteps.saved"));
            return true;
        } catch (Exception x) {
            GM.showException(x);
            return false;
        }
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void selectionChanged(Step step) {
        // Re-selecting the same step skips the refresh.
        if (selectedStep == step)
            return;
        selectedStep = step;
        refresh();
    }

    /**
     * 响应各种菜单命令
     * 
     * @param cmd
     *            从IMenu取得命令
     * @throws Exception
     */
    public void executeCmd(short cmd) throws Exception {
        switch (cmd) {
        case MenuEtlSteps.iEDIT:
            edit();
            return;
        case MenuEtlSteps.iDELETE:
            delete();
            return;
        case MenuEtlSteps.iPARAM:
            params();
            return;
        case MenuEtlSteps.iTOSPLX:
            // Exporting an empty list is refused by throwing, so the caller can report the
            // message.
            if (etlSteps.size() == 0)
                throw new Exception(mm.getMessage("SheetEtlSteps.emptycontent"));
            toSPLX();
            return;
        case MenuEtlSteps.iEXECUTE:
            execute();
            return;
        case MenuEtlSteps.iREFRESH:
            etlSteps.calcData();
            refresh();
            return;
        default:
            // 图标操作
            String stepDesc = SheetCalculator.getStepDescription(cmd);
            if (stepDesc != null)
                newStep(stepDesc);
        }
    }

    public String getFileName() {
        return filePath;
    }

    public void setSheetTitle(String gridName) {
    }

    /**
     * Always null, since the steps live in etlSteps rather than in a cell set.
     */
    public ICellSet getCellSet() {
        return null;
    }

    public void setCellSet(Object cellSet) {
    }

    public void setChanged(boolean isChanged) {
    }

    public void refresh() {
        // Leaves when another sheet type's menu is installed, because enableButton() and
        // setButtonsEnabled() cast the menu and toolbar to the ETL step versions.
        if (!(GV.appMenu instanceof MenuEtlSteps))
            return;
        boolean en = isDataChanged();
        // The app frame is either of the two frame types, and either one receives the save state.
        if (GV.appFrame instanceof AbstractBtx) {
            ((AbstractBtx) GV.appFrame).enableSave(en);
        } else {
            ((DFT) GV.appFrame).enableSave(en);
        }

        if (selectedStep == null) {
            setButtonsEnabled(false);
            GVSpl.panelValue.tableValue.setValue(null, false);
        } else {
            GVSpl.panelValue.tableValue.setValue(selectedStep.getData(),
                    false);
            // A step with an empty result or no fields can only be edited, so every step command
            // is disabled except edit.
            if (selectedStep.getResultType() == Step.TYPE_EMPTY
                    || selectedStep.getFields() == null) {
                setButtonsEnabled(false);
                enableButton(MenuEtlSteps.iEDIT, true);
            } else {
                setButtonsEnabled(true);
            }
            // Delete follows the step list's own rule for whether this step may be removed.
            enableButton(MenuEtlSteps.iDELETE,
                    etlSteps.canDelete(selectedStep));
        }
        enableButton((short) 1008, false);
        GV.appFrame.resetTitle();
    }

    /**
     * 提交编辑
     * 
     * @return 提交是否成功
     */
    public boolean submitEditor() {
        // Always true; the sheet has no pending editor value to commit.
        return true;
    }

    /**
     * 获取当前页对应的图标
     * 
     * @return 图标
     */
    public ImageIcon getSheetImageIcon() {
        return GM
                .getImageIcon("com/quatafen/ide/btx/resources/etlsteps.png");
    }
}
