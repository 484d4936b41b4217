/*
 * Holds a database-table source step. getSQL builds a select-all query, wrapping the table name in
 * the quote character when addQuote is set. getSPLExp connects to the named data source and runs
 * that query through query@x, or cursor@x for cursor steps. clone copies all four settings.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.ide.dft.step.dialog.DialogDataTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

/**
 * 数据库表导入节点
 *
 */
public class DataTable extends Step {
	/**
	 * 数据源名称
	 */
	String db;
	/**
	 * 表名
	 */
	String table;
	/**
	 * 表名是否加引号
	 */
	boolean addQuote = false;
	/**
	 * 引号
	 */
	char quote = '"';

	public String getDB() {
		return db;
	}

	public void setDB(String db) {
		this.db = db;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public boolean isAddQuote() {
		return addQuote;
	}

	public void setAddQuote(boolean addQuote) {
		this.addQuote = addQuote;
	}

	public char getQuote() {
		return quote;
	}

	public void setQuote(char quote) {
		this.quote = quote;
	}

	/**
	 * 读表的SQL，如 SELECT * FROM "T"
	 */
	public String getSQL() {
		String tableName = table;
		// Without addQuote the name is used verbatim. With table T and the default quote it gives
		// SELECT * FROM "T".
		if (addQuote) {
			tableName = quote + table + quote;
		}
		return "SELECT * FROM " + tableName;
	}

	/**
	 * 连接数据源读取整表，读完关闭连接；游标时在游标取完后关闭
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// The SQL is passed as an escaped, quoted string literal, so quote characters in the table
		// name stay inside it.
		str.append("connect(" + Escape.addEscAndQuote(db) + ")");
		if (isCursor()) {
			str.append(".cursor@x(");
		} else {
			str.append(".query@x(");
		}
		str.append(Escape.addEscAndQuote(getSQL()));
		str.append(")");
		return str.toString();
	}

	public void clone(DataTable dt) {
		super.clone(dt);
		dt.setDB(db);
		dt.setTable(table);
		// The quoting flag and character are copied too, so the copy builds the same SQL.
		dt.setAddQuote(addQuote);
		dt.setQuote(quote);
	}

	public Object deepClone() {
		DataTable dt = new DataTable();
		this.clone(dt);
		return dt;
	}

	public String getType() {
		return Step.TABLE;
	}

	public IStepEditor getEditor() {
		return new DialogDataTable();
	}
}
