/*
 * Forwards the closing event of a DialogPassword window to its this_windowClosing method; other
 * window events do nothing.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogPassword_this_windowAdapter extends WindowAdapter {
  DialogPassword adaptee;

  DialogPassword_this_windowAdapter(DialogPassword adaptee) {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
