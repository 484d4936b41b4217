// Stand-in for the missing IDE framework: FileTreeNodeEE.
package com.quatafen.ide.spl.base;

public class FileTreeNodeEE extends FileTreeNode {
}
