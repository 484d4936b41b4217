/*
 * Tree whose root is a lexicon-title folder node; setLexiconConfig replaces the root's children
 * with one folder per entry of GCQuery.ALL_WORD_TITLES and tells the model.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.lexicon.LexiconConfig;

import javax.swing.tree.DefaultTreeModel;

/**
 * a tree of lexicon
 *
 */
public abstract class WordTree extends ITreeQuery{
   private static final long serialVersionUID = 1L;

   public WordTree(){
      super();
      setModel(new DefaultTreeModel( new QueryTreeNode(GCQuery.TITLE_LEXICON)));
   }

   /**
    * create nodes for each roots
    * @param lc
    */
   public void setLexiconConfig(LexiconConfig lc){
      DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
      QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
      root.removeAllChildren();
      for (String typeName : GCQuery.ALL_WORD_TITLES) {
         QueryTreeNode typeNode = new QueryTreeNode(typeName, QueryTreeNode.TYPE_FOLDER);
         root.add(typeNode);
      }
      // Makes the tree reload the root's subtree so the new folders appear.
      treeModel.nodeStructureChanged(root);
   }
}
