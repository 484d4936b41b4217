// Stand-in for the missing IDE framework: SequenceControl.
package com.quatafen.ide.spl.control;

import javax.swing.JTable;

public abstract class SequenceControl extends JTable {
}
