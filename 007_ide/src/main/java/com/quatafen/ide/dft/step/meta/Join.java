/*
 * Describes a flow step that joins several named data sets on key fields and selects output
 * fields. getReferenceNames adds the joined tables to the names the base step reports. getSPLExp
 * writes a join or joinx call with one table:table,keys segment per table, followed by a new(...)
 * field list. The table, key, field and alias lists are read together by index, so they must line
 * up.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogJoin;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * 连接节点
 *
 */
public class Join extends Step {
	/**
	 * 表
	 */
	ArrayList<String> tableNames;
	/**
	 * 连接字段
	 */
	ArrayList<ArrayList<String>> joinKeys;
	/**
	 * 连接类型
	 */
	int joinType = 1;
	/**
	 * 字段
	 */
	ArrayList<String> fieldNames = null;
	/**
	 * Read alongside fieldNames at each index. An empty or invalid alias omits the :alias part.
	 */
	ArrayList<String> fieldAlias = null;
	String option = null;

	/**
	 * 取得引用的数据集名称
	 * @return
	 */
	public ArrayList<String> getReferenceNames() {
		ArrayList<String> rNames = super.getReferenceNames();
		// tableNames must be non-null here, because addAll reads it.
		rNames.addAll(tableNames);
		return rNames;
	}
	
	/**
	 * 设置表
	 * @param names
	 */
	public void setTableNames(ArrayList<String> names){
		this.tableNames = names;
	}
	
	/**
	 * 取得表
	 * @return
	 */
	public ArrayList<String> getTableNames() {
		return tableNames;
	}

	/**
	 * 设置连接字段
	 * @param keys
	 */
	public void setJoinKeys(ArrayList<ArrayList<String>> keys) {
		this.joinKeys = keys;
	}

	/**
	 * 取得连接字段
	 * @return
	 */
	public ArrayList<ArrayList<String>> getJoinKeys() {
		return joinKeys;
	}

	/**
	 * 取得连接类型
	 * @return
	 */
	public int getJoinType() {
		return joinType;
	}

	/**
	 * 设置连接类型
	 * @param joinType
	 */
	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}

	/**
	 * 取得字段
	 * @return
	 */
	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}

	/**
	 * 设置字段
	 * @param fieldNames
	 */
	public void setFieldNames(ArrayList<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	/**
	 * 取得字段别名
	 * @return
	 */
	public ArrayList<String> getFieldAlias() {
		return fieldAlias;
	}

	/**
	 * 设置字段别名
	 * @param fieldAlias
	 */
	public void setFieldAlias(ArrayList<String> fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	/**
	 * 设置选项
	 * @param o
	 */
	public void setOption(String o) {
		this.option = o;
	}

	/**
	 * 取得选项
	 * @return
	 */
	public String getOption() {
		return option;
	}

	/**
	 * 返回表达式
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// joinx is used when hasCursor reports a cursor among the joined tables in es.
		if (hasCursor(tableNames, es)) {
			str.append("joinx");
		} else {
			str.append("join");
		}
		// Only joinType 0 adds @1. The default 1, and any other value, give a plain call.
		if (joinType == 0) { // 左连接
			str.append("@1");
		}
		str.append("(");
		int size = tableNames.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				str.append(";");
			String table = tableNames.get(i);
			str.append(table + ":" + table);
			// joinKeys needs one key list per table, in the same order as tableNames.
			ArrayList<String> keys = joinKeys.get(i);
			int n = keys.size();
			for (int j = 0; j < n; j++) {
				str.append(",");
				str.append(keys.get(j));
			}
		}
		// For tables A and B with keys id and aid, and field A.name aliased n, the result is
		// join(A:A,id;B:B,aid).new(~.A.name:n).
		str.append(").new(");
		size = fieldNames.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				str.append(",");
			String field = fieldNames.get(i);
			String alia = fieldAlias.get(i);
			str.append("~." + field);
			if (StringUtils.isValidString(alia)) {
				str.append(":");
				str.append(alia);
			}
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * 克隆节点属性
	 * @param j
	 */
	public void clone(Join j) {
		super.clone(j);
		// Lists are shared by reference with the copy.
		j.setTableNames(tableNames);
		j.setJoinKeys(joinKeys);
		j.setJoinType(joinType);
		j.setFieldNames(fieldNames);
		j.setFieldAlias(fieldAlias);
		j.setOption(option);
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		Join j = new Join();
		this.clone(j);
		return j;
	}

	/**
	 * 获取节点的类型
	 * @return
	 */
	public String getType() {
		return Step.JOIN;
	}

	/**
	 * 获取节点属性编辑器
	 */
	@Override
	public IStepEditor getEditor() {
		return new DialogJoin();
	}
}
