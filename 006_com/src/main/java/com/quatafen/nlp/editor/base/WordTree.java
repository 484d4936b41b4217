package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.editor.GCQuery;

import javax.swing.tree.DefaultTreeModel;

/**
 * 词汇树：根节点下每类词一个目录
 *
 */
public abstract class WordTree extends ITreeQuery {
	private static final long serialVersionUID = 1L;

	public WordTree() {
		setModel(new DefaultTreeModel(new QueryTreeNode(GCQuery.TITLE_LEXICON)));
	}

	/**
	 * The folders are the fixed word titles; the words of each folder are shown by its panel, so
	 * lc is not read here.
	 */
	public void setLexiconConfig(LexiconConfig lc) {
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		root.removeAllChildren();
		for (String typeName : GCQuery.ALL_WORD_TITLES) {
			root.add(new QueryTreeNode(typeName, QueryTreeNode.TYPE_FOLDER));
		}
		treeModel.nodeStructureChanged(root);
	}
}
