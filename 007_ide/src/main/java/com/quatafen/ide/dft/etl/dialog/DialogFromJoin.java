/*
 * Modal dialog that edits one join: a join table chosen from the tables of database `db`, left or
 * inner join, and rows pairing a field of `srcTable` with a field of the join table. The
 * constructor builds the controls through `rqInit` and fills the source-field dropdown once. The
 * caller then loads an existing `FromTable` with `setStep` and shows the dialog. After it closes,
 * `getOption` tells whether OK was pressed and `getStep` builds a fresh `FromTable` from the
 * controls. Picking another join table calls `refreshFields`, which swaps the join-field dropdown
 * and resets that column.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.etl.meta.FromTable;
import com.quatafen.ide.dft.etl.meta.PairName;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

/**
 * 连接表维表选择窗口
 *
 */

public class DialogFromJoin extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * 消息资源管理器
	 */
	static MessageManager mm = DftMessage.get();
	/**
	 * 0 确定, 2 取消
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	/**
	 * Right-hand column holding OK, Cancel, a spacer label and Clear.
	 */
	JPanel panelRight = new JPanel();
	/**
	 * 确定按钮
	 */
	JButton jBOK = new JButton();
	/**
	 * 取消按钮
	 */
	JButton jBCancel = new JButton();
	/**
	 * 清除按钮
	 */
	JButton jBClear = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelJoinTable = new JLabel("连接表");
	JComboBoxEx cbJoinTable = new JComboBoxEx();
	JLabel labelJoinType = new JLabel(mm.getMessage("label.labelJoinType"));
	JRadioButton rbLeft = new JRadioButton("左连接");
	JRadioButton rbInner = new JRadioButton("内连接");
	JLabel labelJoinFields = new JLabel("连接字段");
	JButton add, delete, shiftUp, shiftDown;

	/**
	 * Column positions used both for the dropdown setup and for reading rows back in `getStep`.
	 * Column 0 is the index column; `setStep` puts 0 there for each loaded row.
	 */
	static int COL_INDEX = 0, COL_SRC_FIELD = 1, COL_JOIN_FIELD = 2;

	JTableEx tableJoinFields = new JTableEx(mm.getMessage("dialogfromjoin.tablejoinfields"));

	/**
	 * 数据库名
	 */
	transient String db = null;
	/**
	 * Source table whose fields fill the `COL_SRC_FIELD` dropdown; read only once, in `rqInit`.
	 */
	transient String srcTable = null;

	/**
	 * 连接表选择窗口
	 */
	public DialogFromJoin(String db, String table) {
		super(GV.appFrame, "数据连接", true);
		// Any failure while building is shown to the user and the half-built dialog is still
		// returned to the caller.
		try {
			this.db = db;
			this.srcTable = table;
			rqInit();
			resetLangText();
			setSize(600, 450);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 得到窗口关闭的方式
	 * 
	 * @return 返回int值
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 刷新字段列表，生成连接字段时会用到
	 */
	private void refreshFields() {
		Vector<String> fieldNames = new Vector<String>();
		// The selected entry may be the blank item that `rqInit` puts first in the combo.
		String joinTable = (String) cbJoinTable.getSelectedItem();
		String[] fields = IdeUtil.listTableFields(db, joinTable);
		for (String f : fields) {
			fieldNames.add(f);
		}
		tableJoinFields.setColumnDropDown(
				COL_JOIN_FIELD, fieldNames, fieldNames);
		// Commits any cell still being edited, so the loop below overwrites a committed value and
		// not one still open in an editor.
		tableJoinFields.acceptText();
		for (int r = 0; r < tableJoinFields.getRowCount(); r++) {
			// Every existing row is reset to the first field of the new join table, so pairs typed
			// for a previous table are not kept; an empty field list leaves the cell blank.
			tableJoinFields.setValueAt(fields.length > 0 ? fields[0] : null, r, COL_JOIN_FIELD);
		}
	}

	/**
	 * 设置文本消息
	 */
	private void resetLangText() {
		setTitle(mm.getMessage("dialogfromjoin.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		rbInner.setText(mm.getMessage("join.inner"));
		rbLeft.setText(mm.getMessage("join.left"));
		labelJoinTable.setText(mm.getMessage("dialogfromjoin.jointable"));
		labelJoinFields.setText(mm.getMessage("dialogfromjoin.joinfield"));
		jBClear.setText(mm.getMessage("button.clear"));
	}

	/**
	 * 根据表对象设置连接信息
	 */
	public void setStep(FromTable ft) {
		// A blank or invalid stored join table selects index 0, the blank "no join" entry.
		String joinTable = ft.getJoinTable();
		if (StringUtils.isValidString(joinTable))
			cbJoinTable.setSelectedItem(joinTable);
		else
			cbJoinTable.setSelectedIndex(0);
		// Runs before the stored pairs are added, so the reset of the join-field column in
		// `refreshFields` does not wipe the loaded pairs.
		refreshFields();

		// 0 左连接, 其他 内连接
		int joinType = ft.getJoinType();
		if (joinType == 0)
			rbLeft.setSelected(true);
		else
			rbInner.setSelected(true);

		ArrayList<PairName> joinFields = ft.getJoinFields();
		if (joinFields != null) {
			for (PairName pn : joinFields) {
				tableJoinFields.addRow(new Object[] { 0, pn.getName1(), pn.getName2() });
			}
		}
	}

	/**
	 * 返回构建好的表
	 */
	public Step getStep() {
		// Always returns a new object. When no join table is chosen, only the empty join table is
		// set, and type and fields keep the `FromTable` defaults.
		FromTable ft = new FromTable();
		String joinTable = (String) cbJoinTable.getSelectedItem();
		ft.setJoinTable(joinTable);
		if (StringUtils.isValidString(joinTable)) {
			// Same coding as `setStep` reads back: 0 is left join, 1 is inner join. Example: with
			// "内连接" selected, `setJoinType(1)` is called.
			int joinType = 0;
			if (rbInner.isSelected())
				joinType = 1;
			ft.setJoinType(joinType);
			ArrayList<PairName> joinFields = new ArrayList<PairName>();
			int c = tableJoinFields.getRowCount();
			// One `PairName` per table row, in display order, so moving a row up or down changes
			// the order of the stored pairs.
			for (int r = 0; r < c; r++) {
				String n1 = (String) tableJoinFields.getValueAt(r,
						COL_SRC_FIELD);
				String n2 = (String) tableJoinFields.getValueAt(r,
						COL_JOIN_FIELD);
				PairName pn = new PairName(n1, n2);
				joinFields.add(pn);
			}
			ft.setJoinFields(joinFields);
		}
		return ft;
	}

	/**
	 * 设置窗口界面
	 * 
	 * @throws Exception
	 */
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
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Shared handler for the row buttons, the join-table combo and Clear; OK and Cancel go to
		// the dialog's own `actionPerformed` instead.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {
					tableJoinFields.addRow();
				} else if (obj == delete) {
					tableJoinFields.deleteSelectedRows();
				} else if (obj == shiftUp) {
					tableJoinFields.shiftUp();
				} else if (obj == shiftDown) {
					tableJoinFields.shiftDown();
				} else if (obj == cbJoinTable) {
					refreshFields();
				} else if (obj == jBClear) {
					// Selecting the blank entry and emptying the rows means a later OK takes the
					// "no join" path without validation.
					cbJoinTable.setSelectedItem("");
					tableJoinFields.removeAllRows();
				}
			}
		};

		jBClear.setText("清除");
		jBClear.addActionListener(al);
		panelCenter.add(labelJoinTable, GM.getGBC(1, 1));
		String[] tables = IdeUtil.listDBTables(db);
		Vector<String> codeData = new Vector<String>();
		// The leading empty string is the "no join" choice that `setStep` falls back to and
		// `jBOK_actionPerformed` skips validation for.
		codeData.add("");
		for (String table : tables) {
			codeData.add(table);
		}
		cbJoinTable.x_setData(codeData, codeData);
		cbJoinTable.addActionListener(al);
		panelCenter.add(cbJoinTable, GM.getGBC(1, 2, true));
		panelCenter.add(labelJoinType, GM.getGBC(1, 3));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(rbLeft, GM.getGBC(1, 1, true));
		tmp.add(rbInner, GM.getGBC(1, 2, true));
		tmp.setBorder(BorderFactory.createEtchedBorder());
		GridBagConstraints gbc = GM.getGBC(1, 4, true);
		panelCenter.add(tmp, gbc);
		ButtonGroup group = new ButtonGroup();
		group.add(rbInner);
		group.add(rbLeft);
		// Left join is the default until `setStep` applies a stored type.
		rbLeft.setSelected(true);

		panelCenter.add(labelJoinFields, GM.getGBC(2, 1));
		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		tmp = new JPanel(new GridBagLayout());
		// An empty label that stretches horizontally pushes the four row buttons to the right
		// edge.
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(new JScrollPane(tableJoinFields), gbc);
		tableJoinFields.setIndexCol(COL_INDEX);
		Vector<String> fieldNames = new Vector<String>();
		String[] fields = IdeUtil.listTableFields(db, srcTable);
		for (String f : fields) {
			fieldNames.add(f);
		}
		// The source-field choices come from `srcTable` and stay fixed; the join-field dropdown is
		// set later by `refreshFields`.
		tableJoinFields.setColumnDropDown(COL_SRC_FIELD, fieldNames, fieldNames);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		panelRight.add(new JLabel());
		panelRight.add(jBClear);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	/**
	 * 点击【确定】按钮事件
	 */
	void jBOK_actionPerformed() {
		String joinTable = (String) cbJoinTable.getSelectedItem();
		// With no join table chosen, OK closes at once with no checks.
		if (StringUtils.isValidString(joinTable)) {
			int rows = tableJoinFields.getRowCount();
			// A join table with no field pairs is rejected with a message and the dialog stays
			// open.
			if (rows == 0) {
				JOptionPane.showMessageDialog(DialogFromJoin.this, mm
						.getMessage("DialogJoin.emptyjoinfields"));
				return;
			}

			String colName = tableJoinFields.getColumnName(COL_SRC_FIELD);
			// Each field column must pass the table's own check; if either check fails, the dialog
			// stays open and `m_option` is left unchanged.
			if (!tableJoinFields.verifyColumnData(COL_SRC_FIELD, colName, true,
					this))
				return;
			colName = tableJoinFields.getColumnName(COL_JOIN_FIELD);
			if (!tableJoinFields.verifyColumnData(COL_JOIN_FIELD, colName, true,
					this))
				return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	/**
	 * 点击【取消】按钮事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * 窗口关闭事件
	 */
	void windowClose() {
		// Unlike OK and Cancel, this leaves `m_option` at `CLOSED_OPTION`, so callers testing for
		// `OK_OPTION` treat closing as not confirmed.
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 点击【确定】或【取消】按钮事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Only `jBOK` and `jBCancel` register this listener, so any source other than OK is
		// handled as Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK)
			jBOK_actionPerformed();
		else
			jBCancel_actionPerformed();
	}
}
