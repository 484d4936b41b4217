// Stand-in for the missing IDE framework: the bar above the value of a cell: the pin button keeps the shown value while other cells are selected.
package com.quatafen.ide.spl.base;

import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class ToolBarValue extends JToolBar {
	private static final long serialVersionUID = 1L;

	private final JToggleButton pin = new JToggleButton(IdeSplMessage.get().getMessage("panelvalue.pin"));

	public ToolBarValue() {
		setFloatable(false);
		add(pin);
	}

	public boolean isPinned() {
		return pin.isEnabled() && pin.isSelected();
	}

	public void disablePin() {
		pin.setSelected(false);
		pin.setEnabled(false);
	}

	public void refresh() {
		revalidate();
		repaint();
	}
}
