// Stand-in for the missing IDE framework: the property bar of the cell editor (the active cell's name and its text).
package com.quatafen.ide.common;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;

public abstract class ToolBarPropertyBase extends JToolBar {
	private static final long serialVersionUID = 1L;

	protected JLabel cellName = new JLabel();
	protected JTextField textEditor = new JTextField();

	public ToolBarPropertyBase() {
		setFloatable(false);
		JPanel p = new JPanel(new BorderLayout(4, 0));
		cellName.setPreferredSize(new Dimension(80, 22));
		p.add(cellName, BorderLayout.WEST);
		p.add(textEditor, BorderLayout.CENTER);
		add(p);
	}

	public void setCellName(String name) {
		cellName.setText(name == null ? "" : name);
	}

	public void setTextEditorText(String text) {
		textEditor.setText(text == null ? "" : text);
	}

	public String getTextEditorText() {
		return textEditor.getText();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textEditor.setEnabled(enabled);
	}
}
