// Stand-in for the missing IDE framework: PanelConsole.
package com.quatafen.ide.common.control;

import javax.swing.JPanel;

public class PanelConsole extends JPanel {
}
