/*
 * Tree node that stores its display name as the user object and one of three kinds: root, table or
 * field. Field nodes build an EnumField from their parent's name and their own, and each kind
 * chooses its own icon.
 */
package com.quatafen.ide.dft.etl.control;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.meta.EnumField;
import com.quatafen.ide.dft.step.meta.Step;

import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 节点类
 *
 */
public class FieldNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 1L;
	// 根目录
	public static final int TYPE_ROOT = 1;
	// 表
	public static final int TYPE_TABLE = 2;
	// 字段
	public static final int TYPE_FIELD = 3;

	private int type = TYPE_ROOT;

	public FieldNode(String name, int type) {
		this.type = type;
		this.setUserObject(name);
	}

	public int getType() {
		return type;
	}

	/**
	 * Only field nodes return a value, and the parent must be a FieldNode. The parent's name goes
	 * first, so field "ID" under "Orders" gives EnumField("Orders", "ID").
	 */
	public EnumField getEnumField() {
		if (type != TYPE_FIELD)
			return null;
		FieldNode pNode = (FieldNode) this.getParent();
		return new EnumField(pNode.getName(), this.getName());
	}

	public boolean isEmpty() {
		if (this.getChildCount() > 0)
			return false;
		return true;
	}

	/**
	 * Root and field icons are files under DFT.IMAGE_SRC, while the table icon is the shared table
	 * step icon.
	 */
	public ImageIcon getDispIcon() {
		String icon = "";
		switch (type) {
		case TYPE_ROOT:
			icon = "root.gif";
			break;
		case TYPE_TABLE:
			return Step.getStepImageIcon(Step.TABLE);
		case TYPE_FIELD:
			icon = "field.gif";
			break;
		}
		String url = DFT.IMAGE_SRC;
		return GM.getImageIcon(url + icon);
	}

	public String getName() {
		return toString();
	}

	/**
	 * The cast relies on the user object being the String set by the constructor.
	 */
	public String toString() {
		Object obj = this.getUserObject();
		return (String) obj;
	}

}
