/*
 * Non-modal window that shows the given Console's text area in a scroll pane, with buttons to
 * clear it and to close the window. Both buttons share one listener that tells them apart by event
 * source. The window's close box takes the same close path as the close button.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 显示IDE控制台的输出
 *
 */
public class DialogConsole extends JDialog {
	private static final long serialVersionUID = 1L;

	MessageManager mm = DftMessage.get();

	transient Console console;

	JButton jBClear = new JButton();
	JButton jBClose = new JButton();

	public DialogConsole(Frame owner, Console console) {
		super(owner, "控制台", false);
		this.console = console;
		// If building the layout fails, the error is shown and the dialog is still created, but
		// without its texts or size.
		try {
			rqInit();
			setTitle(mm.getMessage("dialogconsole.title"));
			jBClear.setText(mm.getMessage("button.clear"));
			jBClose.setText(mm.getMessage("button.close"));
			setSize(600, 400);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	private void rqInit() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(console.getTextArea()), BorderLayout.CENTER);
		JPanel panelRight = new JPanel(new VFlowLayout());
		jBClear.setMnemonic('L');
		jBClose.setMnemonic('C');
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == jBClear) {
					console.clear();
				} else {
					close();
				}
			}
		};
		jBClear.addActionListener(al);
		jBClose.addActionListener(al);
		panelRight.add(jBClear);
		panelRight.add(jBClose);
		getContentPane().add(panelRight, BorderLayout.EAST);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	private void close() {
		// The window is passed to GM.setWindowDimension before dispose, on both the button path
		// and the close-box path.
		GM.setWindowDimension(this);
		dispose();
	}
}
