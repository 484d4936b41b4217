// Stand-in for the missing IDE framework: FileTreeRender.
package com.quatafen.ide.spl.base;

import javax.swing.tree.DefaultTreeCellRenderer;

public class FileTreeRender extends DefaultTreeCellRenderer {
}
