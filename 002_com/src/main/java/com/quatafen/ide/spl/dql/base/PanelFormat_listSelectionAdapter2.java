/*
 * Forwards each list selection change event to the owning PanelFormat's _$1 method, which holds
 * the actual handling logic.
 */
package com.quatafen.ide.spl.dql.base;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormat_listSelectionAdapter2 implements ListSelectionListener {
	PanelFormat adaptee;

	PanelFormat_listSelectionAdapter2(PanelFormat adaptee) {
		this.adaptee = adaptee;
	}

	public void valueChanged(ListSelectionEvent e) {
		adaptee._$1(e);
	}
}
