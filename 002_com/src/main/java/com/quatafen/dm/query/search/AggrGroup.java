package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/**
 * 聚合分组
 *
 */
class AggrGroup {
	private Table table; // 聚合表
	private String aliasName; // 聚合表别名
	private ArrayList<PhraseInfo> aggrList = new ArrayList<PhraseInfo>(); // 聚合列表
	private String[] byFields;
	private String where;
	
	/**
	 * 构造函数
	 * @param aggr	聚合短语
	 * @param byFields 分组字段
	 * @param where 过滤表达式
	 */
	public AggrGroup(PhraseInfo aggr, String[] byFields, String where) {
		// The group's table is fixed by its first phrase. Later phrases are checked against it by
		// isCompatible.
		table = aggr.getStartTable();
		aggrList.add(aggr);
		this.byFields = byFields;
		this.where = where;
	}
		
	/**
	 * 返回聚合短语列表
	 * @return
	 */
	public ArrayList<PhraseInfo> getAggrList() {
		return aggrList;
	}
	
	/**
	 * 添加聚合短语
	 * @param aggr
	 */
	public void addAggrPhrase(PhraseInfo aggr) {
		aggrList.add(aggr);
	}
	
	/**
	 * 返回聚合表别名
	 * @return
	 */
	public String getAliasName() {
		return aliasName;
	}

	/**
	 * 设置别名。设置别名后所有的聚合短语都应该使用别名
	 * @param aliasName
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
		// Rewrites the table name to the alias in each phrase's field expressions, in the
		// by-fields (in place) and in the where filter. The caller's byFields array is changed.
		String tableName = table.getName();
		for (PhraseInfo aggr : aggrList) {
			aggr.setTableAliasName(tableName, aliasName);
		}
		for (int i = 0; i < byFields.length; i++) {
			byFields[i] = Tokenizer.replaceTable(byFields[i], tableName, aliasName);
		}
		if (where != null) {
			where = Tokenizer.replaceTable(where, tableName, aliasName);
		}
	}
	
	/**
	 * 返回聚合表
	 * @return
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * 返回分组字段
	 * @return
	 */
	public String[] getByFields() {
		return byFields;
	}
	
	/**
	 * 返回过滤表达式
	 * @return
	 */
	public String getWhere() {
		return where;
	}
	
	/**
	 * 判断聚合短语是否可以直接加入到分组
	 * @param aggr
	 * @return
	 */
	public boolean isCompatible(PhraseInfo aggr) {
		if (table != aggr.getStartTable()) {
			return false;
		}
		// Count phrases have no field view, so a matching table is enough.
		if (aggr.getFieldView() == null) { // 计数短语，表一致即可
			return true;
		}
		
		FieldView fv1 = null;
		for (PhraseInfo pi : aggrList) {
			fv1 = pi.getFieldView();
			if (fv1 != null) {
				break;
			}
		}
		if (fv1 == null) { // 分组中的短语都是计数，因此仅表相同即可加入分组
			return true;
		}
		FieldView fv2 = aggr.getFieldView();
		// A match needs either the same field view, or field views whose field clusters are the same
		// object.
		return fv1 == fv2 || fv1.getFieldCluster() == fv2.getFieldCluster(); // 字段兼容时可以加入分组
	}
	
	/**
	 * 是否与之前的分组兼容
	 * @param ag
	 * @return
	 */
	public boolean isCompatible(AggrGroup ag) {
		if (table != ag.table) {
			return false;
		}
		// This holds the other group's by-fields, despite its name. They must match in length,
		// order and text.
		String[] thisByFields = ag.byFields;
		if (thisByFields.length != byFields.length) {
			return false;
		}
		for (int i = 0, len = thisByFields.length; i < len; i++) {
			if (!byFields[i].equals(thisByFields[i])) {
				return false;
			}
		}
		String otherWhere = ag.where;
		// The where filters must both be null, or be equal strings.
		if (where == null) {
			return otherWhere == null;
		} else {
			return otherWhere != null && otherWhere.equals(where);
		}
	}
}
