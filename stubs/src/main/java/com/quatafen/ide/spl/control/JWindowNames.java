// Stand-in for the missing IDE framework: JWindowNames.
package com.quatafen.ide.spl.control;

import javax.swing.JWindow;

public class JWindowNames extends JWindow {
}
