/*
 * Provides the modal editor for a data-table step, where the user picks a name, a result type, a
 * data source, a table from that source, and optional table-name quoting. The caller passes a step
 * to setStep, which copies it into the widgets. When the user presses OK, the name is checked for
 * duplicates and the option becomes YES_OPTION. getStep then builds a new DataTable from whatever
 * the widgets hold. Choosing a data source reloads the table list, and while isDefaultName is set,
 * choosing a table copies its name into the name field.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.DataTable;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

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
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogDataTable extends JDialog implements ActionListener,
		IStepEditor {
	private static final long serialVersionUID = -5914887641723520230L;

	static MessageManager mm = DftMessage.get();
	/**
	 * Stays CLOSED_OPTION when the window is closed from its frame, because windowClose does not
	 * change it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	/**
	 * When true, setStep does not restore the saved source and table, and refresh copies each
	 * chosen table name into tfName.
	 */
	boolean isDefaultName = false;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JLabel labelName = new JLabel("名称");
	JLabel labelResult = new JLabel("结果类型");
	JComboBoxEx cbResult = IdeUtil.getResultComboBox();
	JLabel labelDB = new JLabel("数据源");
	JLabel labelTable = new JLabel("数据表");
	JCheckBox cbAddQuote = new JCheckBox("表名加上引号");
	JLabel labelQuote = new JLabel("引号类型");
	JComboBoxEx cbQuote = new JComboBoxEx();

	EtlSteps es;
	String stepName;

	protected boolean isIniting = false; // 防止在初始化时彼此触发事件

	protected JComboBox<String> cbDB = new JComboBox<String>(); // 选择数据源
	protected JComboBox<String> cbTable = new JComboBox<String>(); // 选择数据表
	protected JTextField tfName = new JTextField();
	protected JPanel panelCenter = new JPanel(new GridBagLayout());
	protected JLabel zhanWeiLabel = new JLabel();

	/**
	 * 构造数据表对话框
	 */
	public DialogDataTable() {
		super(GV.appFrame, "数据表", true);
		try {
			isIniting = true;
			// isIniting stays true through rqInit, so selecting the first data source in rqInit
			// does not load tables; the tables are then loaded once by refreshTables.
			rqInit();
			isIniting = false;
			refreshTables();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置默认列
	 */
	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
		//对表无效果
	}

	/**
	 * 取对话框的处理状态
	 * 
	 * @return int
	 */
	@Override
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置显示名为默认名
	 */
	@Override
	public void setDefaultName() {
		isDefaultName = true;
	}

	private void resetLangText() {
		setTitle(mm.getMessage("dstype.table"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelResult.setText(mm.getMessage("label.result"));
		labelDB.setText(mm.getMessage("label.DB"));
		labelTable.setText(mm.getMessage("label.table"));
		cbAddQuote.setText(mm.getMessage("label.addquote"));
		labelQuote.setText(mm.getMessage("label.quote"));
	}

	protected void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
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
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cbDB) {
					refreshTables();
				} else if (src == cbTable) {
					refresh();
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		tfName.addKeyListener(new KeyAdapter(){
			public void keyReleased(KeyEvent e){
				// After each key release, an empty field switches default-name mode back on, and
				// any typed text switches it off, so later table choices stop overwriting the
				// name.
				isDefaultName = tfName.getText().isEmpty();
			}
		});

		panelCenter.add(labelResult, GM.getGBC(1, 3));
		panelCenter.add(cbResult, GM.getGBC(1, 4, true));

		panelCenter.add(labelDB, GM.getGBC(2, 1));
		panelCenter.add(cbDB, GM.getGBC(2, 2, true));

		panelCenter.add(labelTable, GM.getGBC(2, 3));
		panelCenter.add(cbTable, GM.getGBC(2, 4, true));

		gbc = GM.getGBC(4, 2, true);
		panelCenter.add(cbAddQuote, gbc);
		panelCenter.add(labelQuote, GM.getGBC(4, 3));
		panelCenter.add(cbQuote, GM.getGBC(4, 4, true));
		// The quote type is editable only while cbAddQuote is ticked; the listener below and
		// setStep keep the two in sync.
		cbQuote.setEnabled(false);
		cbAddQuote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cbQuote.setEnabled(cbAddQuote.isSelected());
			}
		});

		gbc = GM.getGBC(5, 4, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(zhanWeiLabel, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
		// The first source is selected before the listener is registered, so no table load happens
		// here; the constructor loads the tables afterwards.
		Vector<String> dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			cbDB.addItem(dbNames.get(i));
		}
		if (cbDB.getItemCount() > 0) {
			cbDB.setSelectedIndex(0);
		}

		// Registered after the first selection, so later source changes call refreshTables and
		// table changes call refresh.
		cbDB.addActionListener(al);
		cbTable.addActionListener(al);
		// Editable, so the user can type a table name that is not in the list, and getStep stores
		// that text as the table.
		cbTable.setEditable(true);

		Vector<String> scodes = new Vector<String>();
		Vector<String> sdisps = new Vector<String>();

		// The codes line up index by index with the display texts that follow, and getStep stores
		// only the first character of the chosen code.
		scodes.add("'");
		scodes.add("\"");
		scodes.add("`");
		sdisps.add(mm.getMessage("label.singlequote"));
		sdisps.add(mm.getMessage("label.doublequote"));
		sdisps.add("MySQL");
		cbQuote.x_setData(scodes, sdisps);

		tfName.setEditable(!IdeUtil.disableCursor);
	}

	protected void refresh() {
		if (isDefaultName) {
			String table = (String) cbTable.getSelectedItem();
			tfName.setText(table);
		}
	}

	private void refreshTables() {
		if (isIniting) // 初始化期间不刷新
			return;
		String db = (String) cbDB.getSelectedItem();
		// The list is rebuilt from scratch for the currently selected source each time.
		cbTable.removeAllItems();

		String[] tableNames = IdeUtil.listDBTables(db);
		for (int i = 0; i < tableNames.length; i++) {
			cbTable.addItem(tableNames[i]);
		}
	}

	void jBOK_actionPerformed() {
		//判断名称是否重复
		if(!IdeUtil.checkDupName(es, stepName, tfName.getText())){
			return;
		}
		// Each way of leaving the dialog calls GM.setWindowDimension before dispose.
		GM.setWindowDimension(this);
		m_option = JOptionPane.YES_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so anything that is not OK is handled as
		// cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK)
			jBOK_actionPerformed();
		else
			jBCancel_actionPerformed();
	}

	/**
	 * 设置要编辑的步骤
	 * 
	 * @param es
	 * @param step
	 */
	@Override
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();

		// The step must be a DataTable, or the cast throws ClassCastException.
		DataTable dt = (DataTable) step;

		tfName.setText(dt.getName());
		cbAddQuote.setSelected(dt.isAddQuote());
		cbQuote.setEnabled(cbAddQuote.isSelected());
		// The stored quote char is wrapped as a one-character string to match the codes; for
		// example, '`' selects the MySQL entry.
		cbQuote.x_setSelectedCodeItem(new String(new char[] { dt.getQuote() }));

		if (!isDefaultName) {
			// Selecting the source fires the listener, which reloads the table list, so the table
			// selection below finds its entry in the new list.
			cbDB.setSelectedItem(dt.getDB());
			// This also fires refresh, but isDefaultName is false here, so the loaded name is
			// kept.
			cbTable.setSelectedItem(dt.getTable());
			Logger.debug("set Table：" + dt.getTable());
		}
		cbResult.x_setSelectedCodeItem(dt.getResultType());
	}

	/**
	 * Hook that lets a subclass supply its own DataTable type, which getStep then fills.
	 */
	protected DataTable getDefaultDataTable(){
		return new DataTable();
	}
	
	/**
	 * 取编辑后的步骤
	 * 
	 * @return
	 */
	@Override
	public Step getStep() {
		// A new object is built on every call rather than updating the step passed to setStep.
		DataTable dt = getDefaultDataTable();

		dt.setName(tfName.getText());
		dt.setAddQuote(cbAddQuote.isSelected());
		String tmp = (String) cbQuote.x_getSelectedItem();
		// If no quote item is selected, the quote is left at the DataTable default.
		if (StringUtils.isValidString(tmp)) {
			dt.setQuote(tmp.charAt(0));
		}
		dt.setDB((String) cbDB.getSelectedItem());
		dt.setTable((String) cbTable.getSelectedItem());
		// Assumes the result combo's codes are Byte values.
		dt.setResultType(((Byte) cbResult.x_getSelectedItem()).byteValue());
		return dt;
	}

	@Override
	public void disableName() {
		// Makes the name read-only regardless of the IdeUtil.disableCursor setting applied in
		// rqInit.
		tfName.setEditable(false);
	}

}
