// Stand-in for the missing IDE framework: the console pane: the console's text with a clear button.
package com.quatafen.ide.common.control;

import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PanelConsole extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Console console;

	/**
	 * showTitle: a row with the clear button above the text.
	 */
	public PanelConsole(Console console, boolean showTitle) {
		super(new BorderLayout());
		this.console = console;
		if (console != null) {
			add(new JScrollPane(console.getTextArea()), BorderLayout.CENTER);
		}
		JButton clear = new JButton(IdeCommonMessage.get().getMessage("button.clear"));
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (PanelConsole.this.console != null) {
					PanelConsole.this.console.clear();
				}
			}
		});
		if (showTitle) {
			JPanel top = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			top.add(clear);
			add(top, BorderLayout.NORTH);
		}
	}
}
