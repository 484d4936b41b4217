/*
 * Ties a parsed Phrase to the query pieces built from it: an expression string (mql), the fields
 * it touches, an optional filter description and the phrase infos joined onto it. conj merges
 * another PhraseInfo into this one by joining the expressions with AND or OR and adding that
 * info's fields that are not already listed. Whether where is set, together with phrase.isAggr(),
 * decides if the info counts as a WHERE or a HAVING filter. setTableAliasName and toFieldJSON then
 * rewrite or write out the expression and the fields.
 */
package com.quatafen.nlq.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.lexicon.TableView;

import java.util.ArrayList;

/**
 * 词组信息
 *
 */
class PhraseInfo {
	/**
	 * Must be non-null, because the constructors and the type and aggregate queries all
	 * dereference it.
	 */
	private Phrase phrase;//词组对象
	
	//和本词组相关的字段
	private ArrayList<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();
	
	//过滤条件描述
	private String where;
	
	//连接,例如：深圳省(and(深圳市))
	private ArrayList<PhraseInfo> conjPhraseInfoList;
	
	//字段词组对象引用的表视图
	private TableView tableView;
	
	/**
	 * Leaves mql null. A later conj then sets it to the other expression in parentheses.
	 */
	public PhraseInfo(Phrase phrase) {
		this.phrase = phrase;
		this.tableView = phrase.getTableView();
	}

	public PhraseInfo(Phrase phrase, String mql) {
		this.phrase = phrase;
		this.mql = mql;
		this.tableView = phrase.getTableView();
	}
	
	public TableView getTableView() {
		return tableView;
	}

	public void setTableView(TableView tableView) {
		this.tableView = tableView;
	}

	public FieldInfo getFieldInfo() {
		return fieldInfoList.get(0);
	}
	
	public ArrayList<FieldInfo> getFieldInfoList() {
		return fieldInfoList;
	}
	
	public String getWhere() {
		return where;
	}
	
	public void setWhere(String where) {
		this.where = where;
	}
	
	public boolean isAggrField() {
		return phrase.isAggr();
	}
	
	/**
	 * 是否是filter条件
	 */
	public boolean isFilter() {
		if (where != null) return true;
		return false;
	}
	
	/**
	 * 是否是where条件
	 */
	public boolean isWhere() {
		// With where set, an aggregate phrase makes this a HAVING filter and a non-aggregate one
		// makes it a WHERE filter. Both tests are false when where is null.
		if (where != null && phrase.isAggr() == false) return true;
		return false;
	}
	
	/**
	 * 是否是having条件
	 */
	public boolean isHaving() {
		if (where != null && phrase.isAggr()) return true;
		return false;
	}
	
	public int getType() {
		return phrase.getType();
	}
	
	public void addFieldInfo(FieldInfo fieldInfo) {
		this.fieldInfoList.add(fieldInfo);
	}
	
	/**
	 * Appends every field of pi with no duplicate check, unlike conj.
	 */
	public void addFieldInfo(PhraseInfo pi) {
		fieldInfoList.addAll(pi.fieldInfoList);
	}
	
	public Phrase getPhrase() {
		return phrase;
	}
	
	public TableEntityPhrase getTableEntityPhrase() {
		return phrase.getTableEntityPhrase();
	}
	
	//DQL
	private String mql;
	
	/**
	 * 获取MQL表达式
	 */
	public String getMQL() {
		return mql;
	}
	
	/**
	 * 一个词组和另一个词组连接
	 */
	public void conj(PhraseInfo other, int relation) {
		if (conjPhraseInfoList == null) {
			conjPhraseInfoList = new ArrayList<PhraseInfo>();
		}
		
		// Takes the other side's table view only when this info has none of its own.
		if (tableView == null) {
			tableView = other.tableView;
		}
		
		String conj;
		// 0 means AND; any other relation value means OR.
		if (relation == 0) {
			conj = " AND ";
		} else {
			conj = " OR ";
		}
		
		// For example, mql "a>1", other.mql "b<2" and relation 0 give "a>1 AND (b<2)". With mql
		// null the result is just "(b<2)". Only the other side is wrapped in parentheses.
		if (mql == null) {
			mql = '(' + other.mql + ')';
		} else {
			String mql = this.mql;
			this.mql = mql + conj + '(' + other.mql + ')';
		}
		
		conjPhraseInfoList.add(other);
		
		ArrayList<FieldInfo> fieldInfoList = this.fieldInfoList;
		// size is read before the loop, so each incoming field is compared only with fields that
		// were here before this call. Duplicates inside other's own list are all added.
		int size = fieldInfoList.size();
		for (FieldInfo fi : other.fieldInfoList) {
			// The labeled block lets break find skip the add as soon as an equal field is found.
			find:
			{
				for (int i = 0; i < size; ++i) {
					if (fieldInfoList.get(i).isEquals(fi)) {
						break find;
					}
				}

				fieldInfoList.add(fi);
			}
		}
	}
	
	/**
	 * Rewrites the table name in the expression and in each field. Infos held in
	 * conjPhraseInfoList are not visited here.
	 */
	public void setTableAliasName(String tableName, String aliasName) {
		mql = Tokenizer.replaceTable(mql, tableName, aliasName);
		for (FieldInfo fi : fieldInfoList) {
			fi.setTableAliasName(tableName, aliasName);
		}
	}
	
	public void toFieldJSON(StringBuffer sb, boolean selectWhere) {
		int fieldCount = fieldInfoList.size();
		// Fields are separated by commas with no surrounding brackets, and each one receives this
		// info's where text.
		for (int i = 0; i < fieldCount; ++i) {
			if (i > 0) sb.append(",");
			fieldInfoList.get(i).toFieldJSON(sb, selectWhere, where);
		}
	}

	/**
	 * 判断是否是相同的字段过滤条件
	 */
	public boolean isSameFieldFilter(PhraseInfo pi) {
		// True only when both infos have exactly one field on the same FieldView instance, both
		// phrases are AbstractValuePhrase, and both share the same limit-phrase instance.
		if (fieldInfoList.size() != 1 || pi.fieldInfoList.size() != 1 ||
			fieldInfoList.get(0).getFieldView() != pi.fieldInfoList.get(0).getFieldView() ||
			!(phrase instanceof AbstractValuePhrase) ||
			!(pi.phrase instanceof AbstractValuePhrase)) {
			return false;
		}
		
		AbstractValuePhrase vp1 = (AbstractValuePhrase) phrase;
		AbstractValuePhrase vp2 = (AbstractValuePhrase) pi.phrase;
		if (vp1.getLimitPhrase() == vp2.getLimitPhrase()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 字段列表是否相同
	 */
	public boolean isEqualFields(PhraseInfo pi) {
		ArrayList<FieldInfo> fieldInfoList2 = pi.fieldInfoList;
		int fcount = fieldInfoList2.size();
		if (fieldInfoList.size() != fcount) {
			return false;
		}
		
		// The comparison depends on order: the same fields in a different order count as unequal.
		for (int i = 0; i < fcount; ++i) {
			if (!fieldInfoList.get(i).isEquals(fieldInfoList2.get(i))) {
				return false;
			}
		}
		
		return true;
	}

	public ArrayList<PhraseInfo> getConjPhraseInfoList() {
		return conjPhraseInfoList;
	}
}
