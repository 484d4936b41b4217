/*
 * Forwards the closing event of a DialogSearch window to its this_windowClosing method; other
 * window events do nothing.
 */
package com.quatafen.ide.dft.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogSearch_this_windowAdapter extends WindowAdapter {
  DialogSearch adaptee;

  DialogSearch_this_windowAdapter(DialogSearch adaptee) {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e) {
    adaptee.this_windowClosing(e);
  }
}
