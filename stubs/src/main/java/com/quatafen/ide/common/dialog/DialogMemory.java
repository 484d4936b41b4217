// Stand-in for the missing IDE framework: shows the memory of the Java machine and frees unused memory on request.
package com.quatafen.ide.common.dialog;

import com.quatafen.ide.common.GV;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class DialogMemory extends RQDialog {
	private static final long serialVersionUID = 1L;

	private JLabel labelTotal = new JLabel();
	private JLabel labelFree = new JLabel();
	private JLabel labelMax = new JLabel();

	public DialogMemory() {
		super(GV.appFrame, null, 320, 180);
		setModal(false);
		setTitle(mm.getMessage("dialogmemory.title"));
		jBOK.setText(mm.getMessage("dialogmemory.gc"));
		jBCancel.setText(mm.getMessage("button.close"));
		JPanel p = new JPanel(new GridLayout(3, 1));
		p.add(labelTotal);
		p.add(labelFree);
		p.add(labelMax);
		panelCenter.add(p);
		refresh();
	}

	private void refresh() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		labelTotal.setText(mm.getMessage("dialogmemory.total", String.valueOf(rt.totalMemory() / mb)));
		labelFree.setText(mm.getMessage("dialogmemory.free", String.valueOf(rt.freeMemory() / mb)));
		labelMax.setText(mm.getMessage("dialogmemory.max", String.valueOf(rt.maxMemory() / mb)));
	}

	/**
	 * Frees unused memory and shows the new figures; the dialog stays open.
	 */
	protected boolean okAction(ActionEvent e) {
		System.gc();
		refresh();
		return false;
	}

	public void setVisible(boolean b) {
		if (b) {
			refresh();
		}
		super.setVisible(b);
	}
}
