/*
 * Describes one output column of a search: the field view it came from, its expression, its alias,
 * an optional dimension and an optional aggregate name. Phrases build these objects, and table
 * aliases can later be rewritten into the expression. The instance and static helpers render the
 * hand-built JSON with unquoted keys that the interface uses.
 */
package com.quatafen.nlq.search;

import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.metadata.Field;

// 字段的列信息
class FieldInfo {
	private IFieldView fieldView; // 字段视图
	private Field dim;// 属于的维度，null表示不属于维度
	private String fieldExp; // 字段表达式
	private String aliasName; // 别名
	private String aggr; // 聚合函数名称，null表示不带聚合函数
	private FieldView leftFieldView; // 将fieldView作为了联机表后面对应的别名

	public FieldInfo(IFieldView fieldView, String fieldExp, String aliasName) {
		this.fieldView = fieldView;
		this.fieldExp = fieldExp;
		this.aliasName = aliasName;
	}

	public FieldInfo(IFieldView fieldView, Field dim, String fieldExp, String aliasName) {
		this.fieldView = fieldView;
		this.dim = dim;
		this.fieldExp = fieldExp;
		this.aliasName = aliasName;
	}

	public TableView getTableView() {
		return fieldView.getTableView();
	}

	public void setDim(Field dim) {
		this.dim = dim;
	}

	public void setAggr(String aggr) {
		this.aggr = aggr;
	}

	/**
	 * 通过FieldPhrase传过来的FieldInfo，有fieldView属性。
	 * TablePhrase传过来的FieldInfo，没有fieldView属性
	 */
	public IFieldView getFieldView() {
		return fieldView;
	}

	// 取得表达式，可以不带表名，例如Country
	public String getFieldExp() {
		return fieldExp;
	}

	// 取得别名
	public String getAliasName() {
		return aliasName;
	}

	// 替换字段列中的表别名。如果字段是表项，直接表别名与表项的别名相同，否则不同
	public void setTableAliasName(String tableName, String aliasName) {
		// Rewrites the stored expression in place through Tokenizer, so a later call works on the
		// already rewritten text.
		fieldExp = Tokenizer.replaceTable(fieldExp, tableName, aliasName);
	}

	public FieldView getLeftFieldView() {
		return leftFieldView;
	}

	// 设置fieldView作为了联机表后面的别名
	public void setLeftFieldView(FieldView leftFieldView) {
		this.leftFieldView = leftFieldView;
	}

	// 判断是否字段相同（字段是否取自相同的表且表达式相同）
	public boolean isEquals(FieldInfo fi) {
		// Views are compared by reference, so two infos built from distinct but equal view objects
		// are unequal; expressions are compared by text.
		if (fieldView == fi.fieldView && fieldExp.equals(fi.fieldExp)) return true;
		return false;
	}

	// 得到维度名称。使用维度相关表的名称
	public static String getDimName(Field dim) {
		// dim must be non-null; the name comes from the table that the dimension field belongs to.
		return dim.getTable().getName();
	}

	// 维度的JSON格式
	public static String toDimJSON(Field dim) {
		if (dim != null) {
			return "\"" + getDimName(dim) + "\"";
		} else {
			return "null";
		}
	}

	// 关联列的JSON格式
	public static String toOnJSON(Field dim, String field) {
		return "{name:\"" + field + "\",dim:\"" + getDimName(dim) + "\"}";
	}

	// 返回界面上使用的字段字符串
	private String getColumnName() {
		// With a join view set, the column reads "left.field" from the names of leftFieldView and
		// fieldView. Otherwise it is the view name, or the alias when there is no view, as for
		// infos coming from table phrases.
		if (leftFieldView == null) {
			if (fieldView != null) {
				return fieldView.getName();
			} else {
				return aliasName;
			}
		} else {
			return leftFieldView.getName() + '.' + fieldView.getName();
		}
	}
	
	// 字段的JSON格式
	public void toFieldJSON(StringBuffer sb, boolean selectWhere, String where) {
		sb.append("{name:\"");
		sb.append(aliasName);
		sb.append("\", column:\"");
		sb.append(getColumnName());
		sb.append("\", dim:");
		sb.append(toDimJSON(dim));
		// A column is marked unselected only when it has no aggregate, carries a where condition
		// and selectWhere is false; e.g. aggr null, where "x>1" and selectWhere false give
		// select:false,sum:null,where:"x>1".
		if (aggr == null && where != null && !selectWhere) {
			sb.append(",select:false,sum:");
		} else {
			sb.append(",select:true,sum:");
		}
		if (aggr != null) {
			sb.append("\"" + aggr + "\",where:");			
		} else {
			sb.append("null,where:");
		}
		if (where == null) {
			sb.append("null}");
		} else {
			sb.append("\"" + where + "\"}");
		}
	}
	
	// 字段视图的完整字段JSON定义
	public static String toFieldJSON(FieldView fieldView) {
		String json =  "{name:\"" + fieldView.getName() + "\", column:\"" + fieldView.getName();
		json += "\", dim:";
		json += toDimJSON(fieldView.getDim());
		json += ",select:true,sum:null,where:null}";
		return json;		
	}
	
	// by字段的JSON格式，这里只构造字段名，例如"ORDERS_ORDER"，而不是构造完整的字段JSON定义
	public static String toByJSON(FieldView fieldView) {
		return "" + '"' + fieldView.getName() + '"';		
	}
}
