/*
 * A modal dialog that edits an Excel data-source step. setStep copies a DataExcel into the
 * controls, the user picks a file, a sheet, a row range and options, and getStep builds a new
 * DataExcel from the controls. Choosing a file lists its sheets into cbSheet. Changing the
 * selected sheet fires refresh, which reloads the sheet's column names into tableFields. The
 * caller reads getOption after the dialog closes to tell OK from cancel. The check boxes map to
 * letters in the step's option string, and the checked table rows map to its inFields list.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogDataExcel extends JDialog implements ActionListener, IStepEditor {
    private static final long serialVersionUID = -5914887641723520230L;

    /**
     * Shared message source for every label, button and warning text in the dialog.
     */
    static MessageManager mm = DftMessage.get();

    /**
     * When true, refresh overwrites the name field with a name derived from the sheet or file.
     * setDefaultName turns it on, and each key release in the name field recomputes it.
     */
    boolean isDefaultName = false;

    /**
     * Column positions in tableFields: the row index, the read-only field name, and the check box
     * that marks a field for import.
     */
    static int COL_INDEX = 0, COL_FIELD = 1, COL_CHOICE = 2;

    /**
     * Stays CLOSED_OPTION when the dialog is closed from the title bar, because windowClose never
     * assigns it.
     */
    private int m_option = JOptionPane.CLOSED_OPTION;

    JPanel panelRight = new JPanel();

    JButton jBOK = new JButton();

    JButton jBCancel = new JButton();

    JButton btnRefresh = new JButton("刷新页面");

    JPanel panelCenter = new JPanel(new GridBagLayout());

    JLabel labelName = new JLabel("名称");
    JTextField tfName = new JTextField();

    JLabel labelResult = new JLabel("结果类型");
    JComboBoxEx cbResult = IdeUtil.getResultComboBox();

    JLabel labelFileName = new JLabel("文件名称");
    JTextField tfFileName = new JTextField();
    JButton btnFileName = new JButton("...");

    JLabel labelSheet = new JLabel("页面");
    JComboBox<String> cbSheet = new JComboBox<String>();

    JLabel labelPwd = new JLabel("密码");
    JPasswordField pfPwd = new JPasswordField();

    JCheckBox cbT = new JCheckBox("第一行记录作为字段名");
    JCheckBox cbB = new JCheckBox("忽略空白行");
    JCheckBox cbN = new JCheckBox("忽略两端空白字符");

    JLabel labelB = new JLabel("起始行");
    JTextField tfB = new JTextField();
    JLabel labelE = new JLabel("结束行");
    JTextField tfE = new JTextField();

    JTableEx tableFields = new JTableEx(mm.getMessage("DialogSetOperator.keys"));
    JLabel labelFields = new JLabel("导入字段");
    JScrollPane spFields = new JScrollPane(tableFields);
    JButton selectAll, selectNone;

    EtlSteps es;
    String stepName;

    /**
     * rqInit builds the controls before resetLangText runs, so the message texts replace the
     * hardcoded OK and Cancel captions that rqInit sets. Construction errors are shown to the user
     * and not rethrown.
     */
    public DialogDataExcel() {
        super(GV.appFrame, "Excel数据源", true);
        try {
            rqInit();
            resetLangText();
            setSize(600, 430);
            GM.setDialogDefaultButton(this, jBOK, jBCancel);
        } catch (Exception x) {
            GM.showException(x);
        }
    }

    public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
    }

    public int getOption() {
        return m_option;
    }

    /**
     * Items are appended without clearing, so each caller empties cbSheet first. Adding the first
     * item to an empty combo box selects it, and that fires cbSheet's action listener and
     * therefore refresh.
     */
    private void loadSheets(List<String> sheets) {
        if (sheets == null) {
            return;
        }
        for (String sheetName : sheets) {
            cbSheet.addItem(sheetName);
        }
    }

    public void setDefaultName() {
        isDefaultName = true;
    }

    /**
     * Replaces the default captions given in the field initializers with localized texts.
     */
    private void resetLangText() {
        jBOK.setText(mm.getMessage("button.ok"));
        jBCancel.setText(mm.getMessage("button.cancel"));
        labelName.setText(mm.getMessage("label.name"));
        labelResult.setText(mm.getMessage("label.result"));
        labelFileName.setText(mm.getMessage("label.filename"));
        labelSheet.setText(mm.getMessage("label.sheet"));
        labelPwd.setText(mm.getMessage("label.pwd"));
        labelB.setText(mm.getMessage("label.beginrow"));
        labelE.setText(mm.getMessage("label.endrow"));
        labelFields.setText(mm.getMessage("label.importfields"));

        cbT.setText(mm.getMessage("Text.OptionT"));
        cbB.setText(mm.getMessage("Excel.OptionB"));
        cbN.setText(mm.getMessage("Excel.OptionN"));

        btnRefresh.setText(mm.getMessage("button.refresh"));
    }

    /**
     * Reloads column names for the current file, sheet and password. If listColNames throws, the
     * table is left empty, because the old rows are removed before the call.
     */
    private void refresh() {
        String fileName = tfFileName.getText();

        String sheet = (String) cbSheet.getSelectedItem();
        // Auto-naming uses the legal form of the sheet name only when the file has more than one
        // sheet. Otherwise it uses the legal form of the file name.
        if (isDefaultName) {
            // getName keeps only the last path segment with its extension, so "C:\data\sales.xlsx"
            // gives "sales.xlsx" before getLegalName is applied.
            String name = new File(fileName).getName();
            if (StringUtils.isValidString(sheet) && cbSheet.getItemCount() > 1) {
                tfName.setText(IdeUtil.getLegalName(sheet));
            } else {
                tfName.setText(IdeUtil.getLegalName(name));
            }
        }

        // An empty password field yields "", which is passed to listColNames unchanged.
        String pwd = new String(pfPwd.getPassword());
        try {
            tableFields.removeAllRows();
            List<String> fields = DataExcel.listColNames(fileName, sheet, pwd);

            for (int i = 0; i < fields.size(); i++) {
                // Each row gets a placeholder 0 in the index column, the column name, and true, so
                // every column starts out selected.
                tableFields.addRow(new Object[] { 0, fields.get(i), true });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rqInit() throws Exception {
        getContentPane().setLayout(new BorderLayout());

        panelRight.setLayout(new VFlowLayout());
        panelRight.setForeground(Color.black);

        jBOK.setDefaultCapable(true);
        jBOK.setMnemonic('O');
        jBOK.setText("确定(O)");
        jBOK.addActionListener(this);

        jBCancel.setMnemonic('C');
        jBCancel.setText("取消(C)");
        jBCancel.setDefaultCapable(false);
        jBCancel.addActionListener(this);

        // The index column is filled by the table itself, the name column is read-only, and only
        // the choice column is editable, as a check box.
        tableFields.setIndexCol(COL_INDEX);
        tableFields.setColumnCheckBox(COL_CHOICE);
        tableFields.setColumnEditable(COL_FIELD, false);
        tableFields.setColumnFixedWidth(COL_CHOICE, 60);

        // Closing from the title bar bypasses jBCancel_actionPerformed.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                windowClose();
            }
        });

        // Any change of sheet, including the ones caused by removeAllItems and loadSheets, reloads
        // the field list.
        cbSheet.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });

        // One listener serves the file button, the refresh button, select all and select none, the
        // result-type combo and cbT, and dispatches on the event source.
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();

                if (src == btnFileName) {
                    // If the user cancels the file chooser, nothing changes. If listing the sheets
                    // fails, the path is already set but cbSheet stays empty.
                    File file = GM.dialogSelectFile("xlsx,xls");
                    if (file != null) {
                        tfFileName.setText(file.getAbsolutePath());
                        String pwd = new String(pfPwd.getPassword());
                        try {
                            cbSheet.removeAllItems();
                            List<String> sheets = DataExcel.listSheetNames(file.getAbsolutePath(), pwd);
                            loadSheets(sheets);
                            // Called explicitly as well, so the field list is rebuilt even when no
                            // sheet selection event fires.
                            refresh();
                        } catch (Exception x) {
                            GM.showException(x);
                        }
                    }
                } else if (src == btnRefresh) {
                    // The refresh button does nothing unless the first row is used as field names.
                    // It only reloads the sheet names. The columns are reloaded through cbSheet's
                    // listener when the reloaded first sheet becomes selected.
                    if (!cbT.isSelected()) {
                        return;
                    }
                    String pwd = new String(pfPwd.getPassword());
                    try {
                        cbSheet.removeAllItems();
                        List<String> sheets = DataExcel.listSheetNames(tfFileName.getText(), pwd);
                        loadSheets(sheets);
                    } catch (Exception x) {
                        GM.showException(x);
                    }
                } else if (src == selectAll) {
                    DialogSetOperator.selectAllFields(tableFields, true, COL_CHOICE);
                } else if (src == selectNone) {
                    DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
                } else if (src == cbResult) {
                    // The selected code item is unboxed from Byte, and ignoring blank rows is
                    // offered only for non-cursor results.
                    byte type = (Byte) cbResult.x_getSelectedItem();
                    // result type 4 is a cursor
                    boolean isCursor = (type == Step.TYPE_CURSOR);
                    cbB.setEnabled(!isCursor);
                } else if (src == cbT) {
                    // Unchecking clears the field list. Checking it goes through the refresh
                    // button, whose guard now passes.
                    if (!cbT.isSelected()) {
                        tableFields.removeAllRows();
                    } else {
                        btnRefresh.doClick();
                    }
                }
            }
        };
        cbT.addActionListener(al);
        cbResult.addActionListener(al);

        String msg = mm.getMessage("label.selectall");
        selectAll = IdeUtil.createButton("selectall", msg, al);

        msg = mm.getMessage("label.selectnone");
        selectNone = IdeUtil.createButton("selectnone", msg, al);

        tfName.addKeyListener(new KeyAdapter() {

            public void keyReleased(KeyEvent e) {
                // Clearing the field turns auto-naming back on, and typing any text turns it off.
                isDefaultName = tfName.getText().isEmpty();
            }
        });

        // Grid rows, top to bottom: name and result type, file, begin and end rows, sheet and
        // password, the field table panel, and the check boxes.
        panelCenter.add(labelName, GM.getGBC(1, 1));
        GridBagConstraints gbc = GM.getGBC(1, 2, true);
        panelCenter.add(tfName, gbc);

        panelCenter.add(labelResult, GM.getGBC(1, 3));
        panelCenter.add(cbResult, GM.getGBC(1, 4, true));

        panelCenter.add(labelFileName, GM.getGBC(2, 1));
        JPanel tmp = new JPanel(new GridBagLayout());
        btnFileName.addActionListener(al);
        tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
        tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
        gbc = GM.getGBC(2, 2, true);
        gbc.gridwidth = 3;
        panelCenter.add(tmp, gbc);

        panelCenter.add(labelB, GM.getGBC(3, 1));
        panelCenter.add(tfB, GM.getGBC(3, 2, true));
        panelCenter.add(labelE, GM.getGBC(3, 3));
        panelCenter.add(tfE, GM.getGBC(3, 4, true));

        panelCenter.add(labelSheet, GM.getGBC(4, 1));
        btnRefresh.addActionListener(al);
        gbc = GM.getGBC(4, 2, true);
        panelCenter.add(cbSheet, gbc);
        panelCenter.add(labelPwd, GM.getGBC(4, 3));
        gbc = GM.getGBC(4, 4, true);
        panelCenter.add(pfPwd, gbc);

        JPanel panelInFields = new JPanel(new GridBagLayout());
        tmp = new JPanel(new GridBagLayout());
        tmp.add(labelFields, GM.getGBC(1, 1, false, false, 0, 0));
        tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));
        tmp.add(btnRefresh, GM.getGBC(1, 3, false, false, 3, 3));

        tmp.add(selectAll, GM.getGBC(1, 4, false, false, 3, 3));
        tmp.add(selectNone, GM.getGBC(1, 5, false, false, 3, 3));
        panelInFields.add(tmp, GM.getGBC(1, 1, true));
        panelInFields.add(spFields, GM.getGBC(2, 1, true, true));
        gbc = GM.getGBC(6, 1, true, true, 0, 0);
        gbc.gridwidth = 4;
        panelCenter.add(panelInFields, gbc);

        tmp = new JPanel(new GridBagLayout());
        tmp.add(cbT, GM.getGBC(1, 1, true));
        tmp.add(cbB, GM.getGBC(1, 2, true));
        tmp.add(cbN, GM.getGBC(2, 1, true));

        gbc = GM.getGBC(7, 1, true);
        gbc.gridwidth = 4;
        panelCenter.add(tmp, gbc);

        panelRight.add(jBOK);
        panelRight.add(jBCancel);
        this.getContentPane().add(panelCenter, BorderLayout.CENTER);
        this.getContentPane().add(panelRight, BorderLayout.EAST);
        setResizable(true);
    }

    void jBOK_actionPerformed() {
        // The checks run in order: the name must not clash with another step (checkDupName returns
        // false to abort), then the file and sheet must be nonblank. Only after all three pass is
        // OK recorded and the dialog closed.
        if (!IdeUtil.checkDupName(es, stepName, tfName.getText())) {
            return;
        }

        if (!StringUtils.isValidString(tfFileName.getText())) {
            JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogDataExcel.nofile"));
            return;
        }

        String tmp = (String) cbSheet.getSelectedItem();
        if (!StringUtils.isValidString(tmp)) {
            JOptionPane.showMessageDialog(GV.appFrame,
                    mm.getMessage("DialogReset.nofile", labelSheet.getText()));
            return;
        }

        GM.setWindowDimension(this);
        m_option = JOptionPane.OK_OPTION;
        dispose();
    }

    /**
     * Saves the window size like OK does, but records CANCEL_OPTION.
     */
    void jBCancel_actionPerformed() {
        GM.setWindowDimension(this);
        m_option = JOptionPane.CANCEL_OPTION;
        dispose();
    }

    /**
     * Leaves m_option untouched, so getOption reports CLOSED_OPTION after a title-bar close.
     */
    void windowClose() {
        GM.setWindowDimension(this);
        dispose();
    }

    public void actionPerformed(ActionEvent e) {
        // The dialog itself listens only to jBOK and jBCancel, which makes the cast valid. Any
        // source other than OK is treated as Cancel.
        JButton btn = (JButton) e.getSource();
        if (btn == jBOK) {
            jBOK_actionPerformed();
        } else {
            jBCancel_actionPerformed();
        }
    }

    /**
     * Matches names ignoring case and checks only the first matching row. A name with no matching
     * row is ignored.
     */
    private void checkField(String f) {
        int rows = tableFields.getRowCount();
        for (int r = 0; r < rows; r++) {
            String field = (String) tableFields.getValueAt(r, COL_FIELD);
            if (field.equalsIgnoreCase(f)) {
                tableFields.setValueAt(true, r, COL_CHOICE);
                return;
            }
        }
    }

    /**
     * First unchecks every row, then checks each saved field. For example, saved [ID, name]
     * against columns id, Name and Age leaves id and Name checked and Age unchecked.
     */
    private void setInFields(List<String> fs) {
        DialogSetOperator.selectAllFields(tableFields, false, COL_CHOICE);
        for (String field : fs) {
            checkField(field);

        }
    }

    /**
     * The order matters. Sheets are loaded before the saved sheet is selected, the password and
     * options are restored before the final refresh, and the saved field selection is applied last
     * because refresh resets every row to checked. A failure to list sheets is only logged.
     */
    public void setStep(EtlSteps es, Step step) {
        this.es = es;
        setTitle(step.getDescription());
        stepName = step.getName();

        DataExcel de = (DataExcel) step;
        tfName.setText(step.getName());
        tfFileName.setText(de.getFileName());
        try {
            loadSheets(DataExcel.listSheetNames(de.getFileName(), de.getPwd()));
        } catch (Exception x) {
            Logger.warning(x.getMessage());
        }

        // Only the first saved sheet is used, because the dialog edits a single sheet.
        List<String> sheets = de.getSheets();
        if (sheets != null) {
            cbSheet.setSelectedItem(sheets.get(0));
        }

        tfB.setText(de.getB());
        tfE.setText(de.getE());

        pfPwd.setText(de.getPwd());

        String options = de.getOption();
        // Each letter present checks its box and each absent letter unchecks it. With a null
        // option string, the boxes keep their current state.
        if (options != null) {
            cbT.setSelected(options.indexOf('t') > -1);
            cbB.setSelected(options.indexOf('b') > -1);
            cbN.setSelected(options.indexOf('n') > -1);
        }

        cbResult.x_setSelectedCodeItem(de.getResultType());

        refresh();

        List<String> fields = de.getInFields();
        if (fields != null) {
            setInFields(fields);
        }
    }

    /**
     * Builds a new DataExcel from the controls without modifying the step passed to setStep.
     */
    public Step getStep() {
        DataExcel de = new DataExcel();

        de.setName(tfName.getText());

        String tmp = (String) cbSheet.getSelectedItem();
        // The selected sheet is stored as a one-element list. A blank selection leaves the sheets
        // unset.
        if (StringUtils.isValidString(tmp)) {
            ArrayList<String> sheets = new ArrayList<String>();
            sheets.add(tmp);
            de.setSheets(sheets);
        }

        de.setFileName(tfFileName.getText());
        de.setPwd(new String(pfPwd.getPassword()));

        // Letters are appended in the fixed order t, b, n, so checking the first and third boxes
        // gives "tn". With no box checked, the option is null rather than "".
        StringBuffer sb = new StringBuffer();
        if (cbT.isSelected()) {
            sb.append("t");
        }
        if (cbB.isSelected()) {
            sb.append("b");
        }
        if (cbN.isSelected()) {
            sb.append("n");
        }
        if (sb.length() == 0) {
            de.setOption(null);
        } else {
            de.setOption(sb.toString());
        }

        // isAll stays true only if no row is unchecked, including the case of an empty table.
        boolean isAll = true;

        int rows = tableFields.getRowCount();
        ArrayList<String> inFields = new ArrayList<String>();
        // For example, rows A checked, B unchecked and C checked give isAll false and inFields
        // ["A", "C"].
        for (int r = 0; r < rows; r++) {
            String field = (String) tableFields.getValueAt(r, COL_FIELD);
            boolean b = (Boolean) tableFields.getValueAt(r, COL_CHOICE);
            if (!b) {
                isAll = false;
            } else {
                inFields.add(field);
            }
        }

        // When every row is checked, inFields is left unset. Reopening the step then leaves all
        // rows checked after refresh.
        if (!isAll) {
            de.setInFields(inFields);
        }

        // The begin and end rows are stored as the raw text typed by the user, and only when
        // nonblank.
        String buf = tfB.getText();
        if (StringUtils.isValidString(buf)) {
            de.setB(buf);
        }
        buf = tfE.getText();
        if (StringUtils.isValidString(buf)) {
            de.setE(buf);
        }
        de.setResultType((Byte) cbResult.x_getSelectedItem());
        return de;
    }

    /**
     * Makes the name read-only for the user. Auto-naming in refresh can still set its text
     * programmatically.
     */
    public void disableName() {
        tfName.setEditable(false);
    }
}
