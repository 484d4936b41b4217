package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to the dialog's _$2 method.
 */
class DialogMergeOptionActionAdapter implements ActionListener 
{
	DialogMergeOption adaptee;

	DialogMergeOptionActionAdapter(DialogMergeOption adaptee) 
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed( ActionEvent e ) 
	{
		adaptee._$2( e );
	}
}
