/*
 * Forwards a Cancel button press to DialogSearch's jBCancel_actionPerformed, passing the event
 * through unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearch_jBCancel_actionAdapter implements ActionListener {
  DialogSearch adaptee;

  DialogSearch_jBCancel_actionAdapter(DialogSearch adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBCancel_actionPerformed(e);
  }
}
