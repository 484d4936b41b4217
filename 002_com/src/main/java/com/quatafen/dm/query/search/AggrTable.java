/*
 * Groups aggregation phrases that share a start table, grouping fields and condition, so they can
 * be computed together under one alias. The table is fixed by the first phrase. isCompatible
 * decides whether another phrase or table can join, and setAliasName then rewrites the table name
 * to the alias in every phrase, grouping field and condition.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;

/* 表聚合信息
 */
class AggrTable {
	private Table table;  //表对象，取自第一个聚合短语的起始表
	private String aliasName; //分表别名
	private ArrayList<PhraseInfo> aggrList = new ArrayList<PhraseInfo>(); //聚合短语列表
	private String []byFields; //分组值集合
	private String where; //查询条件
	
	public AggrTable(PhraseInfo aggr, String []byFields, String where) {
		table = aggr.getStartTable();
		aggrList.add(aggr);
		this.byFields = byFields;
		this.where = where;
	}
	
	public ArrayList<PhraseInfo> getAggrList() {
		return aggrList;
	}
	
	public void addAggrPhrase(PhraseInfo aggr) {
		aggrList.add(aggr);
	}
	
	public String getAliasName() {
		return aliasName;
	}
	
	public void setAliasName(String alias) {
		// Call this after all phrases are added, because phrases added later keep the original
		// table name. byFields is rewritten in place, so the array given to the constructor
		// changes as well.
		aliasName = alias;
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
	
	public Table getTable() {
		return table;
	}
	
	public String []getByFields() {
		return byFields;
	}
	
	public String getWhere() {
		return where;
	}
	
	//检查是否相容
	public boolean isCompatible(PhraseInfo aggr) {
		// The start table must be the same object. A phrase without a field view, or a group with
		// none yet, always fits; otherwise the first non-null view in the list must be the same
		// view or share its field cluster.
		if (table != aggr.getStartTable()) {
			return false;
		} else if (aggr.getFieldView() == null) {
			return true;
		} else {
			 FieldView fv1 = null;
			 for (PhraseInfo pi : aggrList) {
				 fv1 = pi.getFieldView();
				 if (fv1 != null) break;
			 }
			 
			 if (fv1 == null) return true;
			 
			 FieldView fv2 = aggr.getFieldView();
			 if (fv1 == fv2 || fv1.getFieldCluster() == fv2.getFieldCluster()) {
				 return true;
			 } else {
				 return false;
			 }
		}
	}
	
	//检查是否相容
	public boolean isCompatible(AggrTable aggr) {
		// Tables are compared by identity and grouping fields in order, so {a,b} against {b,a} is
		// incompatible. Conditions must be equal or both null.
		if (table != aggr.table) {
			return false;
		}
		
		String [] byFields2 = aggr.byFields;
		int count = byFields2.length;
		if (byFields.length != count) return false;
		for (int i = 0; i < count; i++) {
			if (!byFields[i].equals(byFields2[i])) return false;
		}
		
		String where2 = aggr.where;
		if (where == null) {
			if (where2 == null) {
				return true;
			} else {
				return false;
			}
		} else if (where2 == null) {
			return false;
		} else if (where2.equals(where)) {
			return true;
		} else {
			return false;
		}
	}
}
