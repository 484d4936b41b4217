/*
 * Holds an Excel source step and builds SPL that reads one sheet. listSheetNames and listColNames
 * run short SPL scripts through calculate on a fresh Context to fill the selection lists from a
 * real file. getSPLExp combines the options, the fields, the first sheet, the row range and the
 * password into an xlsimport call. pwdExp gives the trailing password argument to both
 * listColNames and getSPLExp. clone shares the list fields with the copy.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.dialog.DialogDataExcel;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Excel文件导入节点
 *
 */
public class DataExcel extends Step {
	/**
	 * 文件名
	 */
	String fileName;
	/**
	 * 页名，只用第一个
	 */
	List<String> sheets;
	/**
	 * 密码
	 */
	String pwd;
	/**
	 * 选项，t第一行是标题，b去掉标题前后的空行，n去掉首尾空白
	 */
	String option;
	/**
	 * 导入字段，为空时导入所有字段
	 */
	List<String> inFields;
	/**
	 * 开始行
	 */
	String B;
	/**
	 * 结束行
	 */
	String E;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getSheets() {
		return sheets;
	}

	public void setSheets(List<String> sheets) {
		this.sheets = sheets;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public List<String> getInFields() {
		return inFields;
	}

	public void setInFields(List<String> inFields) {
		this.inFields = inFields;
	}

	public String getB() {
		return B;
	}

	public void setB(String b) {
		B = b;
	}

	public String getE() {
		return E;
	}

	public void setE(String e) {
		E = e;
	}

	/**
	 * 密码参数，没有密码时为空串
	 */
	private static String pwdExp(String pwd) {
		// An empty string leaves the call without a password argument, so no dangling semicolon is
		// written.
		if (!StringUtils.isValidString(pwd)) {
			return "";
		}
		return ";" + Escape.addEscAndQuote(pwd);
	}

	/**
	 * 列出Excel文件的页名
	 * 
	 * @param file
	 *            文件名
	 * @param pwd
	 *            密码
	 */
	public static List<String> listSheetNames(String file, String pwd) throws Exception {
		List<String> names = new ArrayList<String>();
		if (!StringUtils.isValidString(file)) {
			return names;
		}
		StringBuffer str = new StringBuffer();
		// The password, when there is one, is the only argument to xlsopen. The sheet names are
		// read through xo.(stname), and the workbook is closed before the names are returned.
		str.append("xo=file(" + Escape.addEscAndQuote(file) + ").xlsopen(");
		if (StringUtils.isValidString(pwd)) {
			str.append(Escape.addEscAndQuote(pwd));
		}
		str.append(");");
		str.append("names=xo.(stname);");
		str.append("xo.xlsclose();");
		str.append("names");
		Sequence seq = (Sequence) calculate(str.toString(), new Context());
		if (seq != null) {
			// Sequence positions start at 1, so the loop runs from 1 to length inclusive.
			for (int i = 1; i <= seq.length(); i++) {
				names.add((String) seq.get(i));
			}
		}
		return names;
	}

	/**
	 * 列出页中的字段名，按第一行是标题读取
	 * 
	 * @param file
	 *            文件名
	 * @param sheet
	 *            页名，为空时取第一页
	 * @param pwd
	 *            密码
	 */
	public static List<String> listColNames(String file, String sheet, String pwd) throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		if (!StringUtils.isValidString(file)) {
			return fieldNames;
		}
		StringBuffer str = new StringBuffer();
		// @t reads the first row as titles. The empty first argument means all fields, and the
		// semicolon begins the sheet argument.
		str.append("file(" + Escape.addEscAndQuote(file) + ").xlsimport@t(;");
		if (StringUtils.isValidString(sheet)) {
			str.append(Escape.addEscAndQuote(sheet));
		} else {
			// With no sheet given, 1 selects the first sheet.
			str.append("1");
		}
		// The 1:10 row range keeps the read small, since only the title row is needed for the
		// names.
		str.append(",1:10");
		str.append(pwdExp(pwd));
		str.append(")");
		Sequence seq = (Sequence) calculate(str.toString(), new Context());
		// A null result or a result without a data structure gives an empty list.
		if (seq == null || seq.dataStruct() == null) {
			return fieldNames;
		}
		String[] fields = seq.dataStruct().getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i];
			// Names that are not legal variable names are quoted with single quotes.
			if (!IdeUtil.isLegalVariableName(name)) {
				name = "'" + name + "'";
			}
			fieldNames.add(name);
		}
		return fieldNames;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append("file(" + Escape.addEscAndQuote(fileName) + ").xlsimport");
		// A null option counts as empty, and cursor steps add c. Example: option t on a cursor
		// step gives @tc, while no option on a non-cursor step writes no @.
		String opt = option == null ? "" : option;
		if (isCursor()) {
			opt += "c";
		}
		if (opt.length() > 0) {
			str.append("@" + opt);
		}
		str.append("(");
		if (inFields != null) {
			for (int i = 0; i < inFields.size(); i++) {
				if (i > 0) {
					str.append(",");
				}
				str.append(inFields.get(i));
			}
		}
		// The semicolon is always written, even when no sheet is chosen, so the parts after it
		// keep their positions.
		str.append(";");
		if (sheets != null && !sheets.isEmpty()) {
			// Only the first listed sheet is used.
			str.append(Escape.addEscAndQuote(sheets.get(0)));
		}
		// The range is written when either end is given. Example: B=3 alone gives ,3: and E=20
		// alone gives ,:20.
		if (StringUtils.isValidString(B) || StringUtils.isValidString(E)) {
			str.append(",");
			if (StringUtils.isValidString(B)) {
				str.append(B);
			}
			str.append(":");
			if (StringUtils.isValidString(E)) {
				str.append(E);
			}
		}
		// Example: fields id with sheet S, B=2, E=100 and a password give
		// file(<name>).xlsimport(id;<S>,2:100;<pwd>), with the names quoted.
		str.append(pwdExp(pwd));
		str.append(")");
		return str.toString();
	}

	public void clone(DataExcel de) {
		super.clone(de);
		de.setFileName(fileName);
		// The sheet and field lists are shared with the copy.
		de.setSheets(sheets);
		de.setPwd(pwd);
		de.setOption(option);
		de.setInFields(inFields);
		de.setB(B);
		de.setE(E);
	}

	public Object deepClone() {
		DataExcel de = new DataExcel();
		this.clone(de);
		return de;
	}

	public String getType() {
		return Step.EXCEL;
	}

	public IStepEditor getEditor() {
		return new DialogDataExcel();
	}
}
