/*
 * Describes a flow step that groups the data of the step named lastName and builds the grouping
 * expression. getSPLExp uses group when detail rows are kept, groupx when isCursor is true, and
 * groups otherwise. It then appends the option, the group fields and, unless the option contains
 * 1, the aggregate terms with their aliases. With details, each aggregate gets a ~. prefix and the
 * detail rows are added under the DETAILS name.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.step.dialog.DialogGroup;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * 分组节点
 *
 */
public class Group extends Step {
	/**
	 * Label for the detail column, chosen once from the interface language when the class loads.
	 */
	public static String DETAILS = GM.isChineseLanguage()?"明细":"Details";
	/**
	 * 分组字段
	 */
	ArrayList<String> groupFields = null;
	/**
	 * 聚合字段
	 */
	ArrayList<String> aggregateFields = null;
	/**
	 * 字段别名
	 */
	ArrayList<String> aggregateAlias = null;
	/**
	 * 选项
	 */
	String option = null;
	/**
	 * 是否含有明细数据
	 */
	boolean hasDetails = false;

	/**
	 * 是否含有明细数据
	 * 
	 * @return
	 */
	public boolean hasDetails() {
		return hasDetails;
	}

	/**
	 * 设置是否含有明细数据
	 * 
	 * @param b
	 */
	public void setHasDetails(boolean b) {
		hasDetails = b;
	}

	/**
	 * 取得分组字段
	 * 
	 * @return
	 */
	public ArrayList<String> getGroupFields() {
		return groupFields;
	}

	/**
	 * 设置分组字段
	 * 
	 * @param groupFields
	 */
	public void setGroupFields(ArrayList<String> groupFields) {
		this.groupFields = groupFields;
	}

	/**
	 * 取得聚合字段
	 * 
	 * @return
	 */
	public ArrayList<String> getAggregateFields() {
		return aggregateFields;
	}

	/**
	 * 设置聚合字段
	 * 
	 * @param aggregateFields
	 */
	public void setAggregateFields(ArrayList<String> aggregateFields) {
		this.aggregateFields = aggregateFields;
	}

	/**
	 * 取得字段别名
	 * 
	 * @return
	 */
	public ArrayList<String> getAggregateAlias() {
		return aggregateAlias;
	}

	/**
	 * 设置字段别名
	 * 
	 * @param aggregateAlias
	 */
	public void setAggregateAlias(ArrayList<String> aggregateAlias) {
		this.aggregateAlias = aggregateAlias;
	}

	/**
	 * 设置选项
	 * 
	 * @param o
	 */
	public void setOption(String o) {
		this.option = o;
	}

	/**
	 * 取得选项
	 * 
	 * @return
	 */
	public String getOption() {
		return option;
	}

	/**
	 * 获取节点的默认表达式
	 * 
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(lastName);
		// hasDetails is checked before the cursor test, so a step with details always uses group.
		if (hasDetails) {
			str.append(".group");
		} else if (isCursor()) {
			str.append(".groupx");
		} else {
			str.append(".groups");
		}

		if (StringUtils.isValidString(option)) {
			str.append("@" + option);
		}
		str.append("(");
		if (groupFields != null) {
			int size = groupFields.size();
			for (int i = 0; i < size; i++) {
				if (i > 0)
					str.append(",");
				String field = groupFields.get(i);
				str.append(field);
			}
		}
		// An option containing 1 drops the ; and the whole aggregate section, leaving only the
		// group fields.
		if (option == null || option.indexOf("1") < 0) {
			str.append(";");
			StringBuffer outFields = new StringBuffer();
			int size = aggregateFields == null ? 0 : aggregateFields.size();
			for (int i = 0; i < size; i++) {
				if (i > 0)
					outFields.append(",");
				if (hasDetails)
					outFields.append("~.");
				String field = aggregateFields.get(i);
				outFields.append(field + ":");
				// aggregateAlias must have an entry at every index used in aggregateFields.
				String alias = aggregateAlias.get(i);
				outFields.append(alias);
			}
			// With input A, group field dept, aggregate sum(amt) aliased total and details on, the
			// result is A.group(dept;~.sum(amt):total,~:Details) in English. Without details on a
			// non-cursor input it is A.groups(dept;sum(amt):total).
			if (hasDetails) {
				if (size > 0) {
					outFields.append(",");
				}
				outFields.append("~:" + DETAILS);
			}
			str.append(outFields);
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * 克隆节点属性
	 * 
	 * @param g
	 */
	public void clone(Group g) {
		super.clone(g);
		// Lists are shared by reference with the copy.
		g.setGroupFields(groupFields);
		g.setAggregateFields(aggregateFields);
		g.setAggregateAlias(aggregateAlias);
		g.setHasDetails(hasDetails);
		g.setOption(option);
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		Group g = new Group();
		this.clone(g);
		return g;
	}

	/**
	 * 获取节点的类型
	 * 
	 * @return
	 */
	public String getType() {
		return Step.GROUP;
	}

	/**
	 * 获取节点属性编辑器
	 */
	@Override
	public IStepEditor getEditor() {
		return new DialogGroup();
	}
}
