/*
 * Relays each ActionEvent it receives, unchanged, to jBDelete_actionPerformed on the
 * DialogEditSequence passed to its constructor, which it keeps as adaptee.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the delete button event to the dialog.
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
		adaptee.jBDelete_actionPerformed(e);
	}
}
