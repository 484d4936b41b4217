/*
 * Forwards each selection event it receives to jListType_valueChanged on the PanelFormat given at
 * construction.
 */
package com.quatafen.ide.spl.dql.base;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormat_jListType_listSelectionAdapter implements ListSelectionListener {
	PanelFormat adaptee;

	PanelFormat_jListType_listSelectionAdapter(PanelFormat adaptee) {
		this.adaptee = adaptee;
	}
	public void valueChanged(ListSelectionEvent e) {
		adaptee.jListType_valueChanged(e);
	}
}
