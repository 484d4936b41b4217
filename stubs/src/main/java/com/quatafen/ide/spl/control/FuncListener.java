// Stand-in for the missing IDE framework: shows the name of the function whose arguments are being typed, in a small window next to the caret.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;

import java.awt.Color;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.text.JTextComponent;

public abstract class FuncListener extends KeyAdapter {
	protected final JTextComponent jtext;
	private JWindow tipWindow;
	private JLabel tipLabel;

	public FuncListener(JTextComponent jtext) {
		this.jtext = jtext;
	}

	protected boolean isFuncEnabled() {
		return true;
	}

	public abstract Context getContext();

	/**
	 * Screen position (x, y) of a tip of size w, h.
	 */
	public abstract int[] getPosition(JTextComponent jtext, int w, int h);

	public abstract String getCellText(JTextComponent jtext);

	public abstract int getCaretPosition(JTextComponent jtext);

	public abstract PgmCellSet getCellSet();

	public abstract JTextComponent getJText();

	public void keyReleased(KeyEvent e) {
		if (!isFuncEnabled()) {
			hideTip();
			return;
		}
		String fn = getFunctionName(getCellText(jtext), getCaretPosition(jtext));
		if (fn == null) {
			hideTip();
		} else {
			showTip(fn + "(...)");
		}
	}

	/**
	 * The name before the innermost open bracket left of the caret, or null.
	 */
	protected static String getFunctionName(String text, int caret) {
		if (text == null) {
			return null;
		}
		int depth = 0;
		for (int i = Math.min(caret, text.length()) - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (c == ')') {
				depth++;
			} else if (c == '(') {
				if (depth == 0) {
					int end = i;
					int start = end;
					while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1))
							|| text.charAt(start - 1) == '_' || text.charAt(start - 1) == '@')) {
						start--;
					}
					return start < end ? text.substring(start, end) : null;
				}
				depth--;
			}
		}
		return null;
	}

	private void showTip(String text) {
		if (tipWindow == null) {
			tipWindow = new JWindow();
			tipLabel = new JLabel();
			tipLabel.setOpaque(true);
			tipLabel.setBackground(new Color(255, 255, 225));
			tipLabel.setBorder(BorderFactory.createLineBorder(Color.gray));
			tipWindow.getContentPane().add(tipLabel);
		}
		tipLabel.setText(" " + text + " ");
		tipWindow.pack();
		int[] pos = getPosition(jtext, tipWindow.getWidth(), tipWindow.getHeight());
		tipWindow.setLocation(pos[0], pos[1]);
		tipWindow.setVisible(true);
	}

	private void hideTip() {
		if (tipWindow != null) {
			tipWindow.setVisible(false);
		}
	}
}
