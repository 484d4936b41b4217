/*
 * Refreshes the shared window-list bar whenever the editor frame is resized or moved, and ignores
 * show and hide events. It is registered by the editor during its initialization.
 */
package com.quatafen.nlp.editor;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class ResizeListener implements ComponentListener {
	NLPEditor fm;

	ResizeListener(NLPEditor parent) {
		fm = parent;
	}

	public void componentResized(ComponentEvent e) {
		GVQuery.toolWin.refresh();
	}

	public void componentMoved(ComponentEvent e) {
		GVQuery.toolWin.refresh();
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}
}
