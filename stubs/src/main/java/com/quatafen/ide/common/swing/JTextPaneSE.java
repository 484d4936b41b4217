// Stand-in for the missing IDE framework: the text pane of the cell editor.
package com.quatafen.ide.common.swing;

import javax.swing.JTextPane;

public class JTextPaneSE extends JTextPane {
	private static final long serialVersionUID = 1L;

	public JTextPaneSE() {
		setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
	}
}
