/*
 * Routes the window close box of the DialogMergeOption given to the constructor to its
 * this_windowClosing, which closes it like Cancel.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *窗体事件
 
 */
class DialogMergeOption_this_windowAdapter extends WindowAdapter {
	DialogMergeOption adaptee;

	DialogMergeOption_this_windowAdapter(DialogMergeOption adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
