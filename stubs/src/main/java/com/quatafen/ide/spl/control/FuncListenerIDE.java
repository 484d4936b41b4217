// Stand-in for the missing IDE framework: the function hint of the cell editor of the script IDE.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.GVSE;
import com.quatafen.ide.spl.SheetSpl;

import javax.swing.text.JTextComponent;

public class FuncListenerIDE extends FuncListener {
	public FuncListenerIDE(JTextComponent jtext) {
		super(jtext);
	}

	protected boolean isFuncEnabled() {
		return ConfigOptions.bFuncNotice.booleanValue() && GVSE.getFuncWindow().isFuncEnabled();
	}

	private SheetSpl sheet() {
		return GV.appSheet instanceof SheetSpl ? (SheetSpl) GV.appSheet : null;
	}

	public Context getContext() {
		PgmCellSet cs = getCellSet();
		return cs == null ? new Context() : cs.getContext();
	}

	public int[] getPosition(JTextComponent jtext, int w, int h) {
		java.awt.Rectangle r;
		try {
			r = jtext.modelToView(jtext.getCaretPosition());
		} catch (Exception e) {
			r = null;
		}
		int x = GM.getAbsolutePos(jtext, true) + (r == null ? 0 : r.x);
		int y = GM.getAbsolutePos(jtext, false) + (r == null ? 0 : r.y + r.height) + 2;
		return new int[] { x, y };
	}

	public String getCellText(JTextComponent jtext) {
		return jtext.getText();
	}

	public int getCaretPosition(JTextComponent jtext) {
		return jtext.getCaretPosition();
	}

	public PgmCellSet getCellSet() {
		SheetSpl s = sheet();
		return s == null ? null : s.splControl.cellSet;
	}

	public JTextComponent getJText() {
		return jtext;
	}
}
