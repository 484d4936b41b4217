/*
 * Wraps one entry of the help tree, whose user object is a function, method, parameter, enum item,
 * table field or plain text. The constructor sets a type code from the object's class, and
 * getDispIcon uses that code to choose the image. setType can override the code, and in this class
 * TYPE_FORMAT can only be set that way. getName gives the entry's text, getDispText puts that text
 * in parentheses for a parameter or field whose name may or must be left out, and
 * NlpHelpTreeRender draws both.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.nlp.config.EnumItem;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.TableField;

import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 帮助树的节点，用户对象是函数、方法、参数、枚举值、表字段或文字
 */
class NlpHelpTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	private static final String IMG = "/com/quatafen/nlp/editor/images/";

	/** 节点类型 */
	static final byte TYPE_STRING = 0;
	static final byte TYPE_FUNCTION = 1;
	static final byte TYPE_PARAM = 2;
	static final byte TYPE_ENUM_ITEM = 3;
	static final byte TYPE_TABLE_FIELD = 7;
	static final byte TYPE_METHOD = 11;
	static final byte TYPE_FORMAT = 13;

	private byte type;

	NlpHelpTreeNode(Object data) {
		super(data);
		if (data instanceof Function) {
			type = TYPE_FUNCTION;
		} else if (data instanceof Method) {
			type = TYPE_METHOD;
		} else if (data instanceof Parameter) {
			type = TYPE_PARAM;
		} else if (data instanceof EnumItem) {
			type = TYPE_ENUM_ITEM;
		} else if (data instanceof TableField) {
			type = TYPE_TABLE_FIELD;
		} else {
			type = TYPE_STRING;
		}
	}

	byte getType() {
		return type;
	}

	void setType(byte type) {
		this.type = type;
	}

	/**
	 * 词库对象的ID，文字节点为文字本身
	 */
	String getID() {
		Object data = getUserObject();
		if (data instanceof Function) {
			return ((Function) data).getId();
		} else if (data instanceof Method) {
			return ((Method) data).getId();
		} else if (data instanceof Parameter) {
			return ((Parameter) data).getId();
		} else if (data instanceof EnumItem) {
			return ((EnumItem) data).getId();
		} else if (data instanceof TableField) {
			return ((TableField) data).getId();
		}
		// For a text node the ID is the object's string form. A null user object gives null here,
		// while getName gives an empty string for it.
		return data == null ? null : data.toString();
	}

	/**
	 * 节点的名称，即双击时插入的文字：自然语言的第一个名称，枚举值为其常数词
	 */
	String getName() {
		Object data = getUserObject();
		if (data instanceof Function) {
			Function f = (Function) data;
			// Uses the first name that getFirstName accepts, or the ID when no name qualifies.
			return NlpHelpUtil.getFirstName(f.getNameList(), f.getId());
		} else if (data instanceof Method) {
			Method m = (Method) data;
			return NlpHelpUtil.getFirstName(m.getNameList(), m.getId());
		} else if (data instanceof Parameter) {
			Parameter p = (Parameter) data;
			return NlpHelpUtil.getFirstName(p.getNameList(), p.getId());
		} else if (data instanceof EnumItem) {
			return ((EnumItem) data).getConstWordName();
		} else if (data instanceof TableField) {
			TableField tf = (TableField) data;
			return NlpHelpUtil.getFirstName(tf.getNameList(), tf.getId());
		}
		return data == null ? "" : data.toString();
	}

	/**
	 * 参数和表字段的名称要按能否省略来绘制
	 */
	boolean isNeedRender() {
		Object data = getUserObject();
		return data instanceof Parameter || data instanceof TableField;
	}

	/**
	 * 参数名可以省略
	 */
	boolean canOmitParamName() {
		Object data = getUserObject();
		if (data instanceof Parameter) {
			return ((Parameter) data).canOmitParamName();
		} else if (data instanceof TableField) {
			return ((TableField) data).canOmitParamName();
		}
		return false;
	}

	/**
	 * 参数名必须省略：参数或字段没有自然语言名称，只能写出它的值
	 */
	boolean mustOmitParamName() {
		Object data = getUserObject();
		List<String> names = null;
		if (data instanceof Parameter) {
			names = ((Parameter) data).getNameList();
		} else if (data instanceof TableField) {
			names = ((TableField) data).getNameList();
		} else {
			return false;
		}
		// Because null is passed as the fallback, getFirstName returns null only when no name in
		// the list is accepted, which is what this method tests.
		return NlpHelpUtil.getFirstName(names, null) == null;
	}

	/**
	 * 显示的文字，参数名可省略时加注释
	 */
	String getDispText() {
		String name = getName();
		// For example, a parameter with ID "n" and no accepted names shows as "(n)":
		// mustOmitParamName holds, and getName falls back to the ID.
		if (isNeedRender() && (canOmitParamName() || mustOmitParamName())) {
			return "(" + name + ")";
		}
		return name;
	}

	Icon getDispIcon() {
		String url = IMG;
		// The root gets the root image whatever its type. A text node has no case of its own and
		// gets the folder image through the default branch.
		if (isRoot()) {
			url += "treeroot.gif";
		} else {
			switch (type) {
			case TYPE_FUNCTION:
				url += "treeview.gif";
				break;
			case TYPE_METHOD:
				url += "m_dataset.gif";
				break;
			case TYPE_PARAM:
				url += "treeparam.gif";
				break;
			case TYPE_ENUM_ITEM:
			case TYPE_FORMAT:
				url += "treecolumn.gif";
				break;
			case TYPE_TABLE_FIELD:
				url += "tree4.gif";
				break;
			default:
				url += "treefolder.gif";
			}
		}
		return GM.getImageIcon(url);
	}

	public String toString() {
		return getName();
	}
}
