// Stand-in for the missing IDE framework: asks for a text, in one line or in a text area.
package com.quatafen.ide.common.dialog;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class DialogInputText extends RQDialog {
	private static final long serialVersionUID = 1L;

	private JTextComponent text;

	/**
	 * multiLine: a text area instead of a text field.
	 */
	public DialogInputText(Frame owner, boolean multiLine) {
		super(owner, null, 500, multiLine ? 350 : 120);
		build(multiLine);
	}

	public DialogInputText(Dialog owner, boolean multiLine) {
		super(owner, null, 500, multiLine ? 350 : 120);
		build(multiLine);
	}

	private void build(boolean multiLine) {
		setTitle(mm.getMessage("dialoginputtext.title"));
		if (multiLine) {
			JTextArea ta = new JTextArea();
			text = ta;
			panelCenter.add(new JScrollPane(ta));
		} else {
			text = new JTextField();
			panelCenter.add(text, java.awt.BorderLayout.NORTH);
		}
	}

	public void setText(String s) {
		text.setText(s);
	}

	public String getText() {
		return text.getText();
	}
}
