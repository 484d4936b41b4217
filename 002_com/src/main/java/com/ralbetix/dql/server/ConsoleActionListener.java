/*
 * Forwards every action event it receives to the console's handleAction method.
 */
package com.ralbetix.dql.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConsoleActionListener implements ActionListener {
	DqlServerConsole console;

	ConsoleActionListener(DqlServerConsole adaptee) {
		this.console = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		console.handleAction(e);
	}
}
