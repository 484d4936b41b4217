// Stand-in for the missing IDE framework: shows a value: a sequence or table as rows, a record as one row, anything else in one cell.
package com.quatafen.ide.spl.control;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.ide.common.GC;

public class JTableValue extends SequenceControl {
	private static final long serialVersionUID = 1L;

	private Object value;
	private String cellId;

	public JTableValue() {
		setColumnEditable(0, false);
		refreshOptions();
	}

	public void setValue(Object val) {
		setValue(val, false);
	}

	/**
	 * keepCellId: the value still belongs to the cell shown before.
	 */
	public void setValue(Object val, boolean keepCellId) {
		if (!keepCellId) {
			cellId = null;
		}
		value = val;
		if (val instanceof Sequence) {
			setSequence((Sequence) val);
		} else if (val instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) val;
			Table t = new Table(r.getFieldNames());
			t.newLast(r.getFieldValues());
			setSequence(t);
		} else {
			Sequence one = new Sequence();
			if (val != null) {
				one.add(val);
			}
			setSequence(one);
		}
		for (int c = 0; c <= getColumnCount(); c++) {
			setColumnEditable(c, false);
		}
	}

	/**
	 * The value of a cell of a script.
	 */
	public void setValue(Object val, String cellId) {
		setValue(val, false);
		this.cellId = cellId;
	}

	/**
	 * The value of a variable.
	 */
	public void setValue1(Object val, String varName) {
		setValue(val, varName);
	}

	/**
	 * The cell (or variable) whose value is shown, or null.
	 */
	public String getCellId() {
		return cellId;
	}

	/**
	 * The value shown.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Takes the font of the options.
	 */
	public void refreshOptions() {
		setFont(GC.font);
		setRowHeight(Math.max(16, GC.font.getSize() + 8));
		repaint();
	}
}
