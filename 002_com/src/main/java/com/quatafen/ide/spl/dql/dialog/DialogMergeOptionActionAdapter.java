package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the action event to the dialog's jBOK_actionPerformed method.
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
		adaptee.jBOK_actionPerformed( e );
	}
}
