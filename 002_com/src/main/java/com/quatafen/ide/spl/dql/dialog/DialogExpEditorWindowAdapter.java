package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Forwards the window closing event to the editor's this_windowClosing method.
 */
class DialogExpEditorWindowAdapter extends WindowAdapter 
{
	DialogExpEditor adaptee;

	DialogExpEditorWindowAdapter( DialogExpEditor adaptee ) 
	{
		this.adaptee = adaptee;
	}

	public void windowClosing( WindowEvent e ) 
	{
		adaptee.this_windowClosing( e );
	}
}
