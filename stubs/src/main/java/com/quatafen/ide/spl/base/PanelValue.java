// Stand-in for the missing IDE framework: PanelValue.
package com.quatafen.ide.spl.base;

import javax.swing.JPanel;

public class PanelValue extends JPanel {
}
