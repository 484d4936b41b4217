/*
 * Refreshes the shared GVDql.toolWin whenever the listened-to component is resized or moved; show
 * and hide events do nothing.
 */
package com.quatafen.ide.spl.dql;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class DQLComponentListener implements ComponentListener {
	DQL dql;

	DQLComponentListener(DQL parent) {
		dql = parent;
	}

	public void componentResized(ComponentEvent e) {
		GVDql.toolWin.refresh();
	}

	public void componentMoved(ComponentEvent e) {
		GVDql.toolWin.refresh();
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

}
