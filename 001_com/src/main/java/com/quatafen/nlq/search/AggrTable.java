/*
 * Groups aggregation phrases that can be computed together over one table in a single grouped
 * subquery. Each instance starts from one field phrase, and the caller sets its group-by fields,
 * where conditions and alias. isCompatible decides whether two instances may be merged with
 * combine. The output methods build the WHERE clause from non-aggregate conditions plus any custom
 * table filter, the HAVING clause from aggregate conditions, the group-by JSON, and per-phrase
 * expressions qualified by the alias.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.TableView;

import java.util.ArrayList;

/**
 * 在一个分组中具有对应关系的数据表单元
 *
 */
class AggrTable { 

	private TableView tableView; // 数据表视图
	private TableEntityPhrase tablePhrase = null; // 数据表实体语义短语，为空表示不是自定义数据表
	private ArrayList<AbstractFieldPhrase> aggrPhraseList = new ArrayList<>(); // 聚合语义短语列表
	private FieldView[] byFieldViews; // 分组字段视图列表
	private String[] byFieldExps; // 分组字段表达式列表

	private ArrayList<PhraseInfo> whereList = new ArrayList<>(); // groupby前的where表达式列表
	private String aliasName; // 数据表别名
	private ArrayList<PhraseInfo> aggrPhraseInfoList = new ArrayList<>(); // 聚合Phrase表达式列表

	/**
	 * tablePhrase comes from the first phrase and is null when that phrase has no table entity.
	 */
	public AggrTable(TableView tableView, AbstractFieldPhrase phrase) {
		this.tableView = tableView;
		this.aggrPhraseList.add(phrase);

		tablePhrase = phrase.getTableEntityPhrase();
	}

	public String getTableName() {
		return tableView.getTableName();
	}

	public TableView getTableView() {
		return tableView;
	}
	
	public String getDisplayTableName() {
		if(tablePhrase == null){
			return tableView.getTableName();
		}else{
			return tablePhrase.getName();
		}
	}
	
	public void setTableView(TableView tableView){
		this.tableView = tableView;
	}

	/**
	 * Rebuilds the list on every call so the expressions use the current alias. If setAliasName
	 * has not been called, null is passed as the alias.
	 */
	public ArrayList<PhraseInfo> getAggrPhraseInfoList() {
		this.aggrPhraseInfoList = new ArrayList<>();
		for (AbstractFieldPhrase phrase : aggrPhraseList) {
			PhraseInfo pi = phrase.toAggrPhraseInfo(aliasName);
			aggrPhraseInfoList.add(pi);
		}
		return aggrPhraseInfoList;
	}

	public ArrayList<AbstractFieldPhrase> getAggrPhraseList() {
		return aggrPhraseList;
	}
	
	public void setAggrPhraseList(ArrayList<AbstractFieldPhrase> aggrPhraseList){
		this.aggrPhraseList = aggrPhraseList;
	}

	public String[] getByFieldExps() {
		return byFieldExps;
	}
	public FieldView[] getByFieldViews(){
		return byFieldViews;
	}

	public void setByFields(FieldView[] byFieldViews, String[] byFieldExps) {
		this.byFieldViews = byFieldViews;
		this.byFieldExps = byFieldExps;
	}

	public ArrayList<PhraseInfo> getWhereList() {
		return whereList;
	}

	public void addWhere(PhraseInfo pi) {
		whereList.add(pi);
	}

	public String getAliasName() {
		return aliasName;
	}

	/**
	 * For example, index 2 gives table_alias_name_2.
	 */
	public void setAliasName(int tableIndex) {
		aliasName = "table_alias_name_" + tableIndex;
	}

	public boolean isCompatible(AggrTable table) {
		if (tableView != table.tableView) { // 一个分组中的数据表必须是同一个表
			return false;
		}
		if (tablePhrase != null && table.tablePhrase != null) { // 自定义表和基础表的过滤条件相同时才能放到一个组
			if (tablePhrase != table.tablePhrase) {
				return false;
			}
		}

		if (table.byFieldViews != null) { // 分组字段视图相同
			int fieldCount = table.byFieldViews.length;
			// Indexes this.byFieldViews with the other table's length, so this side must already
			// hold group-by fields at least that long. Fields are compared by identity.
			for (int i = 0; i < fieldCount; i++) {
				if (byFieldViews[i] != table.byFieldViews[i]) {
					return false;
				}
			}
		}

		// The where lists must have the same size, and their pairs are compared index by index
		// with isEqualFields, so order matters.
		ArrayList<PhraseInfo> otherWhereList = table.whereList; 
		int count = otherWhereList.size();
		if (whereList.size() != count) { 
			return false;
		}
		for (int i = 0; i < count; i++) {
			PhraseInfo pi1 = whereList.get(i);
			PhraseInfo pi2 = otherWhereList.get(i);
			if (pi1.isEqualFields(pi2) == false) { //同一个的字段表必须所有引用的字段完全相同
				return false;
			}
		}
		return true;
	}

	/**
	 * Merges the phrase lists without calling isCompatible itself. It keeps this table's entity
	 * phrase and adopts the other's only when this one has none.
	 */
	public void combine(AggrTable table) { 
		this.aggrPhraseList.addAll(table.aggrPhraseList);
		if (this.tablePhrase == null) {
			this.tablePhrase = table.tablePhrase;
		}
	}

	/**
	 * Each non-aggregate condition is wrapped in parentheses and joined with AND, for example
	 * (a>1) AND (b=2). The custom table's filter is appended the same way. Returns null when there
	 * is nothing to filter.
	 */
	public String getWhereMQL() {
		String where = null;
		for (PhraseInfo phraseInfo : whereList) {
			if (phraseInfo.isAggrField() == false) {
				if (where == null) {
					where = "(" + phraseInfo.getMQL() + ')';
				} else {
					where += " AND (" + phraseInfo.getMQL() + ')';
				}
			}
		}

		if (tablePhrase != null) { // 考虑自定义数据表
			String filter = tablePhrase.getFilter();
			if (filter != null) {
				if (where == null) {
					where = "(" + filter + ')';
				} else {
					where += " AND (" + filter + ')';
				}
			}
		}
		return where;
	}

	/**
	 * Same joining as getWhereMQL, but it takes only aggregate conditions and adds no table
	 * filter. Returns null when there are none.
	 */
	public String getHavingMQL() {
		String where = null;
		for (PhraseInfo phraseInfo : whereList) {
			if (phraseInfo.isAggrField()) {
				if (where == null) {
					where = "(" + phraseInfo.getMQL() + ')';
				} else {
					where += " AND (" + phraseInfo.getMQL() + ')';
				}
			}
		}

		return where;
	}

	/**
	 * Returns null when no group-by fields are set. An empty array gives "[]".
	 */
	public String getByJSON() {
		if(byFieldViews == null){
			return null;
		}
		// Each field is rendered with FieldInfo.toByJSON and joined by commas, so two fields give
		// [f1,f2].
		String json = null;
		for (FieldView fieldView : byFieldViews) {
			if (json == null) {
				json = "[";
			} else {
				json += ',';
			}
			json += FieldInfo.toByJSON(fieldView);
		}
		json = (json == null ? "[" : json) + ']';
		return json;
	}

}
