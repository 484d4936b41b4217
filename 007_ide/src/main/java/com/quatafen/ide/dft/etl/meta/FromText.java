/*
 * Describes a delimited text-file source for an ETL step and builds the SPL expression
 * file(...).import or .cursor that reads it. The file name is resolved against the directory of
 * filePath, either through a path cell from es or as an absolute path when es is null. With the t
 * option the first line gives column names; otherwise columns are chosen by their position in
 * specifiedNames and renamed with .new(). Field lists come from the file header via DataText until
 * dataFields is set.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.dialog.DialogFromText;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.Step;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ETL文本数据源
 * 
 *
 */
public class FromText extends FromBase {
	/**
	 * 文件路径,用于定位文件所在目录
	 */
	String filePath;
	/**
	 * 文件相对路径
	 */
	String fileName;
	/**
	 * 字符集名称
	 */
	String charset;
	/**
	 * 分隔符
	 */
	char seperator = '\t';
	/**
	 * 读文件选项，含t表示第一行是列名
	 */
	String option;
	/**
	 * 指定列名，用于覆盖第一行的列名
	 */
	ArrayList<String> specifiedNames;
	/**
	 * 排序字段列表
	 */
	ArrayList<String> sorts;

	public FromText() {
		option = "t";
		specifiedNames = null;
		sorts = null;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String path) {
		this.filePath = path;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * A ".csv" ending in any case switches the separator to a comma; other names leave the current
	 * separator. clone calls this before setSeperator, so the copied separator wins.
	 */
	public void setFileName(String name) {
		fileName = name;
		if (fileName.toLowerCase().endsWith(".csv")) {
			seperator = ',';
		}
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public char getSeperator() {
		return seperator;
	}

	public void setSeperator(char sep) {
		this.seperator = sep;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	/**
	 * True when option is valid and contains 't' anywhere, for example "tc".
	 */
	public boolean isTOption() {
		if (!StringUtils.isValidString(option)) {
			return false;
		} else if (option.indexOf('t') >= 0) {
			return true;
		}
		return false;
	}

	public ArrayList<String> getSorts() {
		return sorts;
	}

	public void setSorts(ArrayList<String> sCols) {
		sorts = sCols;
	}

	public ArrayList<String> getSpecifedNams() {
		return specifiedNames;
	}

	public void setSpecifiedNames(ArrayList<String> sNames) {
		specifiedNames = sNames;
	}

	@Override
	public String getSPLExp() {
		return createSPLExp(false);
	}

	@Override
	public String createSPLExp(boolean isCursor) {
		return createSPLExp(isCursor, null);
	}

	/**
	 * 生成读取文本文件的表达式，可只读取指定的列。
	 * 
	 * @param isCursor
	 *            是否读成游标
	 * @param fields
	 *            数据文件的列名,以逗号分隔
	 * @return
	 */
	public String createSPLExp(boolean isCursor, String fields) {
		// Example: file "a.csv" with no charset, option "t", fields [x,y] and a path cell P gives
		// file(P+"a.csv").import@t(x,y;,",").
		StringBuffer str = new StringBuffer();
		if (es != null) {
			String pathCellId = es.getPathCellId(filePath);
			str.append("file(" + pathCellId + "+"
					+ Escape.addEscAndQuote(fileName));
		} else {
			// Without es there is no path cell, so the absolute file path is embedded as a
			// literal.
			String parent = DFT.getPathNameDirectory(filePath);
			String absoluteFile = new File(parent, fileName).getAbsolutePath();
			str.append("file(" + Escape.addEscAndQuote(absoluteFile));
		}

		String func = "import";
		if (isCursor) {
			func = "cursor";
		}
		// A charset goes inside the file() call as :"charset".
		if (charset == null) {
			str.append(")." + func);
		} else {
			str.append(":\"" + charset + "\"");
			str.append(")." + func);
		}
		if (StringUtils.isValidString(option)) {
			str.append("@");
			str.append(option);
		}
		str.append("(");
		StringBuffer newExp = new StringBuffer();
		//当不传fields时，获取这些字段名，否则直接拿来用。
		if (fields != null) {
			// Caller-given fields are used as they are, so newExp stays empty and no .new() is
			// added.
			str.append(fields);
		} else if (dataFields != null) {
			int s = dataFields.size();
			for (int i = 0; i < s; i++) {
				if (i > 0)
					str.append(",");
				if (newExp.length() > 0)
					newExp.append(",");
				DataField field = dataFields.get(i);
				String name = field.getName();
				// Without t, each name's position in specifiedNames picks the column. For example,
				// specifiedNames [a,b,c] with fields [c,a] gives #3,#1 and .new(_3:c,_1:a).
				// specifiedNames must be non-null in this case.
				if (isTOption()) {
					str.append(name);
				} else {
					int index = specifiedNames.indexOf(name);
					str.append("#" + (index + 1));
					newExp.append("_" + (index + 1) + ":" + name);
				}
			}
		}
		// ";" ends the column list, and the separator character follows as a quoted argument.
		str.append(";");
		str.append(",\"");
		str.append(seperator);
		str.append("\")");
		if (StringUtils.isValidString(newExp.toString())) {
			str.append(".new(");
			str.append(newExp);
			str.append(")");
		}
		return str.toString();
	}

	/**
	 * The specifiedNames and sorts lists are shared with the copy, not duplicated.
	 */
	public void clone(FromText ft) {
		super.clone(ft);
		ft.setFilePath(filePath);
		ft.setFileName(fileName);
		ft.setCharset(charset);
		ft.setSeperator(seperator);
		ft.setOption(option);
		ft.setSpecifiedNames(specifiedNames);
		ft.setSorts(sorts);
	}

	@Override
	public Object deepClone() {
		FromText ft = new FromText();
		clone(ft);
		return ft;
	}

	@Override
	public String getType() {
		return Step.TEXT;
	}

	public String getAbsolutePath() {
		String parent = DFT.getPathNameDirectory(filePath);
		return new File(parent, fileName).getAbsolutePath();
	}

	@Override
	public String[] getFields() {
		if (dataFields == null) {
			List<String> fields = null;
			try {
				// Reads the column names from the file header; on any error it prints the stack
				// trace and returns null.
				fields = DataText.listColNames(getAbsolutePath(), seperator);
				return fields.toArray(new String[fields.size()]);
			} catch (Exception x) {
				x.printStackTrace();
				return null;
			}
		} else {
			return listFieldNames();
		}
	}

	/**
	 * 获取所有字段
	 * 
	 * @return
	 */
	public String[] listAllFields() {
		List<String> fields = new ArrayList<String>();
		try {
			// specifiedNames takes precedence over the file. If reading fails, the error is shown
			// and an empty array is returned.
			if (specifiedNames == null) {
				fields = DataText.listColNames(getAbsolutePath(), seperator,
						option);
			} else {
				fields = specifiedNames;
			}
		} catch (Exception e) {
			GM.showException(e);
		}
		return fields.toArray(new String[fields.size()]);
	}

	@Override
	public IStepEditor getEditor() {
		return new DialogFromText();
	}

	/**
	 * 判断是否选择字段
	 * 
	 * @param name
	 * @return
	 */
	public boolean isSelect(String name) {
		// 当无字段选择时，本文件导出所有字段
		if (dataFields == null) {
			return true;
		}
		// The name must match exactly; unknown names give false.
		for (DataField df : dataFields) {
			if (df.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否是维字段
	 * 
	 * @param name
	 * @return
	 */
	public boolean isKey(String name) {
		// 当无字段选择时，本文件导出所有字段
		if (dataFields == null) {
			return true;
		}
		// The key flag of the first field with that name decides the result; unknown names give
		// false.
		for (DataField df : dataFields) {
			if (df.getName().equals(name)) {
				return df.isKey();
			}
		}
		return false;
	}

	/**
	 * 判断是否是排序字段
	 * 
	 * @param name
	 * @return
	 */
	public boolean isSort(String name) {
		if (sorts == null) {
			return false;
		}
		for (String sort : sorts) {
			if (sort.equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getEnumFieldExp(String field) {
		StringBuffer sb = new StringBuffer();
		// Reads only this column as a cursor and groups by it, which yields its distinct values.
		sb.append(createSPLExp(true, field));
		sb.append(".groups(");
		sb.append(field);
		sb.append(")");
		return sb.toString();
	}
}
