package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to the dialog's _$1 method.
 */
class DialogEditSequenceActionAdapter implements ActionListener 
{
	DialogEditSequence adaptee;

	DialogEditSequenceActionAdapter(DialogEditSequence adaptee) 
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) 
	{
		adaptee._$1(e);
	}
}
