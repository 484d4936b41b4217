/*
 * Refreshes the shared tool window whenever the watched component is resized or moved. Show and
 * hide events do nothing, and the stored NLQ parent is never read.
 */
package com.quatafen.nlq.ide;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class ResizeListener implements ComponentListener {
	NLQ fm;

	ResizeListener(NLQ parent) {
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
