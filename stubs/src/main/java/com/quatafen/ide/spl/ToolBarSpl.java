// Stand-in for the missing IDE framework: ToolBarSpl.
package com.quatafen.ide.spl;

import javax.swing.JToolBar;

public class ToolBarSpl extends JToolBar {
}
