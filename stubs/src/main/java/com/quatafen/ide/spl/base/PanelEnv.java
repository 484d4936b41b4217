// Stand-in for the missing IDE framework: PanelEnv.
package com.quatafen.ide.spl.base;

import javax.swing.JPanel;

public class PanelEnv extends JPanel {
}
