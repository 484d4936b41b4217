/*
 * Forwards a Cancel button press to DialogPassword's jBCancel_actionPerformed, passing the event
 * through unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPassword_jBCancel_actionAdapter implements ActionListener {
  DialogPassword adaptee;

  DialogPassword_jBCancel_actionAdapter(DialogPassword adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBCancel_actionPerformed(e);
  }
}
