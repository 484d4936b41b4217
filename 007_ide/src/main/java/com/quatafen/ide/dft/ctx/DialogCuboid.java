/*
 * A modal dialog that collects a name, a list of grouping fields and a list of aggregate
 * expressions over the fields of an Attach, then builds a Cuboid and runs its generated expression
 * in the given Context. The constructor calls init to lay out the components, then rqInit to fill
 * them from the Attach, then resetLangText to apply localized text. Pressing execute validates the
 * input, asks for confirmation, runs the expression through IdeUtil.calculate and disposes the
 * dialog. The caller reads getOption afterwards to learn how the dialog closed.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

public class DialogCuboid extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	/**
	 * Stays CLOSED_OPTION when the title-bar close is used, because windowClose leaves it alone;
	 * Close sets CANCEL_OPTION and a successful execute sets OK_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	// tab1
	JButton add, delete, shiftUp, shiftDown;
	/**
	 * COL_INDEX is the index column of both tables, while the data sits in column 1: COL_FIELD in
	 * tableKeys and COL_EXP in tableExps.
	 */
	static int COL_INDEX = 0, COL_FIELD = 1;
	JTableEx tableKeys = new JTableEx(mm.getMessage("DialogCuboid.keys"));
	JScrollPane spTableKeys = new JScrollPane(tableKeys);

	// tab2
	JButton addExp, deleteExp, shiftUpExp, shiftDownExp;
	static int COL_EXP = 1;
	JTableEx tableExps = new JTableEx(mm.getMessage("DialogCuboid.exps"));
	JScrollPane spTableExps = new JScrollPane(tableExps);
	JLabel labelAggr = new JLabel("函数");
	JComboBox<String> cbAggr = new JComboBox<String>();
	JLabel labelN = new JLabel("取值个数");
	/**
	 * Defaults to 5 within 1 to 10000000; rqInit enables it only while "top" is chosen in cbAggr.
	 */
	JSpinner spinnerN = new JSpinner(new SpinnerNumberModel(5, 1, 10000000, 1));
	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();

	JTabbedPane tabPane = new JTabbedPane();

	transient Context context;
	transient Attach attach;
	transient String fileName;
	transient String filePath;

	public DialogCuboid(Context ctx, Attach attach, String filePath) {
		super(GV.appFrame, "预汇总", true);
		try {
			this.context = ctx;
			this.attach = attach;
			this.filePath = filePath;
			// fileName is the source file's name up to its first dot, e.g. "orders.btx" gives
			// "orders"; any exception during construction is shown through GM.showException rather
			// than thrown to the caller.
			String tmp = new File(filePath).getName();
			int d = tmp.indexOf('.');
			fileName = tmp.substring(0, d);
			init();
			rqInit();
			// Must run after init, because setTitleAt(0) and setTitleAt(1) need both tabs to exist
			// already.
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this,jBExecute, jBClose);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * Reads tfName on every call, so the path follows the current name; e.g. filePath
	 * "/d/orders.btx" with name "cuboid1" gives "/d/orders_cuboid1.cub" in the same directory.
	 */
	public String fullName() {
		String p = new File(filePath).getParent();
		return new File(p, fileName + "_" + tfName.getText() + ".cub")
				.getAbsolutePath();
	}

	/**
	 * Keys and exps are set only when their table has rows, and they keep row order, so shiftUp
	 * and shiftDown change the generated order; on an exception it shows it and returns null.
	 */
	public Cuboid getCuboid() {
		try {
			Cuboid cuboid = new Cuboid();
			String name = tfName.getText();
			cuboid.setName(name);
			int rows = tableKeys.getRowCount();
			if (rows > 0) {
				ArrayList<String> keys = new ArrayList<String>();
				for (int r = 0; r < rows; r++) {
					String key = (String) tableKeys.getValueAt(r, COL_FIELD);
					keys.add(key);
				}
				cuboid.setKeys(keys);
			}
			rows = tableExps.getRowCount();
			if (rows > 0) {
				ArrayList<String> exps = new ArrayList<String>();
				for (int r = 0; r < rows; r++) {
					String exp = (String) tableExps.getValueAt(r, COL_EXP);
					exps.add(exp);
				}
				cuboid.setExps(exps);
			}
			return cuboid;
		} catch (Exception x) {
			GM.showException(x);
		}
		return null;
	}

	private void resetLangText() {
		jBExecute.setText(mm.getMessage("button.execute"));
		jBClose.setText(mm.getMessage("button.close"));
		labelName.setText(mm.getMessage("label.name"));
		labelList.setText(mm.getMessage("label.list"));
		labelAggr.setText(mm.getMessage("label.aggr"));
		labelN.setText(mm.getMessage("label.topn"));
		tabPane.setTitleAt(0, mm.getMessage("DialogCuboid.tableKeys"));
		tabPane.setTitleAt(1, mm.getMessage("DialogCuboid.tableExps"));
		this.setTitle(mm.getMessage("DialogCuboid.title"));
	}

	// startUI...
	private void init() throws Exception {
		// Both buttons send their events to this dialog's actionPerformed, which tells them apart
		// by source.
		getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBExecute.setDefaultCapable(true);
		jBExecute.setMnemonic('E');
		jBExecute.addActionListener(this);
		jBClose.setMnemonic('C');
		jBClose.setDefaultCapable(false);
		this.jBClose.addActionListener(this);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		// One listener serves all eight row buttons and routes each by identity to its own table;
		// the keys tab and the expressions tab need separate button instances because one
		// component cannot sit in two panels.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {
					tableKeys.addRow();
				} else if (obj == delete) {
					tableKeys.deleteSelectedRows();
				} else if (obj == shiftUp) {
					tableKeys.shiftUp();
				} else if (obj == shiftDown) {
					tableKeys.shiftDown();
				} else if (obj == addExp) {
					tableExps.addRow();
				} else if (obj == deleteExp) {
					tableExps.deleteSelectedRows();
				} else if (obj == shiftUpExp) {
					tableExps.shiftUp();
				} else if (obj == shiftDownExp) {
					tableExps.shiftDown();
				}
			}
		};

		String msg;
		msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		addExp = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		deleteExp = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		shiftUpExp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);
		shiftDownExp = IdeUtil.createButton("Down", msg, al);

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		// tab1...
		JPanel tmp, panelKeys = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		panelKeys.add(tmp, GM.getGBC(1, 1, true));
		panelKeys.add(spTableKeys, GM.getGBC(2, 1, true, true));
		tabPane.addTab("分组字段", panelKeys);

		// tab2...
		JPanel panelExps = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(addExp, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(deleteExp, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUpExp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDownExp, GM.getGBC(1, 5, false, false, 3, 3));
		panelExps.add(tmp, GM.getGBC(1, 1, true));
		tmp = new JPanel(new GridBagLayout());
		tmp.add(labelAggr, GM.getGBC(1, 1));
		tmp.add(cbAggr, GM.getGBC(1, 2, true));
		tmp.add(labelN, GM.getGBC(2, 1));
		tmp.add(spinnerN, GM.getGBC(2, 2, true));
		panelExps.add(tmp, GM.getGBC(1, 2, true));
		gbc = GM.getGBC(2, 1, true, true);
		panelExps.add(spTableExps, gbc);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(labelList, GM.getGBC(1, 1, true));
		tmp.add(new JScrollPane(fieldList), GM.getGBC(2, 1, true, true));
		panelExps.add(tmp, GM.getGBC(2, 2, true, true));
		tabPane.addTab("聚合表达式", panelExps);

		// The tab pane spans both columns of the row below the name label and text field.
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(tabPane, gbc);

		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	private void rqInit() throws Exception {
		// Each key cell gets a drop-down of the Attach's field names, with the same vector used
		// for codes and display; fieldList shows the same names sorted, for building expressions.
		tableKeys.setIndexCol(COL_INDEX);
		ArrayList<String> fieldNames = attach.fieldNames();
		Vector<String> codeItems = new Vector<String>();
		codeItems.addAll(fieldNames);
		tableKeys.setColumnDropDown(COL_FIELD, codeItems, codeItems);

		tableExps.setIndexCol(COL_INDEX);
		fieldList.x_setData(fieldNames, fieldNames);
		fieldList.x_sort(true, true);
		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Single clicks are ignored, so selecting a field alone does not write an
				// expression.
				if (e.getClickCount() != 2) {
					return;
				}
				Object val = fieldList.getSelectedValue();
				if (val == null) {
					return;
				}
				String fieldName = val.toString();
				addTextToExp(fieldName);
			}
		});
		cbAggr.setEditable(false);
		cbAggr.addItem("sum");
		cbAggr.addItem("count");
		cbAggr.addItem("max");
		cbAggr.addItem("min");
		cbAggr.addItem("avg");
		cbAggr.addItem("top");
		cbAggr.setSelectedIndex(0);
		spinnerN.setEnabled(false);
		// Keeps spinnerN in step with the chosen function, because only "top" puts a count into
		// the expression.
		cbAggr.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String aggr = (String) cbAggr.getSelectedItem();
				boolean b = aggr.equals("top");
				spinnerN.setEnabled(b);
			}
		});

		// Proposes a default name derived from "cuboid" and the names listCuboidNames already
		// reports.
		ArrayList<String> names = attach.listCuboidNames();
		String newName = StringUtils.getNewName("cuboid", names);
		tfName.setText(newName);
	}

	/**
	 * Commits any pending cell edit first, then replaces the selected row's expression, or fills a
	 * new row when none is selected; e.g. "sum" with field "amount" gives "sum( amount )", and
	 * "top" with spinner 5 gives "top( 5;amount )". Invalid text only moves focus to the table.
	 */
	void addTextToExp(String text) {
		if (!StringUtils.isValidString(text)) {
			tableExps.requestFocus();
			return;
		}
		tableExps.acceptText();
		int selectRow = tableExps.getSelectedRow();
		if (selectRow < 0) {
			selectRow = tableExps.addRow();
		}
		String aggr = (String) cbAggr.getSelectedItem();
		StringBuffer sb = new StringBuffer();
		sb.append(aggr + "( ");
		if (aggr.equals("top")) {
			sb.append(spinnerN.getValue());
			sb.append(";");
		}
		sb.append(text + " )");
		tableExps.setValueAt(sb.toString(), selectRow, COL_EXP);
	}

	/**
	 * Rejects an empty name or one already in listCuboidNames, showing a message; a null list
	 * counts as no existing names, so the name passes.
	 */
	boolean checkDupName(String name) {
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.emptyname"));
			return false;
		}
		ArrayList<String> existNames = attach.listCuboidNames();
		if (existNames == null) {
			return true;
		}
		if (existNames.contains(name)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("dialogtxtconfig.dupname"));
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order: name, non-empty keys, key cells, non-empty expressions, expression
	 * cells; each failure switches to the tab that holds the problem so the user sees it.
	 */
	void jBExecute_actionPerformed() {
		if (!checkDupName(tfName.getText()))
			return;

		if (tableKeys.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogCuboid.emptyKeys"));
			tabPane.setSelectedIndex(0);
			return;
		}
		if (!tableKeys.checkColumnData(COL_FIELD, mm.getMessage("DialogCuboid.tableKeys"))) {
			tabPane.setSelectedIndex(0);
			return;
		}
		if (tableExps.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogCuboid.emptyExps"));
			tabPane.setSelectedIndex(1);
			return;
		}
		if (!tableExps.checkColumnData(COL_EXP, mm.getMessage("DialogCuboid.tableExps"))) {
			tabPane.setSelectedIndex(1);
			return;
		}
		// Nothing is computed unless the user answers yes; no leaves the dialog open with its
		// input.
		int o = JOptionPane.showConfirmDialog(GV.appFrame, mm.getMessage("DialogCuboid.execute"),
				mm.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
		if (o != JOptionPane.YES_OPTION) {
			return;
		}

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Cuboid cuboid = getCuboid();
		// The cuboid's expression, given the output path from fullName, is prefixed with the
		// Attach name and a dot, so it is evaluated against that Attach within the context.
		String exp = attach.getName() + "." + cuboid.getSPLExp(fullName());
		try {
			IdeUtil.calculate(context, exp);
		} catch (Exception x) {
			GM.showException(x);
			return;
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		m_option = JOptionPane.OK_OPTION;
		setCursor(Cursor.getDefaultCursor());
		// fullName is read again here, after the calculation, and still uses the name that passed
		// validation, since the text field cannot change while this method runs.
		IdeUtil.showFinishDialog(fullName());
		this.dispose();
	}

	void jBClose_actionPerformed() {
		// Saves the window size before disposing, as windowClose does, but also records
		// CANCEL_OPTION.
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	/**
	 * Unlike jBClose_actionPerformed, leaves m_option as it was, so a title-bar close reports
	 * CLOSED_OPTION.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Only jBExecute and jBClose register this listener, so any source other than jBExecute is
		// handled as close.
		JButton btn = (JButton) e.getSource();
		if (btn == this.jBExecute)
			jBExecute_actionPerformed();
		else
			jBClose_actionPerformed();
	}
}
