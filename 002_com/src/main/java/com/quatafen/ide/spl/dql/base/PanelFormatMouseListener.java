/*
 * Forwards every mouse click to the PanelFormat it was built with, through onMouseClicked.
 */
package com.quatafen.ide.spl.dql.base;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelFormatMouseListener extends MouseAdapter {
	PanelFormat panelFormat;

	PanelFormatMouseListener(PanelFormat panelFormat) {
		this.panelFormat = panelFormat;
	}

	public void mouseClicked(MouseEvent e) {
		panelFormat.onMouseClicked(e);
	}
}
