/*
 * Forwards a Replace button press to DialogSearch's jBReplace_actionPerformed, passing the event
 * through unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearch_jBReplace_actionAdapter implements ActionListener {
  DialogSearch adaptee;

  DialogSearch_jBReplace_actionAdapter(DialogSearch adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBReplace_actionPerformed(e);
  }
}
