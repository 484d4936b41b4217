/*
 * Forwards each selection event it receives to jListSample_valueChanged on the PanelFormat given
 * at construction.
 */
package com.quatafen.ide.spl.dql.base;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormat_jListSample_listSelectionAdapter implements ListSelectionListener {
	/**
	 * The target panel is set once, in the constructor.
	 */
	PanelFormat adaptee;

	PanelFormat_jListSample_listSelectionAdapter(PanelFormat adaptee) {
		this.adaptee = adaptee;
	}
	public void valueChanged(ListSelectionEvent e) {
		adaptee.jListSample_valueChanged(e);
	}
}
