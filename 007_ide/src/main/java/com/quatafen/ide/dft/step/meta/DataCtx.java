/*
 * Holds a composite-table file source step. getBaseTableName derives the base table name from the
 * file name. listTableNames checks the file and offers only that base name. getSPLExp opens the
 * file, attaches the chosen table only when it differs from the base, and then reads with cursor()
 * or import() according to the cursor flag.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogDataCtx;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 组表文件导入节点
 *
 */
public class DataCtx extends Step {
	/**
	 * 组表文件名
	 */
	String fileName;
	/**
	 * 表名，基表名为文件名去掉扩展名
	 */
	String tableName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 基表的名称，取文件名第一个点之前的部分，如sales.ctx为sales
	 */
	public static String getBaseTableName(String file) {
		// File.getName drops the directories, and indexOf takes the first dot, so a.b.ctx gives a.
		String name = new File(file).getName();
		int dot = name.indexOf('.');
		// A name with no dot or with a leading dot, such as .ctx, is kept whole.
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		return name;
	}

	/**
	 * 列出组表文件中的表，目前只列出基表
	 * 
	 * @param file
	 *            组表文件名
	 */
	public static List<String> listTableNames(String file) throws Exception {
		List<String> names = new ArrayList<String>();
		if (!StringUtils.isValidString(file)) {
			return names;
		}
		// Any exception raised by checkFile reaches the caller before a name is added.
		Step.checkFile(file);
		names.add(getBaseTableName(file));
		return names;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append("file(" + Escape.addEscAndQuote(fileName) + ").open()");
		// An empty table name or the base name reads the base table directly. Example: for
		// d/sales.ctx, table sales adds nothing and table items adds .attach(items).
		if (StringUtils.isValidString(tableName)
				&& !tableName.equals(getBaseTableName(fileName))) {
			str.append(".attach(" + tableName + ")");
		}
		if (isCursor()) {
			str.append(".cursor()");
		} else {
			str.append(".import()");
		}
		return str.toString();
	}

	public void clone(DataCtx dc) {
		super.clone(dc);
		dc.setFileName(fileName);
		dc.setTableName(tableName);
	}

	public Object deepClone() {
		DataCtx dc = new DataCtx();
		this.clone(dc);
		return dc;
	}

	public String getType() {
		return Step.CTX;
	}

	public IStepEditor getEditor() {
		return new DialogDataCtx();
	}
}
