/*
 * Passes each AWT action event it receives to the quit method of the DqlServerConsole given at
 * construction.
 */
package com.ralbetix.dql.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DqlServerConsole_jBQuit_actionAdapter implements ActionListener {
  DqlServerConsole adaptee;

  DqlServerConsole_jBQuit_actionAdapter(DqlServerConsole adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.quit(e);
  }
}
