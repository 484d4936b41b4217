// Stand-in for the missing IDE framework: a small window with a message and a moving bar, shown while something slow runs.
package com.quatafen.ide.spl.base;

import com.quatafen.ide.common.GM;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class ProcessWindow extends JWindow {
	private static final long serialVersionUID = 1L;

	public ProcessWindow(String message) {
		JPanel p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createEtchedBorder());
		p.add(new JLabel(message), BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		p.add(bar, BorderLayout.SOUTH);
		getContentPane().add(p);
		setSize(300, 70);
		GM.centerWindow(this);
	}

	public void disposeWindow() {
		setVisible(false);
		dispose();
	}
}
