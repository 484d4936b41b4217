/*
 * Forwards clicks on the log file button to jBlogfile_actionPerformed on the DialogOptions
 * instance passed to the constructor of this adapter.
 */
package com.quatafen.ide.spl.dql.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *日志文件事件
 
 */
class DialogOptions_jBlogfile_actionAdapter implements ActionListener {
	DialogOptions adaptee;

	DialogOptions_jBlogfile_actionAdapter(DialogOptions adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBlogfile_actionPerformed(e);
	}
}
