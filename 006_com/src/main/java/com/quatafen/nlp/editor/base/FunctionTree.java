/*
 * Builds the types-and-functions tree of a lexicon. The constructor installs a root under the
 * function-and-method title, and setLexiconConfig fills it again each time a lexicon is given. The
 * type folder and its three children are fixed. The function and method folders mirror the lists
 * of the given config.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.editor.GCQuery;

import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * 功能和函数树。根节点下依次为：类型目录（枚举、序表、序列类型）、功能目录、函数目录；
 * SheetLexicon按这个次序取节点
 *
 */
public abstract class FunctionTree extends ITreeQuery {
	private static final long serialVersionUID = 1L;

	public FunctionTree() {
		setModel(new DefaultTreeModel(new QueryTreeNode(GCQuery.TITLE_FUNCTION_METHOD)));
	}

	/**
	 * Rebuilds the folders; the function and method folders get one node per function and method
	 * of lc, in list order.
	 */
	public void setLexiconConfig(LexiconConfig lc) {
		DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
		QueryTreeNode root = (QueryTreeNode) treeModel.getRoot();
		// The old children are removed first, so calling this again for another lexicon replaces
		// the folders rather than adding a second set.
		root.removeAllChildren();

		QueryTreeNode typeNode = new QueryTreeNode(GCQuery.TITLE_TYPE, QueryTreeNode.TYPE_FOLDER);
		typeNode.add(new QueryTreeNode(GCQuery.TITLE_ENUM_TYPE, QueryTreeNode.TYPE_ENUM_TYPE));
		typeNode.add(new QueryTreeNode(GCQuery.TITLE_TABLE_TYPE, QueryTreeNode.TYPE_TABLE_TYPE));
		typeNode.add(new QueryTreeNode(GCQuery.TITLE_SEQUENCE_TYPE, QueryTreeNode.TYPE_SEQUENCE_TYPE));
		root.add(typeNode);

		QueryTreeNode funcNode = new QueryTreeNode(GCQuery.TITLE_FUNCTION, QueryTreeNode.TYPE_FOLDER);
		List<Function> funcList = lc.getFunctionList();
		// A null list leaves the folder empty, but the folder is still added, so the three folders
		// keep their order.
		if (funcList != null) {
			for (Function func : funcList) {
				funcNode.add(new QueryTreeNode(func, QueryTreeNode.TYPE_FUNCTION));
			}
		}
		root.add(funcNode);

		QueryTreeNode methodNode = new QueryTreeNode(GCQuery.TITLE_METHOD, QueryTreeNode.TYPE_FOLDER);
		List<Method> methodList = lc.getMethodList();
		if (methodList != null) {
			for (Method method : methodList) {
				methodNode.add(new QueryTreeNode(method, QueryTreeNode.TYPE_METHOD));
			}
		}
		root.add(methodNode);

		// The nodes were changed directly rather than through the model's insert methods, so
		// without this notification the view would go on showing the old children.
		treeModel.nodeStructureChanged(root);
	}
}
