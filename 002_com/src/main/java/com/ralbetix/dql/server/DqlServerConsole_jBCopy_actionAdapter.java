/*
 * Passes each AWT action event it receives to the copy method of the DqlServerConsole given at
 * construction.
 */
package com.ralbetix.dql.server;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DqlServerConsole_jBCopy_actionAdapter implements ActionListener {
  DqlServerConsole adaptee;

  DqlServerConsole_jBCopy_actionAdapter(DqlServerConsole adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.copy(e);
  }
}
