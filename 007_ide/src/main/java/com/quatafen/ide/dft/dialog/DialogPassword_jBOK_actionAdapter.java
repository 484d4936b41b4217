/*
 * Forwards an OK button press to DialogPassword's jBOK_actionPerformed, passing the event through
 * unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogPassword_jBOK_actionAdapter implements ActionListener {
  DialogPassword adaptee;

  DialogPassword_jBOK_actionAdapter(DialogPassword adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBOK_actionPerformed(e);
  }
}
