/*
 * Describes one export step and turns its settings into a single SPL expression. Setters fill the
 * type, target file or table, field and key lists, and the option string. getSPLExp then branches
 * on exportType and builds the text from getExportFieldStr, getExportKeyStr, isOverWrite and
 * getCreateSyntax. getAbsolutePath evaluates the file name through the SPL engine, so file checks
 * and deletion act on the resolved path. For some types, building the expression also checks or
 * deletes a file on disk.
 */
package com.quatafen.ide.btx.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.dialog.DialogExport;
import com.quatafen.ide.btx.etl.dialog.IStepEditor;
import com.quatafen.ide.spl.GMSplSE;

import java.io.File;
import java.util.ArrayList;

public class Export extends Step {
	/**
	 * Default type 5 selects the plain file(...).export branch of getSPLExp.
	 */
	int exportType = 5;
	String fileName;
	String dbName;
	String table;
	ArrayList<String> exportFields;
	ArrayList<String> exportKeys;
	/**
	 * The default option "t" contains no "a", so a new step overwrites rather than appends.
	 */
	String option = "t";

	public Export() {
		super();
	}

	public void setExportType(int type) {
		exportType = type;
	}

	public int getExportType() {
		return exportType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * For exportType 4 the table name is returned instead of a path. Otherwise filename@p is
	 * evaluated on the escaped name in a fresh Context, and if evaluation throws, the raw name is
	 * returned.
	 */
	public String getAbsolutePath() {
		if (exportType == 4) {
			return table;
		}
		String exp = "filename@p(" + Escape.addEscAndQuote(fileName) + ")";
		try {
			String path = (String) Util.calculate(new Context(), exp);
			return path;
		} catch (Exception e) {
			return fileName;
		}
	}

	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	public String getDBName() {
		return dbName;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}

	public ArrayList<String> getExportFields() {
		return exportFields;
	}

	public void setExportFields(ArrayList<String> exportFields) {
		this.exportFields = exportFields;
	}

	public ArrayList<String> getExportKeys() {
		return exportKeys;
	}

	public void setExportKeys(ArrayList<String> exportKeys) {
		this.exportKeys = exportKeys;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	public boolean isKey(String field) {
		// Requires exportKeys to be set; a null list throws NullPointerException, so keys must be
		// assigned before key-marked output is built.
		return exportKeys.contains(field);
	}

	/**
	 * A field that parses as an integer becomes a positional reference, e.g. "3" gives "~.3". A
	 * name that GMSplSE.isExcelCellName accepts is wrapped in single quotes, and anything else
	 * passes through unchanged.
	 */
	private String getFieldSPL(String field) {
		try {
			Integer.parseInt(field);
			return "~." + field;
		} catch (Exception x) {
			if (GMSplSE.isExcelCellName(field)) {
				return "'" + field + "'";
			}
			return field;
		}
	}

	/**
	 * Joins the fields with commas. With appendKey, key fields get a "#" prefix, e.g. fields
	 * [id,name] and keys [id] give "#id,name". exportFields must be non-null.
	 */
	String getExportFieldStr(boolean appendKey) {
		StringBuffer sb = new StringBuffer();
		int size = exportFields.size();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(",");
			}
			String field = exportFields.get(i);
			if (appendKey && isKey(field)) {
				sb.append("#");
			}
			sb.append(getFieldSPL(field));
		}
		return sb.toString();
	}

	/**
	 * Comma-joins exportKeys in their stored order; type 3 uses the result as the sortx argument.
	 */
	String getExportKeyStr() {
		StringBuffer sb = new StringBuffer();
		int size = exportKeys.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(",");
			String key = exportKeys.get(i);
			sb.append(key);
		}
		return sb.toString();
	}

	boolean isOverWrite() {
		// Overwrite unless the option contains "a" (append)
		if (!StringUtils.isValidString(option))
			return true;
		if (option.indexOf("a") < 0)
			return true;
		else
			return false;
	}

	/**
	 * Overwrite yields "create@y(outExp)". Append yields "create(outExp)" when the resolved file
	 * is missing and "create()" when it exists, so the field list is only passed for a new file.
	 */
	String getCreateSyntax(String outExp) {
		StringBuffer sb = new StringBuffer();
		sb.append("create");
		if (isOverWrite()) {
			sb.append("@y(");
			sb.append(outExp);
		} else {
			File f = new File(getAbsolutePath());
			sb.append("(");
			if (!f.exists())
				sb.append(outExp);
		}
		sb.append(")");
		return sb.toString();
	}

	public String getSPLExp() {
		if (exportType != 4)
			Logger.debug("Export to file:" + getAbsolutePath());
		// resultType is copied from the upstream step before the switch because the type 3 branch
		// reads it to decide whether a cursor() call is needed.
		Step last = es.get(lastName);
		resultType = last.getResultType();
		StringBuffer str = new StringBuffer();
		switch (exportType) {
		case 2:
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export@b");
			// Option letters go straight after @b here, e.g. option "t" gives export@bt, unlike
			// type 5, which adds its own "@".
			if (StringUtils.isValidString(option))
				str.append(option);
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 6:
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export@c");
			if (StringUtils.isValidString(option))
				str.append(option);
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 7:
			// When overwriting, the file at the resolved path is deleted now, while the expression
			// is only being built and before it runs.
			if (isOverWrite()) {
				File f = new File(getAbsolutePath());
				f.delete();
			}
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").xlsexport");
			if (StringUtils.isValidString(option))
				str.append("@" + option);
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 5:
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export");
			if (StringUtils.isValidString(option))
				str.append("@" + option);
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		// Covers type 4 and any value not listed. Overwrite adds "a" after @i, and keys, when
		// present, follow a semicolon, e.g. DB.update@ia(A,T,x,y;x).
		default:
			str.append("DB.update@i");
			if (isOverWrite()) {
				str.append("a");
			}
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(table);
			str.append(",");
			str.append(getExportFieldStr(false));
			if (exportKeys != null && !exportKeys.isEmpty()) {
				str.append(";");
				int c = exportKeys.size();
				for (int i = 0; i < c; i++) {
					if (i > 0)
						str.append(",");
					str.append(exportKeys.get(i));
				}
			}
			str.append(")");
			break;
		case 3:
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").");
			String createFields = getExportFieldStr(true);
			str.append(getCreateSyntax(createFields));
			str.append(".append@m(");
			str.append(lastName);
			// When the upstream result type is 4, lastName is sorted directly; otherwise it is
			// first turned into a cursor.
			if (resultType == 4) {
				str.append(".sortx(");
			} else {
				str.append(".cursor().sortx(");
			}
			str.append(getExportKeyStr());
			str.append(").new(");
			str.append(getExportFieldStr(false));
			str.append(")).close()");
			break;
		}
		String strExp = str.toString();
		Logger.debug(strExp);
		return strExp;
	}

	/**
	 * The lists are handed over by reference, so both steps share the same field and key lists.
	 */
	public void clone(Export e) {
		super.clone(e);
		e.setExportType(exportType);
		e.setFileName(fileName);
		e.setDBName(dbName);
		e.setTable(table);
		e.setExportFields(exportFields);
		e.setExportKeys(exportKeys);
		e.setOption(option);
	}

	public Object deepClone() {
		Export e = new Export();
		clone(e);
		return e;
	}

	public String getType() {
		return EXPORT;
	}

	public IStepEditor getEditor() {
		return new DialogExport();
	}

	public byte getResultType() {
		return 0;
	}

}
