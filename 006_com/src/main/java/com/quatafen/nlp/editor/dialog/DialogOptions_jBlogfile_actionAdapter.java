/*
 * Forwards clicks on the log-file Select button to DialogOptions.jBlogfile_actionPerformed on the
 * dialog passed in.
 */
package com.quatafen.nlp.editor.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogOptions_jBlogfile_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBlogfile_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBlogfile_actionPerformed(e);
	}
}
