// Stand-in for the missing IDE framework: FileTree.
package com.quatafen.ide.spl.base;

import javax.swing.JTree;

public class FileTree extends JTree {
}
