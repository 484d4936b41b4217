// Stand-in for the missing IDE framework: the text pane of the cell editor; docUpdate runs after each change of its text.
package com.quatafen.ide.common.swing;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JTextPaneSE extends JTextPane {
	private static final long serialVersionUID = 1L;

	/** While set, changes of the text are not reported. */
	protected boolean preventChanged = false;

	public JTextPaneSE() {
		setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				docUpdate();
			}

			public void removeUpdate(DocumentEvent e) {
				docUpdate();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	/**
	 * Sets the text without reporting it as a change.
	 */
	public void setPreventChange(String text) {
		preventChanged = true;
		try {
			setText(text);
		} finally {
			preventChanged = false;
		}
	}

	/**
	 * Told after the text changed.
	 */
	protected void docUpdate() {
	}
}
