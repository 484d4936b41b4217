/*
 * Forwards a Search button press to DialogSearch's jBSearch_actionPerformed, passing the event
 * through unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearch_jBSearch_actionAdapter implements ActionListener {
  DialogSearch adaptee;

  DialogSearch_jBSearch_actionAdapter(DialogSearch adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBSearch_actionPerformed(e);
  }
}
