/*
 * Forwards the dialog's window-closing event to DialogOptions.this_windowClosing, the only handler
 * for the close box.
 */
package com.quatafen.nlp.editor.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogOptions_this_windowAdapter extends WindowAdapter
{
  DialogOptions adaptee;

  DialogOptions_this_windowAdapter(DialogOptions adaptee)
  {
    this.adaptee = adaptee;
  }

  public void windowClosing(WindowEvent e)
  {
    adaptee.this_windowClosing(e);
  }
}
