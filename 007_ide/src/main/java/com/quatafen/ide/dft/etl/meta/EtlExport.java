/*
 * A step that reshapes the previous step's result into the configured export fields and writes it
 * to a file under a named path. getSPLExp maps each field to an optional expression, with "{T}"
 * expressions turned into key lookups. getExportExp writes a composite table (.ctx) when
 * exportType is 3, and a binary .btx file otherwise. Dimension fields, numeric names and
 * spreadsheet-cell-like names are rendered specially in the column list.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.dialog.DialogEtlExport;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.spl.GMSplSE;
import com.quatafen.util.Property;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * 导出步骤对象
 */
public class EtlExport extends Step {
	ArrayList<ExportField> exportFields;
	// 类型3以ctx方式导出
	int exportType = 3;
	String exportPathName;
	boolean isPOption = false;

	public EtlExport() {
	}

	/**
	 * 设置导出字段列表
	 * 
	 * @param fields
	 *            ArrayList<ExportField>
	 */
	public void setExportFields(ArrayList<ExportField> fields) {
		exportFields = fields;
	}

	/**
	 * 获得导出字段列表
	 * 
	 * @return ArrayList<ExportField>
	 */
	public ArrayList<ExportField> getExportFields() {
		return exportFields;
	}

	/**
	 * 设置导出数据类型
	 * 
	 * @param type
	 *            int
	 */
	public void setExportType(int type) {
		exportType = type;
	}

	/**
	 * 获得导出数据类型
	 * 
	 * @return int
	 */
	public int getExportType() {
		return exportType;
	}

	/**
	 * 设置导出路径类型名称
	 * 
	 * @param n
	 *            String
	 */
	public void setExportPathName(String n) {
		exportPathName = n;
	}

	/**
	 * 获得导出路径类型名称
	 * 
	 * @return String
	 */
	public String getExportPathName() {
		return exportPathName;
	}

	/**
	 * 设置是否是P方式
	 * 
	 * @param isP
	 */
	public void setPOption(boolean isP) {
		isPOption = isP;
	}

	/**
	 * 是否是P方式
	 * 
	 * @return
	 */
	public boolean isPOption() {
		return isPOption;
	}

	/**
	 * 获得步骤输出字段列表
	 * 
	 * @return String[]
	 */
	public String[] getFields() {
		// Requires exportFields to be non-null.
		String[] fields = new String[exportFields.size()];
		for (int i = 0; i < fields.length; i++) {
			ExportField ef = exportFields.get(i);
			fields[i] = ef.getName();
		}
		return fields;
	}

	/**
	 * 导出字段表达式
	 * 
	 * @return String
	 */
	private String fieldExp() {
		// Each field becomes "exp:name", or just "name" when it has no expression. For example,
		// exp "x*2" for field y gives "x*2:y", and a reference exp "{T}" for field f gives
		// "T.pfind(f):f".
		StringBuffer str = new StringBuffer();
		for (ExportField ef : exportFields) {
			if (str.length() > 0) {
				str.append(",");
			}
			String exp = ef.getExp();
			if (StringUtils.isValidString(exp)) {
				// A value written as "{X}" is unwrapped into a key lookup: "{T}" for field f
				// becomes "T.pfind(f)". Only a value that also closes with a brace is unwrapped.
				if (ef.isReferExp()) {
					int len = exp.length();
					exp = exp.substring(1, len - 1);
					exp += ".pfind(" + ef.getName() + ")";
				}
				str.append(exp);
				str.append(":");
			}
			str.append(ef.getName());
		}
		return str.toString();
	}

	/**
	 * 获取步骤的SPL代码
	 * 
	 * @return String
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();

		str.append(getLastName());
		str.append(".new(");
		str.append(fieldExp());
		str.append(")");
		return str.toString();
	}

	/**
	 * 是否是以ctx方式导出
	 * 
	 * @return
	 */
	private boolean isExportCtx() {
		if (exportType == 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A name that parses as an integer becomes a positional reference, so "3" gives "~.3". A name
	 * recognized as a spreadsheet cell name is single-quoted. Any other name is returned
	 * unchanged.
	 */
	private String getFieldSPL(String field) {
		try {
			Integer.parseInt(field);
			return "~." + field;
		} catch (Exception e) {
		}
		if (GMSplSE.isExcelCellName(field)) {
			return "'" + field + "'";
		} else {
			return field;
		}
	}

	/**
	 * Dimension fields get a leading '#'. For example, dimension a and plain 3 give "#a,~.3".
	 */
	String getExportFieldStr() {
		StringBuffer sb = new StringBuffer();
		int size = exportFields.size();
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				sb.append(",");
			}
			ExportField ef = exportFields.get(i);
			if (ef.isDimension()) {
				sb.append("#");
			}
			sb.append(getFieldSPL(ef.getName()));
		}
		return sb.toString();
	}
	/**
	 * 获取导出的SPL表达式
	 * 
	 * @return
	 */
	public String getExportExp() {
		StringBuffer str = new StringBuffer();

		// 获取路径名
		ArrayList<Property> dirs = DFT.listPaths();
		String parent = "";
		// When several paths share the name, the last match wins. When none matches, parent stays
		// empty.
		for (Property ef : dirs) {
			if (ef.getName().equals(exportPathName)) {
				parent = ef.getValue();
			}
		}

		// For step S, the ctx form reads like
		// file("<dir>/S.ctx").create@y(<fields>).append(S.cursor()).close(), with create@yp when
		// the P option is set.
		if (isExportCtx()) {
			// file()
			String fileName = new File(parent, getName() + ".ctx").getAbsolutePath();
			str.append("file(" + Escape.addEscAndQuote(fileName));
			// create@y()
			str.append(").create@y");
			if (isPOption()) {
				str.append("p");
			}
			str.append("(");
			str.append(getExportFieldStr());
			str.append(").append(");
			str.append(getName());
			str.append(".cursor()).close()");
		} else {
			// file()
			String fileName = new File(parent, getName() + ".btx").getAbsolutePath();
			str.append("file(" + Escape.addEscAndQuote(fileName));
			// export@b()
			str.append(").export@b");
			str.append("(");
			str.append(getName());
			str.append(")");
		}

		return str.toString();
	}

	public void clone(EtlExport ee) {
		super.clone(ee);
		// The clone gets its own copy of the field list.
		ee.setExportFields(exportFields == null ? null : new ArrayList<ExportField>(exportFields));
		ee.setExportType(exportType);
		ee.setExportPathName(exportPathName);
		ee.setPOption(isPOption);
	}

	public Object deepClone() {
		EtlExport ee = new EtlExport();
		clone(ee);
		return ee;
	}

	/**
	 * 获得步骤类型名称
	 * 
	 * @return String
	 */
	public String getType() {
		return "Other";
	}

	/**
	 * 获得步骤属性集对话框
	 * 
	 * @return IStepEditor
	 */
	public IStepEditor getEditor() {
		return new DialogEtlExport();
	}

	/**
	 * 获得图标
	 * 
	 * @return ImageIcon
	 */
	public ImageIcon getImageIcon() {
		String iconPath = Consts.IMAGE_SRC + "m_etlexport.gif";
		return GM.getImageIcon(iconPath);
	}

	/**
	 * Matches by exact field name and returns false when no field list is set.
	 */
	public boolean isFieldExport(String fieldName) {
		if (exportFields == null) {
			return false;
		}

		for (ExportField ef : exportFields) {
			if (ef.getName().equals(fieldName)) {
				return true;
			}
		}

		return false;
	}
}
