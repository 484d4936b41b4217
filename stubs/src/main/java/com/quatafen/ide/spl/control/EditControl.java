// Stand-in for the missing IDE framework: EditControl.
package com.quatafen.ide.spl.control;

import javax.swing.JScrollPane;

public class EditControl extends JScrollPane {
}
