/*
 * Forwards a Replace All button press to DialogSearch's jBReplaceAll_actionPerformed, passing the
 * event through unchanged.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSearch_jBReplaceAll_actionAdapter implements ActionListener {
  DialogSearch adaptee;

  DialogSearch_jBReplaceAll_actionAdapter(DialogSearch adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.jBReplaceAll_actionPerformed(e);
  }
}
