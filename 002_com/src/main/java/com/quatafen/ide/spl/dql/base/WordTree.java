/*
 * Abstract lexicon tree whose model starts as a single root node titled GCDql.TITLE_LEXICON.
 * setLexiconConfig rebuilds the root's children as one folder node per title in
 * GCDql.ALL_WORD_TITLES.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.ide.spl.dql.GCDql;

import javax.swing.tree.DefaultTreeModel;

/**
* 词汇树
*
*/
public abstract class WordTree extends ITreeDql {
	private static final long serialVersionUID = 1L;

	public WordTree() {
		//设置树模型
		setModel(new DefaultTreeModel(new DqlTreeNode(GCDql.TITLE_LEXICON)));
	}
	public void setLexiconConfig(LexiconConfig lc){
		DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
		DqlTreeNode root = (DqlTreeNode)treeModel.getRoot();
		// Clearing the root first means repeated calls replace the folders instead of adding
		// duplicates.
		root.removeAllChildren();
			//组装分类
			for(String typeName : GCDql.ALL_WORD_TITLES){
				DqlTreeNode typeNode = new DqlTreeNode(typeName, DqlTreeNode.TYPE_FOLDER);
				root.add(typeNode);
			}
		// Children were changed on the node directly, not through the model, so the tree must be
		// told to refresh.
		treeModel.nodeStructureChanged(root);
	}
}
