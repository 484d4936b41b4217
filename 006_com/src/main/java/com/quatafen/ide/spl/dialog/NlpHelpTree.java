/*
 * Shows a LexiconConfig as a help tree: under the root come one node per function, followed by a
 * methods heading that holds one node per method. Each function or method lists its parameters. A
 * parameter lists fixed format samples when its id is PARAM_FORMAT, the items of its enum type, or
 * the fields of its table type, with table fields expanded recursively by addTypeNode. setConfig
 * replaces the loading label and rebuilds the whole tree, and double-clicking a node passes text
 * to the subclass's addText under the rules in the mouse handler.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.config.EnumItem;
import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.TableField;
import com.quatafen.nlp.config.TableType;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.BevelBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

abstract class NlpHelpTree extends JTree {
	private static final long serialVersionUID = 1L;
	private NlpHelpTreeNode root, methodRoot;
	// Table type IDs currently being expanded along the path from a parameter.
	private Set<String> expandingTableTypes = new HashSet<String>();
	/**
	 * Parameter id that both setConfig and the click handler compare against, to offer format
	 * samples and to quote them on insertion.
	 */
	final static String PARAM_FORMAT = "显示格式";
	/**
	 * Sample format strings added, in this order, as children of each function parameter whose id
	 * is PARAM_FORMAT.
	 */
	private String FORMATS[] = new String[] { "￥#.00", "#.00", "yyyy/MM/dd",
			"HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "#0.00%", "0.#E0" };

	NlpHelpTree() {
		root = new NlpHelpTreeNode(IdeSplMessage.get().getMessage(
				"nlphelp.loading"));
		setModel(new DefaultTreeModel(root));
		setCellRenderer(new NlpHelpTreeRender());
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		DefaultTreeSelectionModel dtsm = new DefaultTreeSelectionModel();
		dtsm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		setSelectionModel(dtsm);

		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				TreePath path = getClosestPathForLocation(e.getX(), e.getY());
				if (path == null)
					return;
				NlpHelpTreeNode node = (NlpHelpTreeNode) path
						.getLastPathComponent();
				if (node.getLevel() == 0)
					return;
				setSelectionPath(path);
				if (e.getClickCount() != 2)
					return;
				Object val = node.getUserObject();
				String str = node.getName();
				// String nodes are headings or format samples. The methods heading at level 1 is
				// ignored, and a string under a PARAM_FORMAT parameter is inserted in quotes, so
				// #.00 becomes "#.00"; any other string is ignored.
				if (val instanceof String) {
					if (node.getLevel() == 1) {
						return;
					}
					NlpHelpTreeNode parent = (NlpHelpTreeNode) node.getParent();
					if (!(parent.getUserObject() instanceof Parameter)
							|| !parent.getID().equals(PARAM_FORMAT))
						return;
					str = "\"" + str + "\"";
				} else if (node.isNeedRender()
						&& (node.canOmitParamName() ||
								node.mustOmitParamName())) {
					// Nodes that need rendering and whose parameter name can or must be omitted
					// insert nothing.
					return;
				}
				addText(str);
			}
		});
		// Double-clicks are kept from toggling expansion, so a double-click only selects a node
		// and inserts its text.
		setToggleClickCount(Integer.MAX_VALUE);
	}

	protected abstract void addText(String str);

	/**
	 * 设置语义分析的配置
	 */
	void setConfig(LexiconConfig lexiconCofig) {
		// The loading label becomes an empty root label, and the old children and any path state
		// left from an earlier run are dropped.
		root.setUserObject("");
		root.removeAllChildren();
		expandingTableTypes.clear();
		DefaultTreeModel dtm = (DefaultTreeModel) getModel();
		if (lexiconCofig != null) {
			// Maps each type id to its type, so parameters and fields can find their enum or table
			// type through getTypeID; a table type put later replaces an enum type with the same
			// id.
			Map<String, IType> typeMap = new HashMap<String, IType>();
			List<EnumType> enumTypeList = lexiconCofig.getEnumTypeList();
			if (enumTypeList != null) {
				for (int i = 0; i < enumTypeList.size(); i++) {
					EnumType et = enumTypeList.get(i);
					List<EnumItem> eil = et.getItemList();
					if (eil != null) {
						for (int j = 0; j < eil.size(); j++) {
							EnumItem item = eil.get(j);
							// Gives each item a link back to its enum type. The type is mapped
							// only when it has at least one item, so an enum type with no items
							// adds no children to parameters that name it.
							item.setEnumType(et);
							typeMap.put(et.getId(), et);
						}
					}
				}
			}
			List<TableType> tableTypeList = lexiconCofig.getTableTypeList();
			if (tableTypeList != null) {
				for (int i = 0; i < tableTypeList.size(); i++) {
					TableType tt = tableTypeList.get(i);
					typeMap.put(tt.getId(), tt);
				}
			}
			List<Function> funcList = lexiconCofig.getFunctionList();
			if (funcList != null) {
				for (int i = 0; i < funcList.size(); i++) {
					Function func = funcList.get(i);
					// Entries that NlpHelpUtil.isNodeComplete rejects are left out, together with
					// all their parameters.
					if (!NlpHelpUtil.isNodeComplete(func))
						continue;
					NlpHelpTreeNode funcNode = new NlpHelpTreeNode(func);
					List<Parameter> paramList = func.getParamList();
					if (paramList != null) {
						for (int j = 0; j < paramList.size(); j++) {
							Parameter param = paramList.get(j);
							if (!NlpHelpUtil.isNodeComplete(param))
								continue;
							NlpHelpTreeNode paramNode = new NlpHelpTreeNode(
									param);
							String paramId = param.getId();
							// Format samples come before any enum or table children, and only
							// function parameters get them, not method parameters.
							if (PARAM_FORMAT.equals(paramId)) {
								for (int f = 0; f < FORMATS.length; f++) {
									NlpHelpTreeNode formatNode = new NlpHelpTreeNode(
											FORMATS[f]);
									formatNode.setType((byte) 13);
									paramNode.add(formatNode);
								}
							}
							String valueTypeID = param.getTypeID();
							if (StringUtils.isValidString(valueTypeID)) {
								addTypeNode(paramNode, typeMap, valueTypeID);
							}
							funcNode.add(paramNode);
						}
					}
					root.add(funcNode);
				}
			}

			// The methods heading is added after all functions and is present even when the method
			// list is empty or null.
			methodRoot = new NlpHelpTreeNode(IdeSplMessage.get().getMessage(
					"nlphelp.method"));
			root.add(methodRoot);
			List<Method> methodList = lexiconCofig.getMethodList();
			if (methodList != null) {
				for (int i = 0; i < methodList.size(); i++) {
					Method method = methodList.get(i);
					if (!NlpHelpUtil.isNodeComplete(method))
						continue;
					NlpHelpTreeNode methodNode = new NlpHelpTreeNode(method);
					List<Parameter> methodParamList = method.getParamList();
					if (methodParamList != null) {
						for (int j = 0; j < methodParamList.size(); j++) {
							Parameter param = methodParamList.get(j);
							if (!NlpHelpUtil.isNodeComplete(param))
								continue;
							NlpHelpTreeNode paramNode = new NlpHelpTreeNode(
									param);
							String valueTypeID = param.getTypeID();
							if (StringUtils.isValidString(valueTypeID)) {
								addTypeNode(paramNode, typeMap, valueTypeID);
							}
							methodNode.add(paramNode);
						}
					}
					methodRoot.add(methodNode);
				}
			}
		}
		dtm.setRoot(root);
		dtm.nodeStructureChanged(root);
	}

	/**
	 * 为参数添加罗列的参数值字节点
	 */
	private void addTypeNode(NlpHelpTreeNode parentNode,
			Map<String, IType> typeMap, String valueTypeID) {
		if (valueTypeID == null) {
			return;
		}
		// An id missing from the map gives null, which matches neither branch, so nothing is
		// added.
		Object val = typeMap.get(valueTypeID);
		if (val instanceof EnumType) {
			EnumType et = (EnumType) val;
			List<EnumItem> eil = et.getItemList();
			if (eil != null) {
				for (int i = 0; i < eil.size(); i++) {
					EnumItem ei = eil.get(i);
					if (!NlpHelpUtil.isNodeComplete(ei))
						continue;
					parentNode.add(new NlpHelpTreeNode(ei));
				}
			}
		} else if (val instanceof TableType) {
			// add returns false when this table type is already being expanded higher on the
			// current path, which stops self-referencing tables; for example, if table A has a
			// field of type A, that field node gets no children.
			if (!expandingTableTypes.add(valueTypeID))
				return;
			TableType tableType = (TableType) val;
			List<TableField> fieldList = tableType.getFieldList();
			if (fieldList != null) {
				for (int i = 0; i < fieldList.size(); i++) {
					TableField tableField = fieldList.get(i);
					if (!NlpHelpUtil.isNodeComplete(tableField))
						continue;
					NlpHelpTreeNode fieldNode = new NlpHelpTreeNode(tableField);
					String fieldValueTypeID = tableField.getTypeID();
					if (StringUtils.isValidString(fieldValueTypeID)) {
						addTypeNode(fieldNode, typeMap, fieldValueTypeID);
					}
					parentNode.add(fieldNode);
				}
			}
			// Removed on the way out so that the same table type can still be expanded under a
			// sibling parameter or field.
			expandingTableTypes.remove(valueTypeID);
		}
	}

}
