// Stand-in for the missing IDE framework: DialogSplash.
package com.quatafen.ide.spl.dialog;

import javax.swing.JWindow;

public abstract class DialogSplash extends JWindow {
}
