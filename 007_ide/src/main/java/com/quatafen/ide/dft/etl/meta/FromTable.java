/*
 * Describes a database-table source for an ETL step and turns it into an SPL expression that runs
 * SQL through a database cell. createSPLExp assembles the SELECT list from getSelectsExp, the FROM
 * part from getFromExp (with an optional join), the stored where text, and an ORDER BY from
 * getOrderByExp, then wraps the SQL in a query or cursor call with the where args appended.
 * getInitialFields names joined-table columns that clash with main-table columns as
 * "joinTable_col", and getSelectsExp turns that naming back into qualified, aliased SQL columns.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.etl.dialog.DialogFromTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ETL数据库表数据源
 * 
 *
 */
public class FromTable extends FromBase {
	/**
	 * 数据库名
	 */
	String db;
	/**
	 * 表名
	 */
	String table;
	/**
	 * where条件
	 */
	String where;
	/**
	 * where参数
	 */
	ArrayList<String> whereArgs;
	/**
	 * 关联表
	 */
	String joinTable;
	/**
	 * 0:left join
	 */
	int joinType = 0;
	/**
	 * 关联字段
	 */
	ArrayList<PairName> joinFields;

	public String getDB() {
		return db;
	}

	public void setDB(String db) {
		this.db = db;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public void setWhere(String where) {
		this.where = where;
	}

	public String getWhere() {
		return where;
	}

	public void setWhereArgs(ArrayList<String> wArgs) {
		this.whereArgs = wArgs;
	}

	public ArrayList<String> getWhereArgs() {
		return whereArgs;
	}

	public void setJoinTable(String joinTable) {
		this.joinTable = joinTable;
	}

	public String getJoinTable() {
		return joinTable;
	}

	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}

	public int getJoinType() {
		return joinType;
	}

	public void setJoinFields(ArrayList<PairName> joinFields) {
		this.joinFields = joinFields;
	}

	public ArrayList<PairName> getJoinFields() {
		return joinFields;
	}

	/**
	 * True only when the text before the first underscore equals joinTable, for example "j_id"
	 * with joinTable "j"; a name with no underscore, a leading underscore, or a null joinTable
	 * gives false.
	 */
	public static boolean isJoinTableField(String joinTable, String fName) {
		int sep = fName.indexOf('_');
		if (sep > 0) {
			String prefix = fName.substring(0, sep);
			if (prefix.equals(joinTable))
				return true;
		}
		return false;
	}

	/**
	 * Splits at the first underscore, so "j_id" becomes "j.id"; a name with no underscore or a
	 * leading underscore is returned unchanged.
	 */
	public static String getSelectName(String fName) {
		int sep = fName.indexOf('_');
		if (sep > 0) {
			String prefix = fName.substring(0, sep);
			String field = fName.substring(sep + 1);
			return prefix + "." + field;
		}
		return fName;
	}

	/**
	 * A null or empty dataFields gives "*". Otherwise the names are joined with commas. For
	 * example, with table t, join table j and fields [id, j_id], where t has an id column, the
	 * result is "t.id AS id,j.id AS j_id".
	 */
	private String getSelectsExp() {
		if (dataFields == null || dataFields.isEmpty()) {
			return "*";
		} else {
			StringBuffer sb = new StringBuffer();
			String[] mainFields = null;
			// Main-table columns are fetched only when there is a join, because only then can
			// column names be ambiguous and need the table prefix.
			if (StringUtils.isValidString(joinTable)) {
				mainFields = IdeUtil.listTableFields(db, table);
			}
			int size = dataFields.size();
			for (int i = 0; i < size; i++) {
				if (i > 0)
					sb.append(",");
				DataField df = dataFields.get(i);
				String fName = df.getName();
				// The prefix test runs first, so a joined-table name wins even if the main table
				// also has a column with that name.
				if (isJoinTableField(joinTable, fName)) {
					fName = getSelectName(fName) + " AS " + fName;
				} else if (mainFields != null && Arrays.asList(mainFields).contains(fName)) {
					fName = table + "." + fName + " AS " + fName;
				}
				sb.append(fName);
			}
			return sb.toString();
		}
	}

	/**
	 * 获取sql的参数表达式
	 * 
	 * @return
	 */
	private String getArgExp() {
		// Returns null when there are no args; an empty list gives "", which createSPLExp does not
		// append either.
		if (whereArgs == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (String arg : whereArgs) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(arg);
		}
		return sb.toString();
	}

	/**
	 * 获取排序字段表达式
	 * 
	 * @return
	 */
	private String getOrderByExp() {
		// Returns null unless isSortTable() holds. Otherwise it lists the dimension fields whose
		// expression is not "#", which may give an empty string that createSPLExp skips.
		if (!isSortTable()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (ExportField ef : exportFields) {
			// 维字段且不是枚举字段
			if (ef.isDimension() && !"#".equals(ef.getExp())) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(ef.getName());
			}
		}
		return sb.toString();
	}

	@Override
	public String getSPLExp() {
		return createSPLExp(true);
	}

	/**
	 * Without a join this is just the table name. Otherwise the join conditions from joinFields
	 * are added, for example "t LEFT JOIN j ON t.a=j.b AND t.c=j.d". joinType 0 gives LEFT JOIN
	 * and any other value gives an inner JOIN. joinFields must be non-null whenever joinTable is
	 * set.
	 */
	public String getFromExp(){
		if (!StringUtils.isValidString(joinTable)) {
			return table;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(table);
		
		if (joinType == 0) {
			sb.append(" LEFT JOIN ");
		} else {
			sb.append(" JOIN ");
		}
		sb.append(joinTable);
		
		sb.append(" ON ");
		int c = joinFields.size();
		for(int i=0;i<c;i++){
			PairName pn = joinFields.get(i);
			if(i>0)sb.append(" AND ");
			sb.append(table).append(".").append(pn.getName1());
			sb.append("=");
			sb.append(joinTable).append(".").append(pn.getName2());
		}
		return sb.toString();
	}
	
	@Override
	public String createSPLExp(boolean isCursor) {
		// The clauses are added in SQL order; WHERE and ORDER BY are added only when isValidString
		// accepts them.
		String querySQL = "SELECT " + getSelectsExp() + " FROM "+getFromExp();
		String where = getWhere();
		if (StringUtils.isValidString(where))
			querySQL += " WHERE " + where;
		String orderby = getOrderByExp();
		if (StringUtils.isValidString(orderby))
			querySQL += " ORDER BY " + orderby;

		StringBuffer str = new StringBuffer();
		String func = "query";
		if (isCursor) {
			func = "cursor";
		}
		// es is inherited; the database name is mapped to the id of the cell holding the
		// connection, which becomes the target of the query or cursor call.
		String dbCellId = es.getDBCellId(db);
		str.append(dbCellId);
		str.append(".");
		str.append(func);
		// The SQL is escaped and quoted into an SPL string literal, while the where args are
		// appended unquoted as extra SPL arguments, for example cell.cursor("SELECT * FROM
		// t",a1,a2).
		str.append("(" + Escape.addEscAndQuote(querySQL));
		String argExp = getArgExp();
		if (StringUtils.isValidString(argExp)) {
			str.append(",");
			str.append(argExp);
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * The whereArgs and joinFields list references are shared with the copy, so changing a list
	 * through one object changes it for the other.
	 */
	public void clone(FromTable ft) {
		super.clone(ft);
		ft.setDB(db);
		ft.setTable(table);
		ft.setWhere(where);
		ft.setWhereArgs(whereArgs);
		ft.setJoinFields(joinFields);
		ft.setJoinTable(joinTable);
		ft.setJoinType(joinType);
	}

	@Override
	public Object deepClone() {
		FromTable ft = new FromTable();
		clone(ft);
		return ft;
	}

	/**
	 * Example: if t has [id, name] and j has [id, code], the result is [id, name, j_id, code], and
	 * only the clashing join column gets the prefix.
	 */
	public String[] getInitialFields() {
		String[] fields = IdeUtil.listTableFields(db, table);
		if (!StringUtils.isValidString(joinTable)) {
			return fields;
		}
		ArrayList<String> initFields = new ArrayList<String>();
		for (String field : fields) {
			initFields.add(field);
		}
		
		fields = IdeUtil.listTableFields(db,joinTable);
		for (String field : fields) {
			if (initFields.contains(field)) {
				field = joinTable + "_" + field;
			}
			initFields.add(field);
		}
		return initFields.toArray(new String[0]);
	}
	
	@Override
	public String[] getFields() {
		// While no data fields are chosen, exportFields is replaced with one plain entry per
		// initial field name.
		if (dataFields == null) {
			String[] fields = getInitialFields();
			exportFields = new ArrayList<ExportField>();
			for (String field : fields) {
				ExportField ef = new ExportField();
				ef.setName(field);
				exportFields.add(ef);
			}
			return fields;
		} else {
			return listFieldNames();
		}
	}

	@Override
	public IStepEditor getEditor() {
		return new DialogFromTable();
	}

	@Override
	public String getEnumFieldExp(String field) {
		// Distinct values are read from the main table only, with no join or where clause, and
		// always through query rather than cursor.
		String querySQL = "SELECT Distinct " + field + " FROM " + table;
		StringBuffer str = new StringBuffer();
		String dbCellId = es.getDBCellId(db);
		str.append(dbCellId + ".query");
		str.append("(" + Escape.addEscAndQuote(querySQL) + ")");
		return str.toString();
	}
}
