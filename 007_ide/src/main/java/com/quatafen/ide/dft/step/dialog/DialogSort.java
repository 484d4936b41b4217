/*
 * Edits one sort step of an ETL step chain in a modal dialog. setStep loads the step into the
 * widgets: its source step, its ordered sort fields with ascending flags, its language and its
 * option flags. It also stores the EtlSteps that refreshFields and getStep later look up, so
 * setStep must run before either of them. The user builds the ordered field table with the add,
 * delete and move buttons, or by double-clicking a source field. Two checkboxes rebuild the
 * read-only option string. OK validates the table and records OK_OPTION for getOption, and getStep
 * then builds a new Sort from the widget state.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Sort;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogSort extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	/**
	 * Only the OK and Cancel handlers change this; closing the window leaves it at CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel(); // 按钮面板
	JButton jBOK = new JButton(); // 确定按钮
	JButton jBCancel = new JButton(); // 取消按钮

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField();
	JLabel labelSorts = new JLabel("排序字段");
	JButton add, delete, shiftUp, shiftDown;
	/**
	 * Column positions in tableSorts: the index column, the field name and the ascending checkbox.
	 * Every table access in this class goes through these.
	 */
	static int COL_INDEX = 0, COL_NAME = 1, COL_ASCEND = 2;
	JTableEx tableSorts = new JTableEx(mm.getMessage("DialogSort.tablesorts"));
	JScrollPane spSorts = new JScrollPane(tableSorts);
	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();

	JLabel labelLanguage = new JLabel("语言");
	JComboBoxEx cbLanguage = new JComboBoxEx();
	JCheckBox cbM = new JCheckBox("高性能并行排序");
	JCheckBox cbZero = new JCheckBox("把null值排到最后");
	JLabel labelOption = new JLabel("选项");
	JTextField tfOption = new JTextField("");

	EtlSteps es;
	String stepName;

	/**
	 * 构造函数
	 */
	public DialogSort() {
		super(GV.appFrame, "数据排序", true);
		try {
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
		// Blank or invalid names are ignored.
		if (!StringUtils.isValidString(colName)) {
			return;
		}
		// A name already present in the name column is not added a second time; new rows default
		// to ascending.
		if (!IdeUtil.isExist(colName, tableSorts, COL_NAME)) {
			tableSorts.addRow(new Object[] { Integer.valueOf(0), colName,
					Boolean.valueOf(true) });
		}
	}

	/**
	 * 更新字段列表
	 */
	void refreshFields() {
		// 源字段
		Vector<String> codeItems = new Vector<String>();
		// Resolves the source step from the text of tfLast, so es and tfLast must already be set,
		// as setStep does before calling this.
		Step lastStep = es.get(tfLast.getText());
		for (String field : lastStep.getFields()) {
			codeItems.add(field);
		}
		// The same vector serves as both codes and display values, so the dropdown stores exactly
		// the source field names.
		tableSorts.setColumnDropDown(COL_NAME, codeItems, codeItems);

		Vector<String> codeData = new Vector<String>();
		Vector<String> dispData = new Vector<String>();
		// codeData and dispData are parallel by position, so each locale code lines up with the
		// message label added at the same index below.
		codeData.add("zh");
		codeData.add("en");
		codeData.add("ja_JP");
		codeData.add("fr_FR");
		codeData.add("de");
		codeData.add("ru");
		dispData.add(mm.getMessage("Lang.zh"));
		dispData.add(mm.getMessage("Lang.en"));
		dispData.add(mm.getMessage("Lang.jp"));
		dispData.add(mm.getMessage("Lang.fr"));
		dispData.add(mm.getMessage("Lang.de"));
		dispData.add(mm.getMessage("Lang.ru"));
		cbLanguage.x_setData(codeData, dispData);
		// Editable, so a language outside the six listed can be typed in.
		cbLanguage.setEditable(true);
	}

	@Override
	public int getOption() {
		return m_option;
	}

	@Override
	public void setDefaultName() {
	}

	/**
	 * Set to true in setStep when the source step is a cursor; addTextToExp reads it to force new
	 * rows to ascending.
	 */
	boolean isCursor = false;

	@Override
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfLast.setText(step.getLastName());
		DialogCompute.refreshFields(es, step.getLastName(), fieldList);
		// Must follow tfLast.setText, since refreshFields reads the source name back from that
		// field.
		refreshFields();

		Sort s = (Sort) step;

		// 源为游标数据时
		Step last = es.get(s.getLastName());
		// For a cursor source, parallel sorting, language choice and the ascending column are all
		// locked.
		if (last.getResultType() == Step.TYPE_CURSOR) {
			// 只能单机排序
			cbM.setEnabled(false);
			// 不能选择语言
			cbLanguage.setEnabled(false);
			// 不需要设置升序/降序
			tableSorts.setColumnEditable(COL_ASCEND, false);

			isCursor = true;
		}

		tfName.setText(s.getName());
		ArrayList<String> fields = s.getSortFields();
		ArrayList<Boolean> ascends = s.getSortAscends();
		if (fields != null) { // 设置排序
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				String field = fields.get(i);
				// ascends is read by the same index as fields, so it must have at least as many
				// entries.
				Boolean b = ascends.get(i);
				// Cursor sources always load as ascending, whatever flag was stored.
				if (last.getResultType() == Step.TYPE_CURSOR) {
					b = true;
				}
				tableSorts.addRow(new Object[] { Integer.valueOf(0), field, b });
			}
		}

		cbLanguage.setSelectedItem(s.getLanguage());
		tfOption.setText(s.getOption());
		String opt = s.getOption();
		if (StringUtils.isValidString(opt)) {
			// The option string is scanned for flag characters: "m0" checks both boxes, "0" checks
			// only the null-last box. An empty or invalid string leaves both boxes as they were.
			cbM.setSelected(opt.indexOf('m') > -1);
			cbZero.setSelected(opt.indexOf('0') > -1);
		}
	}

	@Override
	public Step getStep() {
		Sort s = new Sort();
		s.setLastName(tfLast.getText());
		s.setName(tfName.getText());

		{// 排序字段
			// Rows with a blank name are skipped, and a null ascending cell counts as descending.
			// For example, rows (a, true), ("", false), (b, null) give fields [a, b] and ascends
			// [true, false]. An empty table sets neither list on the new Sort.
			int rows = tableSorts.getRowCount();
			if (rows > 0) {
				ArrayList<String> fields = new ArrayList<String>();
				ArrayList<Boolean> ascends = new ArrayList<Boolean>();
				for (int r = 0; r < rows; r++) {
					String field = (String) tableSorts.getValueAt(r, COL_NAME);
					if (StringUtils.isValidString(field)) {
						fields.add(field);
						boolean isAscend = false;
						Object obj = tableSorts.getValueAt(r, COL_ASCEND);
						if (obj != null) {
							isAscend = ((Boolean) obj).booleanValue();
						}
						ascends.add(Boolean.valueOf(isAscend));
					}
				}
				s.setSortFields(fields);
				s.setSortAscends(ascends);
			}
		}

		// Read with x_getSelectedItem, the counterpart of the x_setData call in refreshFields.
		String lang = (String) cbLanguage.x_getSelectedItem();
		s.setLanguage(lang);
		s.setOption(tfOption.getText());

		// The result type is taken from the source step, which needs the es stored by setStep.
		Step last = es.get(s.getLastName());
		s.setResultType(last);

		return s;
	}

	/**
	 * Called after rqInit, so these message texts replace the hard-coded captions set there and in
	 * the field initialisers.
	 */
	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelList.setText(mm.getMessage("label.list"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelLanguage.setText(mm.getMessage("label.language"));
		labelOption.setText(mm.getMessage("label.option"));
		labelSorts.setText(mm.getMessage("label.sorts"));
		cbM.setText(mm.getMessage("DialogSort.optionM"));
		cbZero.setText(mm.getMessage("DialogSort.option0"));
	}

	private void rqInit() throws Exception {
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

		// Routes the window-close box to windowClose, which leaves m_option unchanged.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// One listener serves the four table buttons and both checkboxes. The final branch handles
		// the checkboxes and rebuilds the option string from scratch, always "m" before "0": both
		// checked gives "m0", only the second gives "0", neither gives "".
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {
					tableSorts.addRow();
				} else if (obj == delete) {
					tableSorts.deleteSelectedRows();
				} else if (obj == shiftUp) {
					tableSorts.shiftUp();
				} else if (obj == shiftDown) {
					tableSorts.shiftDown();
				} else {
					StringBuffer sb = new StringBuffer();
					if (cbM.isSelected()) {
						sb.append("m");
					}
					if (cbZero.isSelected()) {
						sb.append("0");
					}
					tfOption.setText(sb.toString());
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// Read-only; the source name comes only from setStep.
		tfLast.setEditable(false);

		panelCenter.add(labelLanguage, GM.getGBC(2, 1));
		panelCenter.add(cbLanguage, GM.getGBC(2, 2, true));
		panelCenter.add(labelOption, GM.getGBC(2, 3));
		gbc = GM.getGBC(2, 4, true);
		panelCenter.add(tfOption, gbc);
		// Read-only, so the option string changes only through the checkboxes.
		tfOption.setEditable(false);

		panelCenter.add(labelSorts, GM.getGBC(3, 1));
		String msg = mm.getMessage("button.add");
		this.add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		this.delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		this.shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		this.shiftDown = IdeUtil.createButton("Down", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		gbc = GM.getGBC(3, 2);
		panelCenter.add(tmp, gbc);

		gbc = GM.getGBC(3, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelList, gbc);
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spSorts, gbc);
		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(fieldList), gbc);
		// A double-click on a source field appends it as a new sort row; a click with nothing
		// selected does nothing.
		fieldList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null) {
						return;
					}
					String fieldName = val.toString();
					addTextToExp(fieldName);
				}
			}
		});

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbM, GM.getGBC(1, 1, true));
		tmp.add(cbZero, GM.getGBC(1, 2, true));
		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbM.addActionListener(al);
		cbZero.addActionListener(al);

		// Turns the ascending column into checkboxes and hands the index column to the table.
		tableSorts.setColumnCheckBox(COL_ASCEND);
		tableSorts.setIndexCol(COL_INDEX);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	void addTextToExp(String text) {
		// Blank text adds no row and only returns focus to the table.
		if (!StringUtils.isValidString(text)) {
			tableSorts.requestFocus();
			return;
		}
		// addRow returns the new row's index, which then receives the field name.
		int row = tableSorts.addRow();
		tableSorts.setValueAt(text, row, COL_NAME);
		// Matches setStep, where cursor sources are always ascending.
		if (isCursor) {
			tableSorts.setValueAt(true, row, COL_ASCEND);
		}
	}

	/**
	 * jBOK_actionPerformed: 按下按钮时事件
	 */
	void jBOK_actionPerformed() {
		// An empty sort table is rejected with a message and the dialog stays open.
		int rows = tableSorts.getRowCount();
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogSort.emptySorts"));
			return;
		}

		String colName = tableSorts.getColumnName(COL_NAME);
		// Checks the name column, passing its header text as the label; on failure the dialog
		// stays open and m_option is unchanged.
		if (!tableSorts.verifyColumnData(COL_NAME, colName)) {
			return;
		}

		// Each closing path saves the window size before disposing.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	/**
	 * jBCancel_actionPerformed: 按下取消按钮事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION; // 放弃
		this.dispose();
	}

	/**
	 * windowClose:关闭对话框事件 无参数
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so any source other than jBOK is handled
		// as Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	@Override
	public void disableName() {
		// Makes the step name read-only.
		tfName.setEditable(false);
	}
}
