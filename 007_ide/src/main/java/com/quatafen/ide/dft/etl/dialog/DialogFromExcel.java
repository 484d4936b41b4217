/*
 * Modal Swing dialog that edits a step reading data from an Excel sheet. setStep fills the file
 * name, the sheet list and a table of column rows with select and key flags; getStep builds a new
 * step from the current file, sheet and checked rows. One action listener routes every button and
 * combo event, and changing the sheet rebuilds the table from that sheet's column names. The
 * index-key checkbox is enabled only while exactly one row is marked key, and its count button
 * follows the checkbox.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.etl.meta.DataField;
import com.quatafen.ide.dft.etl.meta.FromExcel;
import com.quatafen.ide.dft.etl.resources.EtlMessage;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Step-FromExcel表弹出选项界面
 * 
 */
public class DialogFromExcel extends JDialog implements IStepEditor {

	private static final long serialVersionUID = 1L;

	static MessageManager em = EtlMessage.get();
	static MessageManager mm = DftMessage.get();
	/**
	 * Column positions in dataFields, matching the header string order: index, name, select, key.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	static int COL_SELECT = 2;
	static int COL_KEY = 3;

	@Override
	public int getOption() {
		return m_option;
	}

	/**
	 * Closing from the title bar goes through windowClose, which leaves this at CLOSED_OPTION; ok
	 * sets YES_OPTION and cancel sets CANCEL_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	boolean isDefaultName = false;
	JLabel labelFileName = new JLabel("文件名");
	JTextField tfFileName = new JTextField();
	JLabel labelSheet = new JLabel("页面");
	JComboBox<String> cbSheet = new JComboBox<String>();
	JPanel panelRight = new JPanel();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JCheckBox cbIsIndexKey = new JCheckBox("序号主键");
	JButton btCheckIndexKey = new JButton("统计");

	/**
	 * Any click in the table recounts the key column, so the index-key checkbox follows the
	 * current key marks.
	 */
	JTableEx dataFields = new JTableEx("序号,字段,选出,主键") {
		private static final long serialVersionUID = 1L;

		public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			resetCBIndexKeyState();
		}
	};

	JButton selectAll, selectNone;
	JButton shiftUp, shiftDown;
	EtlSteps es;
	String stepName;

	public DialogFromExcel() {
		super(GV.appFrame, "Excel表", true);
		try {
			rqInit();
			resetLangText();
			this.setSize(800, 640);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Sets the select flag of every row to the given value; key marks are left as they are.
	 */
	private void selectAll(boolean select) {
		int size = dataFields.getRowCount();
		for (int r = 0; r < size; r++) {
			dataFields.setValueAt(select, r, COL_SELECT);
		}
	}

	void shiftUp() {
		dataFields.shiftUp();
	}

	void shiftDown() {
		dataFields.shiftDown();
	}

	/**
	 * Counts rows whose key cell is true and stops at the second, since only "exactly one"
	 * matters. With one key the checkbox is enabled; with none, or with rows 1 and 3 both keyed,
	 * it is disabled and unchecked, and indexKeyChanged then disables the count button. The cast
	 * expects every key cell to hold a Boolean.
	 */
	private void resetCBIndexKeyState() {
		int rows = dataFields.getRowCount();
		int keys = 0;
		for (int r = 0; r < rows; r++) {
			boolean isKey = (Boolean) dataFields.getValueAt(r, COL_KEY);
			if (isKey) {
				keys++;
			}
			if (keys > 1) {
				break;
			}
		}
		cbIsIndexKey.setEnabled(keys == 1);
		if (keys != 1) {
			cbIsIndexKey.setSelected(false);
			indexKeyChanged();
		}
	}

	/**
	 * The count button is usable only while the index-key checkbox is checked.
	 */
	private void indexKeyChanged() {
		btCheckIndexKey.setEnabled(cbIsIndexKey.isSelected());
	}

	private void checkIndexKey() {
	}

	void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		// Shared listener that dispatches on the event source. Any exception from a handler is
		// shown in a dialog instead of escaping the event thread.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object b = e.getSource();

					if (b == jBOK) {
						ok();
					} else if (b == jBCancel) {
						cancel();
					} else if (b == selectAll) {
						selectAll(true);
					} else if (b == selectNone) {
						selectAll(false);
					} else if (b == cbIsIndexKey) {
						indexKeyChanged();
					} else if (b == btCheckIndexKey) {
						checkIndexKey();
					} else if (b == shiftUp) {
						shiftUp();
					} else if (b == shiftDown) {
						shiftDown();
					} else if (b == cbSheet) {
						refreshFields();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);

		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);

		btCheckIndexKey.addActionListener(al);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Also fires when code selects a sheet, such as in setStep, so every sheet change rebuilds
		// the table.
		cbSheet.addActionListener(al);
		cbIsIndexKey.addActionListener(al);

		panelCenter.add(labelFileName, GM.getGBC(1, 1));
		panelCenter.add(tfFileName, GM.getGBC(1, 2, true));

		panelCenter.add(labelSheet, GM.getGBC(1, 3));
		panelCenter.add(cbSheet, GM.getGBC(1, 4, true));

		String msg = mm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		JPanel panelFields = new JPanel(new BorderLayout());

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(cbIsIndexKey, GM.getGBC(1, 1, false, false));
		tmp.add(btCheckIndexKey, GM.getGBC(1, 2, false, false));
		tmp.add(new JLabel(), GM.getGBC(1, 3, true, false));

		tmp.add(selectAll, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 5, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 6, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 7, false, false, 3, 3));

		panelFields.add(tmp, BorderLayout.NORTH);
		panelFields.add(new JScrollPane(dataFields), BorderLayout.CENTER);

		// The field panel sits below the file and sheet row, spans their four grid columns and
		// takes the extra space.
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(panelFields, gbc);

		dataFields.setIndexCol(COL_INDEX);
		dataFields.setColumnCheckBox(COL_SELECT);
		dataFields.setColumnCheckBox(COL_KEY);
		// Field names are read-only; only the select and key check boxes are edited in place.
		dataFields.setColumnEditable(COL_NAME, false);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		// Display only; the file name comes from the step in setStep.
		tfFileName.setEditable(false);

		setResizable(true);
	}

	void ok() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.YES_OPTION;
		dispose();
	}

	void cancel() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Exact, case-sensitive name match; a null list counts as nothing selected.
	 */
	private boolean isColSelected(ArrayList<DataField> selects, String field) {
		if (selects == null) {
			return false;
		}
		for (DataField tf : selects) {
			if (tf.getName().equals(field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This clears the sheet list first, so a failed read leaves it empty. Errors are shown, and
	 * the dialog stays open.
	 */
	private void loadSheets() {
		cbSheet.removeAllItems();
		try {
			List<String> sheets = DataExcel.listSheetNames(tfFileName.getText(),"");
			// A null result leaves the combo empty without any message.
			if (sheets == null)
				return;

			for (String sheetName : sheets) {
				cbSheet.addItem(sheetName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GM.showException(e);
		}
	}

	/**
	 * Reads the column names of the selected sheet. On failure the trace is printed and null is
	 * returned, so callers end with an empty table and no message.
	 */
	private List<String> listFields() {
		String sheet = (String) cbSheet.getSelectedItem();
		String fileName = tfFileName.getText();
		List<String> fields = null;
		try {
			fields = DataExcel.listColNames(fileName, sheet,"");
		} catch (Exception x) {
			x.printStackTrace();
		}
		return fields;
	}

	private void refreshFields() {
		dataFields.removeAllRows();
		List<String> fields = listFields();
		if (fields == null)
			return;
		for (String field : fields) {
			// Columns of a newly chosen sheet all start selected and not key.
			dataFields.addRow(new Object[] { 0, field, true, false, false });
		}
	}

	/**
	 * Order matters: the file name must be set before loadSheets reads it, and the sheet list must
	 * be filled before the saved sheet is selected. If no sheet could be read, the saved sheet
	 * name is added alone so it stays selected and getStep writes it back.
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		this.stepName = step.getName();
		FromExcel fe = (FromExcel) step;
		tfFileName.setText(fe.getFileName());
		loadSheets();
		String sheet = fe.getSheet();
		if (cbSheet.getItemCount() == 0 && sheet != null) {
			cbSheet.addItem(sheet);
		}
		// Selecting the saved sheet fires the combo's action listener, which already fills the
		// table through refreshFields. Those rows are cleared before the rows below are added.
		cbSheet.setSelectedItem(sheet);
		dataFields.removeAllRows();

		// Saved fields come first, in saved order, selected and with their key flags, and the
		// sheet's other columns follow. Example: saved fields B and A with sheet columns A, B, C
		// give rows B, A, C, where C is unselected.
		ArrayList<DataField> selects = fe.getDataFields();
		if (selects != null) {
			for (DataField tf : selects) {
				dataFields.addRow(new Object[] { 0, tf.getName(), true, tf.isKey() });
			}
		}

		List<String> fields = listFields();
		if (fields != null) {
			for (String field : fields) {
				if (isColSelected(selects, field)) {
					continue;
				}
				// A null saved list means every column was selected, so each column is checked;
				// otherwise unsaved columns start unchecked.
				dataFields.addRow(new Object[] { 0, field, selects == null, false, false });
			}
		}

		// First syncs the count button with the checkbox, then the key count may disable and
		// uncheck the checkbox.
		indexKeyChanged();
		resetCBIndexKeyState();
	}

	/**
	 * Builds a new step rather than changing the one given to setStep; only the name, file, sheet
	 * and selected fields carry over.
	 */
	public Step getStep() {
		FromExcel fe = new FromExcel();
		fe.setName(stepName);
		fe.setFileName(tfFileName.getText());
		String sheet = (String) cbSheet.getSelectedItem();
		fe.setSheet(sheet);

		ArrayList<DataField> selects = new ArrayList<DataField>();
		int c = dataFields.getRowCount();
		// Only checked rows are kept, in table order, so shiftUp and shiftDown decide the saved
		// field order.
		for (int r = 0; r < c; r++) {
			boolean isSelect = ((Boolean) dataFields.getValueAt(r,
					COL_SELECT)).booleanValue();
			if (isSelect) {
				String name = (String) dataFields.getValueAt(r, COL_NAME);
				boolean isKey = ((Boolean) dataFields.getValueAt(r, COL_KEY))
						.booleanValue();
				DataField tf = new DataField(name, isKey);
				selects.add(tf);
			}
		}
		// An empty selection is stored as null, which setStep reads back as every column selected.
		if (selects.isEmpty()) {
			selects = null;
		}
		fe.setDataFields(selects);
		return fe;
	}

	void resetLangText() {
	}

	public void setDefaultName() {
	}

	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	public void disableName() {
	}
}
