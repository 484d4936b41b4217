// Stand-in for the missing IDE framework: ToolBarPropertyBase.
package com.quatafen.ide.common;

import javax.swing.JToolBar;

public abstract class ToolBarPropertyBase extends JToolBar {
}
