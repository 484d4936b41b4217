// Stand-in for the missing IDE framework: keys of the cell editor: Alt+Enter breaks the line, Tab stores the text and moves right.
package com.quatafen.ide.spl.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

public class CellEditingListenerSE extends KeyAdapter {
	private final SplControl control;
	private final ContentPanel panel;

	public CellEditingListenerSE(SplControl control, ContentPanel panel) {
		this.control = control;
		this.panel = panel;
	}

	public void keyPressed(KeyEvent e) {
		if (!(e.getSource() instanceof JTextComponent)) {
			return;
		}
		JTextComponent jt = (JTextComponent) e.getSource();
		if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isAltDown()) {
			jt.replaceSelection("\n");
			panel.resetEditorBounds();
			e.consume();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			panel.submitEditor();
			if (control.getActiveCell() != null) {
				int r = control.getActiveCell().getRow();
				int c = Math.min(control.getCellSet().getColCount(), control.getActiveCell().getCol() + 1);
				panel.setActive(r, c);
			}
			e.consume();
		}
	}
}
