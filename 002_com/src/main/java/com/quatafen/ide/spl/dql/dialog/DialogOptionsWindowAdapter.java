package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window closing event to the dialog's this_windowClosing method.
 */
class DialogOptionsWindowAdapter extends WindowAdapter 
{
	DialogOptions adaptee;

	DialogOptionsWindowAdapter( DialogOptions adaptee ) 
	{
		this.adaptee = adaptee;
	}

	public void windowClosing( WindowEvent e ) 
	{
		adaptee.this_windowClosing( e );
	}
}
