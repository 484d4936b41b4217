/*
 * Holds the outcome of one search attempt. It is either a built query (unit words, display
 * statement, MQL, and on, from and unknown JSON parts) or a failure that carries a
 * SearchException. toJSON and toTestJSON assemble object-literal text with unquoted keys.
 * compareTo ranks candidates so that, in an ascending sort, failures with a lower level come
 * first, and successful results with fewer tables, then fewer columns, come first.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.TableEntity;

/**
 * 搜索、查询信息
 *
 */
public class QueryInfo implements Comparable<QueryInfo>{
	private String wordsJSON;//JSON单元数组
	private String displayStatement;//查询语句显示规则
	private String mql;//汇总查询语句
	private String onJSON;//字段JSON信息
	private String fromJSON;//表视图和表视图关联等信息
	private String unknownJSON;//未知单元JSON单元数组
	private int colCount;//输出字段数量
	/**
	 * Defaults to 1, so a result whose count is never set ranks as a single-table query.
	 */
	private int tableCount = 1;//引用的表数量
	private SearchException exception;//异常信息
	
	public QueryInfo(String wordsJSON, String displayStatement, String mql) {
		this.wordsJSON = wordsJSON;
		this.displayStatement = displayStatement;
		this.mql = mql;
	}

	/**
	 * Leaves mql, displayStatement and the JSON parts null. toJSON then prints them as null.
	 */
	public QueryInfo(String wordsJSON, SearchException se) {
		this.wordsJSON = wordsJSON;
		this.exception = se;
	}

	public String getWordsJSON() {
		return wordsJSON;
	}

	public String getDisplayStatement() {
		return displayStatement;
	}

	public void setDisplayStatement(String displayStatement) {
		this.displayStatement = displayStatement;
	}

	public String getMQL() {
		return mql;
	}

	public void setMQL(String mql) {
		this.mql = mql;
	}

	public String getOnJSON() {
		return onJSON;
	}

	public void setOnJSON(String onJSON) {
		this.onJSON = onJSON;
	}

	public String getFromJSON() {
		return fromJSON;
	}

	public void setFromJSON(String fromJSON) {
		this.fromJSON = fromJSON;
	}

	public String getUnknownJSON() {
		return unknownJSON;
	}

	public void setUnknownJSON(String unknownJSON) {
		this.unknownJSON = unknownJSON;
	}

	public int getColCount() {
		return colCount;
	}

	/**
	 * 设置查询结果字段数量
	 */
	public void setColCount(int colCount) {
		this.colCount = colCount;
	}

	/**
	 * 按表实体的显示字段设置查询结果字段数量
	 */
	public void setColCount(TableEntity tableEntity) {
		// Keeps the previous count when the entity returns no display-field array.
		FieldView []fieldSet = tableEntity.getDisplayFieldViews();
		if (fieldSet != null) {
			this.colCount = fieldSet.length;
		}
	}
	
	public int getTableCount() {
		return tableCount;
	}

	public void setTableCount(int tableCount) {
		this.tableCount = tableCount;
	}

	public String getErrorMessage() {
		if (exception != null) {
			return exception.getMessage();
		}

		return null;
	}

	/**
	 * Only mql and error are escaped through DQLUtils.toJSONString. The on, from and unknown parts
	 * are appended raw, so they must already be JSON text, and a null part is written as null.
	 */
	public String toJSON() {
		StringBuffer sb = new StringBuffer(4 * 1024);
		sb.append("{mql:");
		sb.append(DQLUtils.toJSONString(mql));

		sb.append(",on:");
		sb.append(onJSON);
		sb.append(",from:");
		sb.append(fromJSON);

		sb.append(",unknown:");
		sb.append(unknownJSON);
		
		sb.append(",error:");
		String error = getErrorMessage();
		sb.append(DQLUtils.toJSONString(error));

		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Adds the words and displayStatement entries to the toJSON layout. Missing words are written
	 * as an empty string literal.
	 */
	public String toTestJSON() {
		StringBuffer sb = new StringBuffer(4 * 1024);
		sb.append("{words:");
		if (wordsJSON != null) {
			sb.append(wordsJSON);
		} else {
			sb.append("\"\"");
		}
		
		sb.append(",displayStatement:");
		sb.append(DQLUtils.toJSONString(displayStatement));

		sb.append(",mql:");
		sb.append(DQLUtils.toJSONString(mql));

		sb.append(",on:");
		sb.append(onJSON);
		sb.append(",from:");
		sb.append(fromJSON);

		sb.append(",unknown:");
		sb.append(unknownJSON);
		
		sb.append(",error:");
		String error = getErrorMessage();
		sb.append(DQLUtils.toJSONString(error));

		sb.append('}');
		return sb.toString();
	}

	/**
	 * 查询结果比较
	 */
	public int compareTo(QueryInfo qi) {
		// When this result failed, only the exception levels are compared, so qi must also carry
		// an exception. For example, levels 3 and 5 give -1.
		if (exception != null) {
			int level = exception.getLevel();
			int level2 = qi.exception.getLevel();
			if (level > level2) {
				return 1;
			} else if (level == level2) {
				return 0;
			} else {
				return -1;
			}
		}
		
		// Tables are compared before columns. For example, 2 tables with 5 columns against 1 table
		// with 10 columns gives 1.
		if (tableCount > qi.tableCount) {
			return 1;
		} else if (tableCount < qi.tableCount) {
			return -1;
		} else {
			if (colCount > qi.colCount) {
				return 1;
			} else if (colCount < qi.colCount) {
				return -1;
			} else {
				return 0;
			}
		}
	}
}
