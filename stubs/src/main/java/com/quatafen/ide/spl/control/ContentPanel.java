// Stand-in for the missing IDE framework: ContentPanel.
package com.quatafen.ide.spl.control;

import javax.swing.JPanel;

public class ContentPanel extends JPanel {
}
