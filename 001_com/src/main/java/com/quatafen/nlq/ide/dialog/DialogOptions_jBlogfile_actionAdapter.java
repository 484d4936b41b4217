/*
 * Forwards the log-file button's action events to DialogOptions.selectLogFile, which fills the log
 * file field from a file chooser.
 */
package com.quatafen.nlq.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBlogfile_actionAdapter implements ActionListener{
	DialogOptions adaptee;
	DialogOptions_jBlogfile_actionAdapter(DialogOptions adaptee){
		this.adaptee = adaptee;
	}
	public void actionPerformed(ActionEvent e){
		adaptee.selectLogFile(e);
	}
}
