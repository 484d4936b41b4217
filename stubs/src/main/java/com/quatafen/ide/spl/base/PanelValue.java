// Stand-in for the missing IDE framework: the pane that shows the value of the selected cell or variable.
package com.quatafen.ide.spl.base;

import com.quatafen.ide.spl.control.JTableValue;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PanelValue extends JPanel {
	private static final long serialVersionUID = 1L;

	public JTableValue tableValue = new JTableValue();
	public ToolBarValue valueBar = new ToolBarValue();

	public PanelValue() {
		super(new BorderLayout());
		add(valueBar, BorderLayout.NORTH);
		add(new JScrollPane(tableValue), BorderLayout.CENTER);
	}
}
