// Stand-in for the missing IDE framework: FileTreeNode.
package com.quatafen.ide.spl.base;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileTreeNode extends DefaultMutableTreeNode {
}
