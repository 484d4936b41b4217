/*
 * Shared helpers that turn server results and logical metadata into what the driver returns.
 * generateResultSet picks a DQLResultSet constructor by the runtime type of the result. getTables,
 * getColumns, getPrimaryKeys, getImportedKeys and getExportedKeys walk the LogicMetaData table
 * list and build Tables whose columns are the arrays that getColumnNames hands to DQLResultSet for
 * the matching type code. Every metadata walk filters names with a JDBC-style pattern from
 * toPattern and with an optional Visibility. With no metadata, each returns an empty Table that
 * still has the right columns.
 */
package com.ralbetix.dql.jdbc;

import com.ralbetix.dql.server.RemoteCursor;
import com.ralbetix.jdbc.JDBCUtil;
import com.quatafen.dm.Table;
import com.quatafen.dm.query.dql.LogicList;
import com.quatafen.dm.query.dql.sql.SQL;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.QueryInfo;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.regex.Pattern;

/**
 * DQL驱动和服务器共用的工具方法：生成结果集、把逻辑元数据整理成JDBC元数据表、
 * SQL转DQL和自然语言查询
 */
public class DQLUtil {
	// 双引号在元数据JSON中的占位符
	private static final String QUOTE_TOKEN = "<d_q>";

	/**
	 * These are the JDBC DatabaseMetaData column orders. Each row built below is an Object array
	 * in exactly this order, so changing a list means changing its row builder too.
	 */
	private static final String[] TABLE_COLUMNS = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"TABLE_TYPE", "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME",
			"REF_GENERATION" };

	private static final String[] COLUMN_COLUMNS = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
			"NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
			"CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
			"SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT" };

	private static final String[] PRIMARY_KEY_COLUMNS = new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
			"COLUMN_NAME", "KEY_SEQ", "PK_NAME" };

	/**
	 * Imported and exported keys share this list because both describe the same foreign-key pair,
	 * seen from opposite ends.
	 */
	private static final String[] KEY_COLUMNS = new String[] { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
			"PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
			"UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };

	private static final String[] TABLE_TYPE_COLUMNS = new String[] { "TABLE_TYPE" };

	/**
	 * The columns are the statement shown to the user, the generated DQL, the error message and
	 * the query info as JSON.
	 */
	private static final String[] SEARCH_COLUMNS = new String[] { "displayStatement", "dql", "error", "info" };

	private DQLUtil() {
	}

	/**
	 * 调试模式下记录方法调用轨迹
	 */
	public static void log(String msg) {
		JDBCUtil.log(msg);
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator", "\n");
	}

	/**
	 * 取结果集类型对应的列名
	 * @param type 结果集类型
	 * @return 不是元数据结果集时返回null
	 */
	static String[] getColumnNames(byte type) {
		// Types 0, 1, 2 and any unknown code return null, which makes the DQLResultSet constructor
		// leave columnNames unchanged.
		switch (type) {
		case DQLResultSet.TYPE_TABLES:
			return TABLE_COLUMNS;
		case DQLResultSet.TYPE_COLUMNS:
			return COLUMN_COLUMNS;
		case DQLResultSet.TYPE_TABLE_TYPES:
			return TABLE_TYPE_COLUMNS;
		case DQLResultSet.TYPE_IMPORTED_KEYS:
		case DQLResultSet.TYPE_EXPORTED_KEYS:
			return KEY_COLUMNS;
		case DQLResultSet.TYPE_PRIMARY_KEYS:
			return PRIMARY_KEY_COLUMNS;
		default:
			return null;
		}
	}

	/**
	 * 空结果集
	 */
	public static ResultSet getEmptyResultSet() {
		return new DQLResultSet((byte) 0, null);
	}

	/**
	 * 把元数据准备中的错误信息拼成一个串，每个错误一行
	 */
	public static String getErrorString(List<ErrorData> errors) {
		// Null entries are skipped and the separator goes only between messages. [e1, null, e2]
		// gives two lines, and a null or empty list gives an empty string.
		StringBuffer sb = new StringBuffer();
		if (errors != null) {
			String sep = getLineSeparator();
			for (ErrorData error : errors) {
				if (error == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(sep);
				}
				sb.append(error.getErrMsg());
			}
		}
		return sb.toString();
	}

	/**
	 * 生成单列的结果集，串中的引号占位符换回双引号
	 * @param result 结果：远程游标、序列或单值
	 * @param title 单值时的列名
	 * @param fetchSize 每批取数的行数
	 */
	public static DQLResultSet generateResultSet(Object result, String title, int fetchSize) throws SQLException {
		if (result instanceof String) {
			String str = ((String) result).replace(QUOTE_TOKEN, "\"");
			return new DQLResultSet(title, str);
		} else if (result instanceof RemoteCursor || result instanceof com.quatafen.dm.Sequence) {
			return generateResultSet(result, fetchSize);
		} else {
			// A null result lands here as one row holding null under title. The two-argument
			// overload returns an empty set of type 0 for null instead.
			return new DQLResultSet(title, result);
		}
	}

	/**
	 * 生成查询结果的结果集
	 * @param result 结果：远程游标、序列，null时返回空结果集
	 * @param fetchSize 每批取数的行数
	 */
	public static DQLResultSet generateResultSet(Object result, int fetchSize) throws SQLException {
		if (result == null) {
			return new DQLResultSet((byte) 0, null);
		} else if (result instanceof RemoteCursor) {
			return new DQLResultSet((RemoteCursor) result, fetchSize);
		} else if (result instanceof com.quatafen.dm.Sequence) {
			return new DQLResultSet((com.quatafen.dm.Sequence) result);
		} else {
			// Any other single value becomes a one-row, one-column set named RESULT.
			return new DQLResultSet("RESULT", result);
		}
	}

	/**
	 * SQL转成DQL
	 */
	public static String translateToDQL(LogicMetaData lmd, String sql) {
		return new SQL(lmd, sql).toDQL();
	}

	/**
	 * 执行list语句
	 */
	public static Table listMetaData(LogicMetaData lmd, String dql) {
		return new LogicList(dql, lmd).toTable();
	}

	/**
	 * 自然语言查询，每个解释一行
	 * @param words 查询的话
	 * @param lexicon 词库
	 * @param lmd 逻辑元数据
	 */
	public static Table search(String words, Lexicon lexicon, LogicMetaData lmd) {
		// If the lexicon answers null, the table has the four columns and no rows.
		List<QueryInfo> infos = lexicon.query(words);
		Table table = new Table(SEARCH_COLUMNS);
		if (infos != null) {
			for (QueryInfo info : infos) {
				table.newLast(new Object[] { info.getDisplayStatement(), info.getDql(), info.getErrorMessage(),
						info.toJSON() });
			}
		}
		return table;
	}

	// JDBC的模式串转成正则表达式：%为任意串，_为任意字符；空模式匹配全部
	private static Pattern toPattern(String pattern) {
		// Null, blank or a lone % mean no filter. The null pattern makes matches accept every
		// name, even a null one.
		if (pattern == null || pattern.trim().length() == 0 || pattern.trim().equals("%")) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		String p = pattern.trim();
		for (int i = 0, len = p.length(); i < len; i++) {
			char c = p.charAt(i);
			if (c == '%') {
				sb.append(".*");
			} else if (c == '_') {
				sb.append('.');
			} else {
				// Every other character is quoted, so regex metacharacters match literally. For
				// example, 'ord_r%' compiles to o, r, d, any one character, r, then any tail, and
				// matches ORDER_ITEMS.
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// The match ignores case and must cover the whole name, because matches calls
		// Matcher.matches.
		return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
	}

	private static boolean matches(Pattern pattern, String name) {
		// With a real pattern, a null name never matches.
		return pattern == null || (name != null && pattern.matcher(name).matches());
	}

	// 取表的可见性，表不可见返回false
	private static boolean isTableVisible(Visibility vis, String tableName) {
		if (vis == null) {
			return true;
		}
		TableVisibility tv = vis.getTableVisibility(tableName);
		// A table with no visibility entry counts as visible; with an entry, isVisible() returning
		// 0 hides it.
		return tv == null || tv.isVisible() != 0;
	}

	private static boolean isFieldVisible(Visibility vis, String tableName, String fieldName) {
		if (vis == null) {
			return true;
		}
		TableVisibility tv = vis.getTableVisibility(tableName);
		if (tv == null) {
			return true;
		}
		List<String> invisibleList = tv.getInvisibleFieldList();
		// A field is hidden only when its table's entry lists it as invisible. Table-level
		// visibility is checked separately by the callers.
		return invisibleList == null || !invisibleList.contains(fieldName);
	}

	/**
	 * 逻辑元数据的字段类型转成SQL类型
	 */
	public static int toSQLType(int dataType) {
		// Unlisted type codes fall back to JAVA_OBJECT.
		switch (dataType) {
		case 1:
			return Types.INTEGER;
		case 2:
			return Types.TINYINT;
		case 3:
			return Types.SMALLINT;
		case 4:
			return Types.BIGINT;
		case 5:
			return Types.FLOAT;
		case 6:
			return Types.DOUBLE;
		case 7:
			return Types.DECIMAL;
		case 8:
			return Types.DATE;
		case 9:
			return Types.TIME;
		case 10:
			return Types.TIMESTAMP;
		case 11:
			return Types.VARCHAR;
		case 12:
			return Types.BOOLEAN;
		case 62:
			return Types.BINARY;
		default:
			return Types.JAVA_OBJECT;
		}
	}

	private static String getTypeName(int sqlType) {
		// This maps back each SQL type that toSQLType produces, giving the TYPE_NAME column; any
		// other code is named JAVA_OBJECT.
		switch (sqlType) {
		case Types.INTEGER:
			return "INTEGER";
		case Types.TINYINT:
			return "TINYINT";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.FLOAT:
			return "FLOAT";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.DECIMAL:
			return "DECIMAL";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		case Types.VARCHAR:
			return "VARCHAR";
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.BINARY:
			return "BINARY";
		default:
			return "JAVA_OBJECT";
		}
	}

	private static TableList getTableList(LogicMetaData lmd) {
		return lmd == null ? null : lmd.getTableList();
	}

	/**
	 * 列出可见的表
	 * @param schemaPattern 模式，逻辑元数据没有模式，不使用
	 * @param tableNamePattern 表名模式
	 * @param lmd 逻辑元数据
	 * @param vis 用户的可见性，可以为null
	 * @return 符合JDBC getTables的序表
	 */
	public static Table getTables(String schemaPattern, String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		Table result = new Table(TABLE_COLUMNS);
		TableList tableList = getTableList(lmd);
		if (tableList == null) {
			return result;
		}

		Pattern pattern = toPattern(tableNamePattern);
		for (com.quatafen.dm.query.metadata.Table table : tableList) {
			String tableName = table.getName();
			// A table must pass both the name pattern and the visibility check; schemaPattern is
			// never consulted.
			if (!matches(pattern, tableName) || !isTableVisible(vis, tableName)) {
				continue;
			}
			// Only TABLE_NAME and the fixed type TABLE are filled; every other column stays null.
			result.newLast(new Object[] { null, null, tableName, "TABLE", null, null, null, null, null, null });
		}
		return result;
	}

	/**
	 * 列出可见表的可见字段
	 * @return 符合JDBC getColumns的序表
	 */
	public static Table getColumns(String schemaPattern, String tableNamePattern, String columnNamePattern,
			LogicMetaData lmd, Visibility vis) {
		Table result = new Table(COLUMN_COLUMNS);
		TableList tableList = getTableList(lmd);
		if (tableList == null) {
			return result;
		}

		Pattern tablePattern = toPattern(tableNamePattern);
		Pattern columnPattern = toPattern(columnNamePattern);
		for (com.quatafen.dm.query.metadata.Table table : tableList) {
			String tableName = table.getName();
			if (!matches(tablePattern, tableName) || !isTableVisible(vis, tableName)) {
				continue;
			}

			FieldList fieldList = table.getFieldList();
			if (fieldList == null) {
				continue;
			}
			// seq counts every field, filtered or not, so ORDINAL_POSITION is the field's place in
			// the table. Fields a, b, c with b hidden give a=1 and c=3.
			int seq = 0;
			for (Field field : fieldList) {
				seq++;
				String fieldName = field.getName();
				if (!matches(columnPattern, fieldName) || !isFieldVisible(vis, tableName, fieldName)) {
					continue;
				}
				int sqlType = toSQLType(field.getDataType());
				// Primary-key fields are reported as not nullable (columnNoNulls and IS_NULLABLE
				// NO); all other fields are nullable. NUM_PREC_RADIX is fixed at 10 and
				// IS_AUTOINCREMENT at NO.
				int nullable = field.isPrimary() ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable;
				result.newLast(new Object[] { null, null, tableName, fieldName, Integer.valueOf(sqlType),
						getTypeName(sqlType), null, null, null, Integer.valueOf(10), Integer.valueOf(nullable),
						null, null, null, null, null, Integer.valueOf(seq), field.isPrimary() ? "NO" : "YES",
						null, null, null, null, "NO" });
			}
		}
		return result;
	}

	/**
	 * 列出可见表的主键
	 * @return 符合JDBC getPrimaryKeys的序表
	 */
	public static Table getPrimaryKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		Table result = new Table(PRIMARY_KEY_COLUMNS);
		TableList tableList = getTableList(lmd);
		if (tableList == null) {
			return result;
		}

		Pattern pattern = toPattern(tableNamePattern);
		for (com.quatafen.dm.query.metadata.Table table : tableList) {
			String tableName = table.getName();
			if (!matches(pattern, tableName) || !isTableVisible(vis, tableName)) {
				continue;
			}

			List<String> pk = table.getPK();
			if (pk == null) {
				continue;
			}
			// KEY_SEQ counts from 1 in key order. Table ORDERS with key [ID, LINE] gives ID as 1
			// and LINE as 2, both under the name PK_ORDERS.
			for (int i = 0; i < pk.size(); i++) {
				result.newLast(new Object[] { null, null, tableName, pk.get(i), Integer.valueOf(i + 1), "PK_" + tableName });
			}
		}
		return result;
	}

	// 把一个外键的各个字段加到结果中
	private static void addForeignKey(Table result, ForeignKey fk, com.quatafen.dm.query.metadata.Table table,
			Visibility vis) {
		com.quatafen.dm.query.metadata.Table refTable = fk.getRefTable();
		// A resolved referenced table supplies its own name; otherwise the name stored in the key
		// is used.
		String refTableName = refTable == null ? fk.getRefTableName() : refTable.getName();
		// Keys that point to a hidden table are left out completely, whatever pattern the caller
		// gave.
		if (!isTableVisible(vis, refTableName)) {
			return;
		}

		List<String> fieldNames = fk.getFieldNameList();
		List<String> refFieldNames = fk.getRefFieldNameList();
		int count = fieldNames == null ? 0 : fieldNames.size();
		for (int i = 0; i < count; i++) {
			// The row count follows the referencing fields. When the referenced list is shorter or
			// null, PKCOLUMN_NAME is null for the missing positions.
			String refFieldName = refFieldNames != null && i < refFieldNames.size() ? refFieldNames.get(i) : null;
			// The update and delete rules are always no action and the key is never deferrable.
			// PK_NAME uses the same PK_ plus table naming as getPrimaryKeys.
			result.newLast(new Object[] { null, null, refTableName, refFieldName, null, null, table.getName(),
					fieldNames.get(i), Integer.valueOf(i + 1), Integer.valueOf(DatabaseMetaData.importedKeyNoAction),
					Integer.valueOf(DatabaseMetaData.importedKeyNoAction), fk.getName(), "PK_" + refTableName,
					Integer.valueOf(DatabaseMetaData.importedKeyNotDeferrable) });
		}
	}

	/**
	 * 列出引用指定表的外键
	 * @return 符合JDBC getExportedKeys的序表
	 */
	public static Table getExportedKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		Table result = new Table(KEY_COLUMNS);
		TableList tableList = getTableList(lmd);
		if (tableList == null) {
			return result;
		}

		Pattern pattern = toPattern(tableNamePattern);
		// Exported keys are found by scanning the foreign keys of every visible table and keeping
		// those whose referenced table matches. The referencing table's name is not filtered.
		for (com.quatafen.dm.query.metadata.Table table : tableList) {
			if (!isTableVisible(vis, table.getName())) {
				continue;
			}
			ForeignKeyList fkList = table.getForeignKeyList();
			if (fkList == null) {
				continue;
			}
			for (ForeignKey fk : fkList) {
				com.quatafen.dm.query.metadata.Table refTable = fk.getRefTable();
				String refTableName = refTable == null ? fk.getRefTableName() : refTable.getName();
				if (matches(pattern, refTableName)) {
					addForeignKey(result, fk, table, vis);
				}
			}
		}
		return result;
	}

	/**
	 * 列出指定表的外键
	 * @return 符合JDBC getImportedKeys的序表
	 */
	public static Table getImportedKeys(String tableNamePattern, LogicMetaData lmd, Visibility vis) {
		Table result = new Table(KEY_COLUMNS);
		TableList tableList = getTableList(lmd);
		if (tableList == null) {
			return result;
		}

		Pattern pattern = toPattern(tableNamePattern);
		for (com.quatafen.dm.query.metadata.Table table : tableList) {
			String tableName = table.getName();
			// Here the pattern filters the table that owns the keys, the opposite end from
			// getExportedKeys.
			if (!matches(pattern, tableName) || !isTableVisible(vis, tableName)) {
				continue;
			}
			ForeignKeyList fkList = table.getForeignKeyList();
			if (fkList == null) {
				continue;
			}
			for (ForeignKey fk : fkList) {
				addForeignKey(result, fk, table, vis);
			}
		}
		return result;
	}
}
