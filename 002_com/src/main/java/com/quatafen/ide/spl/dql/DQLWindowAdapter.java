/*
 * Forwards window activation and closing events to the DQL given at construction; other window
 * events keep WindowAdapter's empty defaults.
 */
package com.quatafen.ide.spl.dql;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DQLWindowAdapter extends WindowAdapter {
  DQL dql;

  DQLWindowAdapter(DQL adaptee) {
    dql = adaptee;
  }

  @Override
  public void windowActivated(WindowEvent e) {
    dql.this_windowActivated(e);
  }

  @Override
  public void windowClosing(WindowEvent e) {
    dql.this_windowClosing(e);
  }
}
