/*
 * A Swing panel that edits an ordered list of sequence types in a three-column table of index,
 * identifier and value-type identifier. Data comes in through setSequenceTypeList, which rebuilds
 * the rows and the value-type drop-down, and goes out through getSequenceTypeList, which builds
 * new SequenceType objects from the rows. Cell edits and row add, remove and move operations call
 * the abstract dataChanged hook. The shared preventChange flag stops the table's setValueAt from
 * calling that hook while the panel writes cells itself.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.SequenceType;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 问句编辑器，序列类型表格控件
 *
 */
public abstract class PanelSequenceType extends JPanel implements IPanelQuery {

	private static final long serialVersionUID = 1L;

	/**
	 * While true, the table's overridden setValueAt stores the value but skips dataChanged.
	 */
	private boolean preventChange = false;
	private MessageManager mm = IdeMessage.get();

	private final int COL_ID = 1;
	private final int COL_VALUE_TYPE_ID = 2;

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_ID = "标识";
	private final String TITLE_VALUE_TYPE_ID = "值类型标识";

	JTableEx tableType = new JTableEx(new String[] { TITLE_INDEX, TITLE_ID, TITLE_VALUE_TYPE_ID }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// When isItemDataChanged returns false, the value is not stored and no notification
			// fires.
			if (!isItemDataChanged(rowIndex, columnIndex, aValue))
				return;
			super.setValueAt(aValue, rowIndex, columnIndex);
			if (PanelSequenceType.this.preventChange)
				return;
			PanelSequenceType.this.dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent evt) {
			// Only the identifier column opens a text dialog on double-click, and dataChanged
			// fires only when the dialog returns true.
			switch (col) {
			case COL_ID:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col)) {
					PanelSequenceType.this.dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * 数据发生了变化
	 */
	public abstract void dataChanged();

	public PanelSequenceType() {
		super(new BorderLayout());
		// init runs with the flag set, so setting up the table cannot call the subclass hook.
		try {
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 设置列表
	 * 
	 * @param list 列表数据
	 */
	public void setSequenceTypeList(List<SequenceType> list, Vector<String> typeIDs) {
		try {
			preventChange = true;

			tableType.acceptText();
			tableType.removeAllRows();
			tableType.clearSelection();
			if (list != null) {
				for (SequenceType tt : list) {
					int r = tableType.addRow();
					// Cells are written through tableType.data rather than the overridden
					// setValueAt, so the change check and the notification are bypassed.
					tableType.data.setValueAt(tt.getId(), r, COL_ID);
					tableType.data.setValueAt(tt.getValueTypeID(), r, COL_VALUE_TYPE_ID);
				}
			}
			if (tableType.getRowCount() > 0)
				tableType.selectRow(0);

			// The drop-down offers GMQuery's value types followed by the caller's typeIDs, which
			// are used as both codes and labels, and typeIDs must not be null because addAll would
			// throw.
			Vector<String> valueTypes = GMQuery.getValueTypes();
			valueTypes.addAll(typeIDs);
			tableType.setColumnDropDown(COL_VALUE_TYPE_ID, valueTypes, valueTypes, true);

		} finally {
			preventChange = false;
		}
	}

	/**
	 * 到列表
	 * 
	 * @return 序列类型列表
	 */
	public List<SequenceType> getSequenceTypeList() {
		tableType.acceptText();
		List<SequenceType> list = new ArrayList<SequenceType>();
		for (int i = 0; i < tableType.getRowCount(); i++) {
			SequenceType tt = new SequenceType();
			Object tmp = tableType.data.getValueAt(i, COL_ID);
			// The identifier passes through GMQuery.trimName, while a null value type stays null
			// and any other value is cast to String.
			tt.setId(GMQuery.trimName(tmp));
			tmp = tableType.data.getValueAt(i, COL_VALUE_TYPE_ID);
			tt.setValueTypeID(tmp == null ? null : (String) tmp);
			list.add(tt);
		}
		return list;
	}

	/**
	 * 新增行
	 */
	@Override
	public boolean addRow() {
		tableType.acceptText();
		try {
			preventChange = true;
			int row = tableType.addRow();
			// New rows default to the value type "字符串".
			tableType.data.setValueAt("字符串", row, COL_VALUE_TYPE_ID);
			GMQuery.scrollTableRowToVisible(tableType, row);
		} finally {
			preventChange = false;
		}
		// The hook is called after the flag is cleared, once per added row.
		dataChanged();
		return true;
	}

	/**
	 * 删除行
	 */
	@Override
	public boolean removeRow() {
		// With no selected row, this returns true without showing the confirmation.
		if (tableType.getSelectedRow() < 0)
			return true;
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除序列类型吗？",
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
				null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		preventChange = true;
		boolean removed = tableType.deleteSelectedRows();
		preventChange = false;
		if (removed) {
			if (tableType.getRowCount() == 0)
				tableType.clearSelection();
			dataChanged();
		}
		return removed;
	}

	@Override
	public boolean rowUp() {
		if (tableType.getSelectedRow() < 0)
			return true;
		try {
			preventChange = true;
			// A returned index above -1 counts as a successful move, and only then is dataChanged
			// called.
			int index = tableType.shiftRowUp(-1);
			boolean isUp = index > -1;
			if (isUp)
				dataChanged();
			return isUp;
		} finally {
			preventChange = false;
		}
	}

	@Override
	public boolean rowDown() {
		if (tableType.getSelectedRow() < 0)
			return true;
		try {
			preventChange = true;
			int index = tableType.shiftRowDown(-1);
			boolean isDown = index > -1;
			if (isDown)
				dataChanged();
			return isDown;
		} finally {
			preventChange = false;
		}
	}

	/**
	 * 验证是否有效
	 */
	@Override
	public boolean isValidData() {
		// Only the identifier column is verified; a non-null message is shown and fails
		// validation.
		String message = tableType.getVerifyColumnMessage(COL_ID, TITLE_ID, true);
		if (message != null) {
			tableType.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * The label is placed above the scrolling table, whose constraints span five grid columns, and
	 * GMQuery.initTable runs after the table is added.
	 */
	private void init() {
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(new JLabel("序列类型"), GMQuery.getGBC(1, 1, true));
		GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelCenter.add(new JScrollPane(tableType), gbc);
		add(panelCenter, BorderLayout.CENTER);
		GMQuery.initTable(tableType);
	}

}
