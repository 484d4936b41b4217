// Stand-in for the missing IDE framework: edits a long text (an expression or a cell's text) in a text area.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.RQDialog;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogTextEditor extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final JTextArea textArea = new JTextArea();

	public DialogTextEditor() {
		super(GV.appFrame, null, 500, 350);
		setTitle(mm.getMessage("dialogtexteditor.title"));
		panelCenter.add(new JScrollPane(textArea));
	}

	public void setText(String text) {
		textArea.setText(text == null ? "" : text);
		textArea.setCaretPosition(0);
	}

	public String getText() {
		return textArea.getText();
	}
}
