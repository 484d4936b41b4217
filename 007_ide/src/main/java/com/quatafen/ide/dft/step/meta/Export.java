/*
 * Describes a flow step that writes the data of the step named lastName to a file or a database
 * table, and builds the export expression for it. exportType selects the target. setFileExt
 * derives it from a file extension, and getSPLExp switches on it to emit btx, ctx, text, CSV,
 * Excel or database update syntax. The helpers turn the field and key lists into comma-separated
 * terms, decide between overwrite and append from the option string, and resolve the file path by
 * evaluating a filename expression. Building the expression also copies the previous step's result
 * type, and for Excel in overwrite mode it deletes the existing file.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.dialog.DialogExport;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.spl.GMSplSE;

import java.io.File;
import java.util.ArrayList;

/**
 * 导出数据节点
 *
 */
public class Export extends Step {

	/**
	 * 导出的类型，默认为文本文件
	 */
	int exportType = 5;
	/**
	 * 文件名
	 */
	String fileName;
	/**
	 * 数据库名
	 */
	String dbName;
	/**
	 * 表名
	 */
	String table;
	/**
	 * 导出字段
	 */
	ArrayList<String> exportFields;
	/**
	 * 导出关键字
	 */
	ArrayList<String> exportKeys;
	/**
	 * 选项
	 */
	String option = "t";

	/**
	 * 根据文件扩展名设置导出类型
	 * 
	 * @param ext
	 */
	public void setFileExt(String ext) {
		// A null or invalid extension leaves the export type unchanged. Any unrecognised
		// extension, such as txt, maps to 5, the text file type.
		if (!StringUtils.isValidString(ext))
			return;
		ext = ext.toLowerCase();
		int type = 5;
		if (ext.equals("btx"))
			type = 2;
		else if (ext.equals("csv"))
			type = 6;
		else if (ext.equals("ctx"))
			type = 3;
		else if (ext.equals("xls") || ext.equals("xlsx"))
			type = 7;
		setExportType(type);
	}

	/**
	 * 设置导出类型
	 * 
	 * @param type
	 *            2:btx 3:ctx文件 4:数据库 5:文本文件 6:CSV 7:Excel
	 */
	public void setExportType(int type) {
		exportType = type;
	}

	/**
	 * 取得导出类型
	 * 
	 * @return
	 */
	public int getExportType() {
		return exportType;
	}

	/**
	 * 设置文件名
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 取得文件名
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 取得表达式中的文件绝对路径，导出到数据库时返回表名
	 * 
	 * @return
	 */
	public String getAbsolutePath() {
		// For database exports, the table name is returned instead of a path.
		if (exportType == 4)
			return table;
		String exp = "filename@p(" + Escape.addEscAndQuote(fileName) + ")";
		try {
			// Evaluates filename@p on the escaped name to get the absolute path. If evaluation
			// throws, the stored file name is returned.
			return (String) IdeUtil.calculate(new Context(), exp);
		} catch (Exception e) {
			return fileName;
		}
	}

	/**
	 * 设置数据库名
	 * 
	 * @param dbName
	 */
	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	/**
	 * 取得数据库名
	 * 
	 * @return
	 */
	public String getDBName() {
		return dbName;
	}

	/**
	 * 设置表名
	 * 
	 * @param table
	 */
	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * 取得表名
	 * 
	 * @return
	 */
	public String getTable() {
		return table;
	}

	/**
	 * 取得导出字段
	 * 
	 * @return
	 */
	public ArrayList<String> getExportFields() {
		return exportFields;
	}

	/**
	 * 设置导出字段
	 * 
	 * @param exportFields
	 */
	public void setExportFields(ArrayList<String> exportFields) {
		this.exportFields = exportFields;
	}

	/**
	 * 取得关键字
	 * 
	 * @return
	 */
	public ArrayList<String> getExportKeys() {
		return exportKeys;
	}

	/**
	 * 设置关键字
	 * 
	 * @param exportKeys
	 */
	public void setExportKeys(ArrayList<String> exportKeys) {
		this.exportKeys = exportKeys;
	}

	/**
	 * 设置选项
	 * 
	 * @param o
	 */
	public void setOption(String o) {
		this.option = o;
	}

	/**
	 * 取得选项
	 * 
	 * @return
	 */
	public String getOption() {
		return option;
	}

	/**
	 * 是否是关键字
	 * 
	 * @param field
	 * @return
	 */
	public boolean isKey(String field) {
		// exportKeys must be set before this is called, because contains is called on it directly.
		return exportKeys.contains(field);
	}

	/**
	 * 获取字段的对应表达式
	 * 
	 * @param field
	 * @return
	 */
	private String getFieldSPL(String field) {
		// A field that parses as an integer, such as 3, becomes ~.3. An Excel cell name such as A1
		// becomes 'A1'. Anything else is used as written.
		try {
			Integer.parseInt(field); // 字段是数值型
			return "~." + field;
		} catch (Exception e) {
			if (GMSplSE.isExcelCellName(field)) {// 是excel单元格名称
				return "'" + field + "'";
			}
			return field;
		}
	}

	/**
	 * 取得字段的组合名称
	 * 
	 * @return
	 */
	String getExportFieldStr(boolean appendKey) {
		StringBuffer sb = new StringBuffer();
		int size = exportFields.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(",");
			String field = exportFields.get(i);
			// With appendKey, key fields get a # prefix, so fields id,name with key id give
			// #id,name. Only the ctx create statement passes true.
			if (appendKey && isKey(field))
				sb.append("#");
			sb.append(getFieldSPL(field));
		}
		return sb.toString();
	}

	/**
	 * 取得关键字组合名称
	 * 
	 * @return
	 */
	String getExportKeyStr() {
		StringBuffer sb = new StringBuffer();
		int size = exportKeys.size();
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(",");
			String key = exportKeys.get(i);
			// Keys are written as given, without the getFieldSPL conversion that fields receive.
			sb.append(key);
		}
		return sb.toString();
	}

	/**
	 * 是否覆盖
	 * 
	 * @return
	 */
	boolean isOverWrite() {
		// Overwrite is the default. Only an option containing a switches to append, so a null,
		// empty or t option all overwrite.
		if (!StringUtils.isValidString(option))
			return true;
		if (option.indexOf("a") < 0)
			return true;
		else
			return false;
	}

	/**
	 * 返回创建组表的语句
	 * 
	 * @param outExp
	 * @return
	 */
	String getCreateSyntax(String outExp) {
		StringBuffer sb = new StringBuffer();
		sb.append("create");
		// Overwriting gives create@y followed by the option letters, so option t with fields
		// #id,name gives create@yt(#id,name).
		if (isOverWrite()) {
			sb.append("@y");
			if (StringUtils.isValidString(option)) {
				sb.append(option);
			}
			sb.append("(" + outExp);
		} else {
			// When appending, the field list is written only if the file does not exist yet. For
			// an existing file the statement is create().
			File f = new File(getAbsolutePath());
			if (!f.exists()) {
				if (StringUtils.isValidString(option)) {
					sb.append("@" + option);
				}
				sb.append("(");
				sb.append(outExp);
			} else {
				sb.append("(");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 返回节点应用的语句
	 * 
	 */
	public String getSPLExp() {
		if (exportType != 4) {
			Logger.debug("Export to file:" + getAbsolutePath());
		}
		// The step named lastName must be present in es. Its result type is copied into
		// resultType, and that value decides below whether the ctx branch needs .cursor().
		Step last = es.get(lastName);
		resultType = last.getResultType();
		StringBuffer str = new StringBuffer();
		// For btx and CSV the option letters follow the fixed letter directly, as in export@bt and
		// export@ct. For text and Excel they follow a separate @.
		switch (exportType) {
		case 2: // btx
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export@b");
			if (StringUtils.isValidString(option)) {
				str.append(option);
			}
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 3: // ctx
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").");
			// For file o.ctx, fields id,name, key id, option t and a cursor input A, this yields
			// file(<name>).create@yt(#id,name).append@m(A.sortx(id).new(id,name)).close().
			String createFields = getExportFieldStr(true);
			str.append(getCreateSyntax(createFields));
			str.append(".append@m(");
			str.append(lastName);
			if (resultType == TYPE_CURSOR) { // 游标
				str.append(".sortx(");
			} else {
				str.append(".cursor().sortx(");
			}
			str.append(getExportKeyStr());
			str.append(")" + ".new(");
			str.append(getExportFieldStr(false));
			str.append(")" + ")");
			str.append(".close()");
			break;
		case 5: // 文本文件
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export");
			if (StringUtils.isValidString(option)) {
				str.append("@" + option);
			}
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 6: // CSV
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").export@c");
			if (StringUtils.isValidString(option)) {
				str.append(option);
			}
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		case 7: // Excel
			// In overwrite mode, the file at the resolved path is deleted here, as a side effect
			// of building the expression.
			if (isOverWrite()) {
				File f = new File(getAbsolutePath());
				f.delete();
			}
			str.append("file(" + Escape.addEscAndQuote(fileName));
			str.append(").xlsexport");
			if (StringUtils.isValidString(option)) {
				str.append("@" + option);
			}
			str.append("(");
			str.append(lastName);
			str.append(",");
			str.append(getExportFieldStr(false));
			str.append(")");
			break;
		// Type 4, and any value not listed above, ends up here and builds a database update.
		default: // 数据库
			str.append("DB.update@i");
			// Overwrite adds a, giving update@ia. Keys, when present, follow a ;, as in
			// DB.update@ia(A,T,id,name;id).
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
		}
		String strExp = str.toString();
		Logger.debug(strExp);
		return strExp;
	}
    
	/**
	 * 克隆节点属性
	 * 
	 * @param e
	 */
	public void clone(Export e) {
		super.clone(e);
		e.setExportType(exportType);
		e.setFileName(fileName);
		e.setDBName(dbName);
		e.setTable(table);
		// Field and key lists are shared by reference with the copy.
		e.setExportFields(exportFields);
		e.setExportKeys(exportKeys);
		e.setOption(option);
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		Export e = new Export();
		this.clone(e);
		return e;
	}

	/**
	 * 获取节点的类型
	 * 
	 * @return
	 */
	public String getType() {
		return Step.EXPORT;
	}

	/**
	 * 获取节点编辑器
	 */
	@Override
	public IStepEditor getEditor() {
		return new DialogExport();
	}

	/**
	 * Returns 0 regardless of the resultType that getSPLExp copied from the previous step.
	 */
	@Override
	public byte getResultType() {
		return 0;
	}

}
