/*
 * Relays each ActionEvent it receives, unchanged, to _$1 on the DialogNew passed to its
 * constructor.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogNewActionAdapter implements ActionListener 
{
	DialogNew adaptee;

	DialogNewActionAdapter(DialogNew adaptee) 
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed( ActionEvent e ) 
	{
		adaptee._$1( e );
	}
}
