/*
 * Loads data from one sheet of an Excel file. getSPLExp builds the xlsimport call from the file
 * name, the defined data fields and the sheet name. getFields takes column names from those
 * definitions when they are set, or reads them from the sheet through DataExcel when they are not.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.ide.dft.etl.dialog.DialogFromExcel;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.Step;

import java.util.List;

/**
 * 引用表步骤： excel文件表<br>
 * 文件名称：fileName<br>
 * sheet名称：sheet<br>
 */
public class FromExcel extends FromBase {
	String fileName;
	String sheet;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public String getSheet() {
		return sheet;
	}

	public void setSheet(String s) {
		sheet = s;
	}

	/**
	 * 生成读取Excel的SPL表达式
	 * @return java.lang.String
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// File data.xlsx with fields id, name and sheet S1 gives file(<quoted
		// name>).xlsimport@t(id,name;"S1"); with no data fields the column list before ";" is
		// empty.
		str.append("file(" + Escape.addEscAndQuote(fileName));
		str.append(").xlsimport");
		str.append("@t");
		str.append("(");
		if (dataFields != null) {
			for (int i = 0, s = dataFields.size(); i < s; i++) {
				if (i > 0) {
					str.append(",");
				}
				DataField field = dataFields.get(i);
				str.append(field.getName());
			}
		}
		// The sheet name is placed between double quotes as given.
		str.append(";\"" + sheet + "\"");
		str.append(")");
		return str.toString();
	}

	/**
	 * 克隆方法
	 * @param fe 目标对象
	 */
	public void clone(FromExcel fe) {
		super.clone(fe);
		fe.setFileName(fileName);
		fe.setSheet(sheet);
	}

	public Object deepClone() {
		// Copies the base step settings and then the file and sheet names.
		FromExcel fc = new FromExcel();
		clone(fc);
		return fc;
	}

	public String getType() {
		return Step.EXCEL;
	}

	public String[] getFields() {
		if (dataFields == null) {
			List<String> fields = null;
			try {
				// The sheet's own column names are used only while no data fields are defined. A
				// read failure prints the stack trace and returns null.
				fields = DataExcel.listColNames(fileName, sheet, "");
				return fields.toArray(new String[fields.size()]);
			} catch (Exception x) {
				x.printStackTrace();
			}
			return null;
		} else {
			return listFieldNames();
		}
	}

	public IStepEditor getEditor() {
		return new DialogFromExcel();
	}

	/**
	 * Excel tables supply no enum field expression, so this always returns null.
	 */
	public String getEnumFieldExp(String field) {
		return null;
	}
}
