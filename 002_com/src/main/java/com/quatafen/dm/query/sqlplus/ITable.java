/*
 * Serves as the base for table sources in a select, tied to the owning Select for its context and
 * nesting level. It collects per-table state: alias, join path, primary key, sorted fields and a
 * filter string. getData() fetches the rows through the subclass's getData(null) and then applies
 * the collected filter. isPrimaryKey and isSortedFields let callers check whether chosen
 * expressions line up with the key or the sort order.
 */
package com.quatafen.dm.query.sqlplus;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;

import java.util.ArrayList;

abstract class ITable {
	protected Select select;
	protected String aliasName;
	protected String joinFieldName;
	protected String[] sortedFieldNames;
	protected String[] primaryKey;
	protected String filter;

	public ITable(Select select) {
		this.select = select;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public String getJoinFieldName() {
		return joinFieldName;
	}

	/**
	 * Each new name is prepended as an outer path segment: setting "a" and then "b" yields "b.a".
	 */
	public void setJoinFieldName(String joinFieldName) {
		if (this.joinFieldName == null) {
			this.joinFieldName = joinFieldName;
		} else {
			this.joinFieldName = joinFieldName + "."
					+ this.joinFieldName;
		}
	}

	/**
	 * Reports the nesting level of the owning Select.
	 */
	int getSelectLevel() {
		return select.getLevel();
	}

	public abstract DataStruct getDataStruct();

	/**
	 * The base version adds only this table to the caller's list.
	 */
	public void getAllTables(ArrayList<ITable> ayTables) {
		ayTables.add(this);
	}

	public abstract ITable getTable(String name);

	public abstract ITable getTable(String name, String alias);

	public abstract void addUsedField(String fieldName);

	/**
	 * 获取主键字段
	 */
	public String[] getPrimaryKey() {
		return primaryKey;
	}

	/**
	 * 获取有序字段
	 */
	public String[] getSortedFieldNames() {
		return sortedFieldNames;
	}

	/**
	 * 返回有序表，默认为自身
	 */
	public ITable getSortedTable() {
		return this;
	}

	public String getFilter() {
		return filter;
	}

	public void clearFilter() {
		filter = null;
	}

	/**
	 * Filters are combined with AND: adding "x>1" and then "y<2" gives "x>1&&y<2". clearFilter
	 * resets this to no filter.
	 */
	public void addFilter(String exp) {
		if (filter == null) {
			filter = exp;
		} else {
			filter += ("&&" + exp);
		}
	}

	/**
	 * 获取数据，如有过滤表达式则先用它过滤
	 */
	public Object getData() {
		if (filter == null) {
			return getData(null);
		} else {
			Object obj = getData(null);
			Context ctx = select.getContext();

			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				
				Expression filter_exp = new Expression(ctx, filter);
				return seq.select(filter_exp, null, ctx);
			} else if (obj instanceof ICursor) {
				ICursor cursor = (ICursor) obj;
				
				Expression filter_exp = new Expression(ctx, filter);
				return cursor.select(null, filter_exp, null, ctx);
			}
			return null;
		}
	}

	public abstract Object getData(Select.Exp intputMems);

	/**
	 * 判断当前表的选择是否属于主键的
	 */
	public boolean isPrimaryKey(Expression[] selectedCmp) {
		if (primaryKey != null && primaryKey.length == selectedCmp.length) {
			int len = selectedCmp.length;
			boolean[] isUsed = new boolean[len];
			DataStruct ds = new DataStruct(primaryKey);
			for (Expression exp : selectedCmp) {
				int findex = exp.getFieldIndex(ds);
				if (findex == -1) {
					return false;
				} else if (isUsed[findex]) {
					return false;
				} else {
					isUsed[findex] = true;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 判断当前表的选择是否属于有序字段
	 */
	public boolean isSortedFields(Expression[] selectedCmp) {
		if (selectedCmp == null || sortedFieldNames == null) {
			return false;
		} else if (sortedFieldNames.length < selectedCmp.length) {
			return false;
		} else {
			int len = selectedCmp.length;
			boolean[] isUsed = new boolean[len];
			DataStruct ds = new DataStruct(sortedFieldNames);
			for (Expression exp : selectedCmp) {
				int findex = exp.getFieldIndex(ds);
				if (findex == -1 || findex >= len) {
					return false;
				} else if (isUsed[findex]) {
					return false;
				} else {
					isUsed[findex] = true;
				}
			}
			return true;
		}
	}
}
