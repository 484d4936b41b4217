// Stand-in for the missing IDE framework: a check box with a third, "don't care" state (shown as a lighter checked box).
package com.quatafen.ide.common.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class TristateCheckBox extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public static final byte NOT_SELECTED = 0;
	public static final byte SELECTED = 1;
	public static final byte DONT_CARE = 2;

	private byte state = NOT_SELECTED;

	public TristateCheckBox() {
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setState(isSelected() ? SELECTED : NOT_SELECTED);
			}
		});
	}

	public void setState(byte state) {
		this.state = state;
		super.setSelected(state != NOT_SELECTED);
		getModel().setArmed(state == DONT_CARE);
	}

	public byte getState() {
		return state;
	}
}
