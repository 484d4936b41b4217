/*
 * Lets the user edit and browse a sequence table shown inside a PanelSequence, passing each table
 * event on to that panel. Cell edits that start with "==" or "=" become column or row expressions
 * sent to mainParamsChanged. Any other edit is parsed, stored, and followed by a column-name
 * refresh. Double-clicking the header sorts the table, while double-clicking a detail column opens
 * the cell's content.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.common.Area;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.control.SequenceControl;
import com.quatafen.util.Variant;

import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * “数据”一览增加对双击操作处理
 *
 */
class PanelSequenceControl extends SequenceControl {

	private static final long serialVersionUID = 1L;
	final PanelSequence panel;

	PanelSequenceControl(PanelSequence sequence) {
		this.panel = sequence;
	}

	/**
	 * 是否值发生变化
	 */
	protected boolean evItemDataChanged(int row, int col, Object newValue) {
		Object oldValue = getValueAt(row, col);
		// Two strings are compared as text. When the old string is not valid, the edit counts as a
		// change only if the new one is valid.
		if (oldValue instanceof String && newValue instanceof String) {
			if (StringUtils.isValidString(oldValue)) {
				return !oldValue.equals(newValue);
			} else {
				return StringUtils.isValidString(newValue);
			}
		} else {
			if (oldValue != null) {
				// A new string is parsed before comparing, so text that parses to the current
				// value is not treated as a change.
				Object parseVal = newValue instanceof String ? Variant.parseDirect((String) newValue) : newValue;
				return !oldValue.equals(parseVal);
			} else {
				// An empty old cell changes only when the new value is neither null nor an empty
				// string.
				return newValue == null || newValue.equals("") ? false : true;
			}
		}
	}

	/**
	 * 以==开头的值作为整列表达式，以=开头的值作为当前行表达式，否则解析后设置
	 */
	public void setValueAt(Object value, int row, int col) {
		// An unchanged edit returns here, so no expression is sent and column names are not
		// refreshed.
		if (!evItemDataChanged(row, col, value))
			return;
		if (value instanceof String) {
			try {
				String str = (String) value;
				String field = panel.scData.getColumnName(col);
				// "==" must be tested before "=" because every "==" string also starts with "=".
				// For example, "==A+1" sends "A+1" for the whole column as row -1, and "=A+1"
				// typed in row 2 sends row 3, which is 1-based.
				if (str.startsWith("==")) {
					String exp = str.substring(2);
					panel.mainParamsChanged(-1, field, exp);
					return;
				} else if (str.startsWith("=")) {
					String exp = str.substring(1);
					panel.mainParamsChanged(row + 1, field, exp);
					return;
				} else {
					value = Variant.parseDirect((String) value);
				}
			} catch (Exception x) {
				// When parsing or the panel fails, the error is shown and the edit is dropped
				// without storing anything.
				GM.showException(x);
				return;
			}
		}
		super.setValueAt(value, row, col);
		panel.refreshColNames();
	}

	public void evMouseReleased(MouseEvent e, int clickPlace) {
		panel.updateTopRightSelections();
		// Selections are updated on every release, but only the right button reaches the panel's
		// handler.
		if (e.getButton() != MouseEvent.BUTTON3) {
			return;
		}
		panel.onCellControlMouseReleased(e, clickPlace);

	}

	/**
	 * 双击列头切换排序，双击明细列显示其内容
	 */
	public void evDoubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent e) {
		// Row 0 is the column header row.
		if (row == 0) {
			panel.toggleSortColumn(col);
			panel.refreshTableHeader();
			return;
		}
		if (!panel.isDetailColumn(col)) {
			return;
		}
		Object val = panel.scData.getValueAt(row, col);
		if (val instanceof Sequence) {
			String tableName = panel.step.getName();
			String colName = panel.scData.getColumnName(col);
			Step tmp = PanelSequence.newStep();
			// For example, step "T", column "D" and row 3 give the name "T.D(3)".
			tmp.setName(tableName + "." + colName + "(" + (row + 1) + ")");
			tmp.setData((Sequence) val);
			// The same row's non-detail fields are copied in as params, so the nested view carries
			// its parent row's values.
			for (String field : panel.step.getFields()) {
				if (!panel.step.isDetailColumn(field)) {
					int column = panel.scData.getColumnIndex(field);
					val = panel.scData.getValueAt(row, column);
					Param v = new Param();
					v.setName(field);
					v.setValue(val);
					tmp.addParam(v);
				}
			}
			panel.ew.showStep(tmp);
		} else {
			panel.ew.viewObject(val);
		}
	}

	/**
	 * 选择区域,记录下开始行列的位置
	 */
	public void evRegionSelect(byte selectState, Vector<Object> selectedAreas,
			Vector<Integer> selectedRows, Vector<Integer> selectedColumns,
			boolean selectedAll) {
		// Only the first area's starting cell is recorded. An empty selection keeps the previous
		// editRow and editCol.
		if (selectedAreas != null && selectedAreas.size() > 0) {
			Area area = (Area) selectedAreas.get(0);
			panel.editRow = area.getBeginRow();
			panel.editCol = area.getBeginCol();
		}
		panel.refreshOnStateChange(selectState);
	}
	
	public void evColumnResized(Vector<Integer> cols, float width) {
		panel.storeFieldsWidth();
	}
	
	
}
