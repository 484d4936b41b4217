// Stand-in for the missing IDE framework: an undoable change of one property of one cell (its text or its tip).
package com.quatafen.ide.spl;

import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.ide.common.IAtomicCmd;
import com.quatafen.ide.spl.control.SplControl;

public class AtomicCell implements IAtomicCmd {
	public static final byte CELL_EXP = 1;
	public static final byte CELL_TIP = 2;

	private final SplControl control;
	private final PgmNormalCell cell;
	private byte property = CELL_EXP;
	private Object value;

	public AtomicCell(SplControl control, PgmNormalCell cell) {
		this.control = control;
		this.cell = cell;
	}

	public void setProperty(byte property) {
		this.property = property;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public PgmNormalCell getCell() {
		return cell;
	}

	/**
	 * Sets the value; the returned command sets the old one back.
	 */
	public IAtomicCmd execute() {
		AtomicCell undo = new AtomicCell(control, cell);
		undo.setProperty(property);
		String s = value == null ? null : value.toString();
		if (property == CELL_TIP) {
			undo.setValue(cell.getTip());
			cell.setTip(s);
		} else {
			undo.setValue(cell.getExpString());
			cell.setExpString(s);
		}
		if (control != null && control.getContentPanel() != null) {
			control.getContentPanel().repaint();
		}
		return undo;
	}

	public String toString() {
		return "cell " + cell.getCellId();
	}
}
