// Stand-in for the missing IDE framework: ProcessWindow.
package com.quatafen.ide.spl.base;

import javax.swing.JWindow;

public class ProcessWindow extends JWindow {
}
