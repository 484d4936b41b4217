// Stand-in for the missing IDE framework: JPanelFileFilter.
package com.quatafen.ide.spl.base;

import javax.swing.JPanel;

public class JPanelFileFilter extends JPanel {
}
