/*
 * A modal dialog edits a pivot step, which turns rows into columns or back. setStep loads an
 * existing Pivot into the form. It fills the field-column and data-column combo boxes and the
 * source field list from the fields of the step named as its source. Group fields move from that
 * list into a table, whose name column offers the same fields as a drop-down. OK closes the dialog
 * only when both combo boxes hold a value, and getStep then builds a fresh Pivot from the form;
 * setStep must come first, because getStep looks the source step up in the collection it stored.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Pivot;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dialog.DialogTextEditor;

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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 行列转置步骤的编辑界面
 *
 */
public class DialogPivot extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	/**
	 * Only the OK and cancel handlers change this; closing the window from its title bar leaves it
	 * at CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	/**
	 * 右侧按钮区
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
	 * 中间编辑区
	 */
	JPanel panelCenter = new JPanel(new GridBagLayout());
	/**
	 * 步骤名称
	 */
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	/**
	 * 源表名称
	 */
	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField();
	
	/**
	 * 字段列名称
	 */
	JLabel labelFieldColumn = new JLabel("字段列名");
	JComboBox<String> cbFieldColumn = new JComboBox<String>();
	
	/**
	 * 数据列名称
	 */
	JLabel labelDataColumn = new JLabel("数据列名");
	JComboBox<String> cbDataColumn = new JComboBox<String>();
	
	/**
	 * 左侧源字段区
	 */
	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();
	
	/**
	 * 选项
	 */
	JLabel labelOption = new JLabel("选项");
	JTextField tfOption = new JTextField("");
	/**
	 * Ticking this rewrites the read-only option text through displayOption, so it is the only way
	 * to change the option from the form.
	 */
	JCheckBox cbR = new JCheckBox("列转行");
	
	/**
	 * 中间分组区
	 */
	JLabel labelGroup = new JLabel("分组字段");
	JButton add, delete,shiftUp,shiftDown;
	/**
	 * Column positions in tableGroups; rqInit marks column COL_INDEX as the row index column.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	JTableEx tableGroups = new JTableEx(mm
			.getMessage("DialogGroup.tableGroups")) {
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Double-click edits a name cell in a text editor dialog; index cells and cells
			// holding a non-String value are skipped.
			if (col == COL_INDEX) {
				return;
			}
			Object val = data.getValueAt(row, col);
			if (val != null && !(val instanceof String)) {
				return;
			}
			DialogTextEditor dte = new DialogTextEditor();
			String exp = (String) val;
			dte.setText(exp);
			dte.setVisible(true);
			if (dte.getOption() == JOptionPane.OK_OPTION) {
				String txt = dte.getText();
				Object src = e.getSource();
				// When the click came from the cell's editing text field, that field is updated
				// too, so the old text is not written back when the edit ends.
				if (src instanceof JTextField) {
					JTextField tf = (JTextField) src;
					tf.setText(txt);
				}
				setValueAt(txt, row, col);
				acceptText();
			}
		}
	};
	JScrollPane spGroups = new JScrollPane(tableGroups);

	/** {@link EtlSteps}，步骤集合 */
	EtlSteps es;
	/** 步骤名 */
	String stepName;

	/**
	 * 创建对话框
	 */
	public DialogPivot() {
		super(GV.appFrame, "行列转换", true);
		try {
			// rqInit runs before resetLangText, so the localized messages replace the default
			// texts that rqInit set; any failure is shown to the user rather than thrown.
			rqInit();
			resetLangText();
			setSize(680, 420);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	@Override
	public void setDefaultColumn(String colName,HashMap<String, List<Object>> dataMap,ParamList params) {
		// The column name becomes one group row with index 0; dataMap and params are not used, and
		// a blank name adds nothing.
		if(!StringUtils.isValidString(colName)){
			return;
		}
		tableGroups.addRow(new Object[]{0,colName});
	}
	
	/**
	 * 刷新下拉列表和分组表格中的下拉列表
	 */
	void refreshFields() {
		Vector<String> codeItems = new Vector<String>();
		Step lastStep = es.get(tfLast.getText());
		// Both combo boxes are cleared first; if no step matches the name in tfLast they stay
		// empty, and the table drop-down keeps its earlier items.
		cbFieldColumn.removeAllItems();
		cbDataColumn.removeAllItems();
		if (lastStep != null) {
			String[] fields = lastStep.getFields();
			for (String field : fields) {
				codeItems.add(field);
				cbFieldColumn.addItem(field);
				cbDataColumn.addItem(field);
			}
			tableGroups.setColumnDropDown(COL_NAME, codeItems, codeItems);
			tableGroups.setColumnEditable(COL_NAME, true);
		}
	}

	/**
	 * 返回执行结果
	 */
	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
	}

	/**
	 * 设置步骤，显示到界面上
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();

		// tfLast must be set before refreshFields, which reads the source step name from it.
		tfLast.setText(step.getLastName());
		DialogCompute.refreshFields(es, step.getLastName(), fieldList);
		refreshFields();

		// The cast assumes the step is a Pivot; group rows are appended to whatever rows the table
		// already holds.
		Pivot p = (Pivot) step;
		tfName.setText(p.getName());
		ArrayList<String> fields = p.getGroupFields();
		if (fields != null) {
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				String field = fields.get(i);
				tableGroups.addRow(new Object[] { 0, field });
			}
		}
		String fieldC = p.getFieldColumn();
		cbFieldColumn.setSelectedItem(fieldC);
		String dataC = p.getDataColumn();
		cbDataColumn.setSelectedItem(dataC);
		String opt = p.getOption();
		tfOption.setText(opt);
		// The check box follows the letter 'r' in the option: "r" ticks it, while a null or empty
		// option leaves it unchanged.
		if (StringUtils.isValidString(opt)) {
			cbR.setSelected(opt.indexOf('r') > -1);
		}
	}

	/**
	 * 返回当前编辑的步骤
	 */
	public Step getStep() {
		// acceptText commits a cell still being edited, so its value is included.
		tableGroups.acceptText();
		Pivot p = new Pivot();
		p.setLastName(tfLast.getText());
		p.setName(tfName.getText());
		int rows = tableGroups.getRowCount();
		// Group fields are only set when rows exist, and blank names are dropped: rows "a", "",
		// "b" give [a, b].
		if (rows>0) {
			ArrayList<String> fields = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String field = (String) tableGroups.data.getValueAt(r, COL_NAME);
				if (StringUtils.isValidString(field)) {
					fields.add(field);
				}
			}
			p.setGroupFields(fields);
		}
		String fieldC = (String) cbFieldColumn.getSelectedItem();
		p.setFieldColumn(fieldC);

		String dataC = (String) cbDataColumn.getSelectedItem();
		p.setDataColumn(dataC);

		p.setOption(tfOption.getText());

		// The result type comes from the source step, looked up by name in the collection stored
		// by setStep.
		Step last = es.get(p.getLastName());

		p.setResultType(last);
		return p;
	}

	/*----------------private----------------*/

	private void resetLangText() {
		setTitle(mm.getMessage("dstype.txt"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelList.setText(mm.getMessage("label.list"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelOption.setText(mm.getMessage("label.option"));
		labelGroup.setText(mm.getMessage("label.groups"));
		labelFieldColumn.setText(mm.getMessage("DialogPivot.fieldColumn"));
		labelDataColumn.setText(mm.getMessage("DialogPivot.dataColumn"));
		cbR.setText(mm.getMessage("DialogPivot.optionR"));
	}

	private void displayOption() {
		// The option is rebuilt from scratch, "r" when ticked and "" otherwise, so any other
		// letters loaded by setStep are replaced.
		StringBuffer sb = new StringBuffer();
		if (cbR.isSelected()) {
			sb.append("r");
		}
		tfOption.setText(sb.toString());
	}

	/**
	 * 界面初始化
	 * 
	 * @throws Exception
	 */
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

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				JTableEx table = tableGroups;
				// Every button computes this text, although only add uses it; with nothing
				// selected in a non-empty list, the first field is taken.
				String text = fieldList.getSelectedItems();
				if (!StringUtils.isValidString(text) && fieldList.data.getSize() > 0) {
					// 如果字段列表什么都没选，取第一个
					text = (String) fieldList.data.getElementAt(0);
				}

				if (obj == add) {
					addTextToGroup(text);
				} else if (obj == delete) {
					table.deleteSelectedRows();
				} else if (obj==shiftUp) {
					table.shiftUp();
				} else if (obj==shiftDown) {
					table.shiftDown();
				} else if (obj == cbR) {
					displayOption();
				}
			}
		};
		
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// The source step is fixed by setStep and cannot be typed over.
		tfLast.setEditable(false);
		
		panelCenter.add(labelFieldColumn, GM.getGBC(2, 1));
		panelCenter.add(cbFieldColumn, GM.getGBC(2, 2, true));
		
		panelCenter.add(labelDataColumn, GM.getGBC(2, 3));
		panelCenter.add(cbDataColumn, GM.getGBC(2, 4, true));
		// Editable combo boxes let a name be typed that is not among the source fields.
		cbFieldColumn.setEditable(true);
		cbDataColumn.setEditable(true);
		
		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbR, gbc);
		panelCenter.add(labelOption, GM.getGBC(3, 3));
		panelCenter.add(tfOption, GM.getGBC(3, 4, true));
		tfOption.setEditable(false);
		
		panelCenter.add(labelGroup, GM.getGBC(4, 1));
		
		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		// This empty label takes the spare width, which pushes the four buttons to the right.
		tmp.add(new JLabel(""), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		panelCenter.add(tmp, GM.getGBC(4, 2, true));

		gbc = GM.getGBC(4, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelList, gbc);

		gbc = GM.getGBC(5, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spGroups, gbc);

		gbc = GM.getGBC(5, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(fieldList), gbc);

		// Double-clicking a source field adds it to the group table, like the add button.
		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null) {
						return;
					}
					String fieldName = val.toString();
					addTextToGroup(fieldName);
				}
			}
		});
		cbR.addActionListener(al);

		tableGroups.setIndexCol(COL_INDEX);
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	void addTextToGroup(String text) {
		JTableEx table = tableGroups;
		// acceptText commits any edit in progress before the selected row is read.
		table.acceptText();
		int selectRow = table.getSelectedRow();
		String tmp = null;
		// A selected row with a blank name is reused; otherwise a new row is appended. With row
		// "a" selected and text "b", a row is appended and filled with "b".
		if (selectRow>=0) {
			tmp = (String) table.getValueAt(selectRow, COL_NAME);
			if(StringUtils.isValidString(tmp)){
				selectRow = table.addRow();
			}
		} else {
			selectRow = table.addRow();
		}
		// Duplicates are not written: if "a" is already in the name column, the newly appended row
		// stays blank.
		if(!IdeUtil.isExist(text, table, COL_NAME)){
			tableGroups.setValueAt(text, selectRow, COL_NAME);
		}
	}

	void jBOK_actionPerformed() {
		// Both columns are required; a missing one shows a message and leaves the dialog open with
		// m_option unchanged.
		String field = (String) cbFieldColumn.getSelectedItem();
		if (!StringUtils.isValidString(field)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogPivot.emptyField"));
			return;
		}
		String data = (String) cbDataColumn.getSelectedItem();
		if (!StringUtils.isValidString(data)) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogPivot.emptyData"));
			return;
		}
		// The window size is saved before disposing on every close path.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Any source other than jBOK counts as cancel; only the OK and cancel buttons register
		// this listener, which makes the JButton cast hold.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	public void disableName() {
		// Makes the step name read-only, while the rest of the form stays editable.
		tfName.setEditable(false);
	}

}
