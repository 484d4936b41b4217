/*
 * Mouse listener that passes each click to jListSample_mouseClicked on the PanelFormat it was
 * built with; other mouse events are ignored.
 */
package com.quatafen.ide.spl.dql.base;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelFormat_jListSample_mouseAdapter extends MouseAdapter {
	PanelFormat adaptee;

	PanelFormat_jListSample_mouseAdapter(PanelFormat adaptee) {
		this.adaptee = adaptee;
	}
	public void mouseClicked(MouseEvent e) {
		adaptee.jListSample_mouseClicked(e);
	}
}
