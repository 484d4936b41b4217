/*
 * A step that builds an enumeration table from the values of one or more referenced fields. It
 * assigns optional sequence IDs and can export the result to a .btx file under a configured path.
 * createMemoryData either builds the table in one cell expression or, incrementally, merges new
 * values into a previously exported file across four ordered cells. The step then records the cell
 * holding the result.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.dialog.DialogEnumTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.Step;

import java.io.File;
import java.util.ArrayList;

import javax.swing.ImageIcon;

/**
 * 枚举表类
 */
public class EnumTable extends Step {
	String idName;
	String valName;
	String pathName;
	ArrayList<EnumField> enumFields;

	// 后缀名
	private transient String EXT = ".btx";

	public EnumTable() {

	}

	/**
	 * 设置ID字段名
	 * 
	 * @param n
	 *            String
	 */
	public void setIDName(String n) {
		idName = n;
	}

	/**
	 * 获得ID字段名
	 * 
	 * @return String
	 */
	public String getIDName() {
		return idName;
	}

	/**
	 * 设置Value字段名
	 * 
	 * @param n
	 *            String
	 */
	public void setValName(String n) {
		valName = n;
	}

	/**
	 * 获得Value字段名
	 * 
	 * @return String
	 */
	public String getValName() {
		return valName;
	}

	/**
	 * 设置导出枚举表路径
	 * 
	 * @param eName
	 *            String
	 */
	public void setPathName(String eName) {
		pathName = eName;
	}

	/**
	 * 获取导出枚举表路径
	 * 
	 * @return String
	 */
	public String getPathName() {
		return pathName;
	}

	/**
	 * 获得步骤输出字段列表
	 * 
	 * @return String[]
	 */
	public String[] getFields() {
		// When idName is a valid string, both [idName, valName] are returned; otherwise only
		// [valName].
		String[] fields;
		if (StringUtils.isValidString(idName)) {
			fields = new String[2];
			fields[0] = idName;
			fields[1] = valName;
		} else {
			fields = new String[1];
			fields[0] = valName;
		}
		return fields;
	}

	/**
	 * 获得枚举字段列表
	 * 
	 * @return ArrayList<EnumField>
	 */
	public ArrayList<EnumField> getEnumFields() {
		return enumFields;
	}

	/**
	 * 设置枚举字段列表
	 * 
	 * @param efs
	 *            ArrayList<EnumField>
	 */
	public void setEnumFields(ArrayList<EnumField> efs) {
		enumFields = efs;
	}

	/**
	 * 枚举字段表达式
	 * 
	 * @return
	 */
	private String fieldExp() {
		// Joins each field's getExp with " | ". With more than one field, the union is wrapped and
		// reduced to distinct values. For example, A1.(x) and B2.(y) give "(A1.(x) |
		// B2.(y)).id()". A single field is left unwrapped.
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < enumFields.size(); i++) {
			if (i > 0)
				str.append(" | ");
			EnumField ef = enumFields.get(i);
			str.append(ef.getExp());
		}
		String exp = str.toString();
		if (enumFields.size() > 1)
			exp = "(" + exp + ").id()";
		return exp;
	}

	/**
	 * 获取步骤的SPL代码
	 * 
	 * @return String
	 */
	public String getSPLExp() {
		// With idName "ID", valName "V" and one field A1.(x), the result is
		// "A1.(x).new(#:ID,~:V).keys@i(V)". Without idName, the "#:ID," part is omitted.
		StringBuffer str = new StringBuffer();

		str.append(fieldExp());
		str.append(".new(");
		if (StringUtils.isValidString(idName)) {
			str.append("#:" + idName + ",");
		}
		str.append("~:" + valName + ")");
		str.append(".keys@i(" + valName + ")");
		return str.toString();
	}

	/**
	 * 获得辅表的导出文件名
	 * 
	 * @param needInc
	 *            是否是增量导出
	 * @return String
	 */
	public String exportFileName(boolean needInc) {
		// The path cell comes from es for pathName. An incremental export writes "<name>_New.btx"
		// beside the regular file.
		String pathCellId = es.getPathCellId(pathName);
		String name = getName();
		if (needInc)
			name += "_New";
		return pathCellId + "+" + Escape.addEscAndQuote(name + EXT);
	}

	public boolean isExportFileExists() {
		// Checks only the non-incremental file name, resolved in the directory configured for
		// pathName.
		String parent = DFT.getPathNameDirectory(pathName);
		File f = new File(parent, getName() + EXT);
		return f.exists();
	}

	/**
	 * 获取导出的SPL表达式
	 * 
	 * @return
	 */
	public String getExportExp(boolean needInc) {
		StringBuffer str = new StringBuffer();
		// file()
		str.append("file(" + exportFileName(needInc) + ")");
		// export@b()
		str.append(".export@b");
		str.append("(");
		str.append(getCellId());
		str.append(")");
		return str.toString();
	}

	public void clone(EnumTable et) {
		super.clone(et);
		et.setIDName(idName);
		et.setValName(valName);
		// The clone receives the same enumFields list object, not a copy.
		et.setEnumFields(enumFields);
		et.setPathName(pathName);
	}

	public Object deepClone() {
		EnumTable et = new EnumTable();
		clone(et);
		return et;
	}

	/**
	 * 获得图标
	 * 
	 * @return ImageIcon
	 */
	public ImageIcon getImageIcon() {
		String iconPath = Consts.IMAGE_SRC + "m_enumtable.gif";
		return GM.getImageIcon(iconPath);
	}

	public boolean isReferedTo(String name) {
		if (enumFields == null) {
			return false;
		}
		for (EnumField ef : enumFields) {
			if (ef.getTable().equals(name)) {
				return true;
			}
		}
		return false;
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
		return new DialogEnumTable();
	}

	public void removeEnumTable(String refTable) {
		if (enumFields == null) {
			return;
		}
		int size = enumFields.size();
		// Iterates from the end, so removing index i does not shift entries that have not been
		// visited yet.
		for (int i = size - 1; i >= 0; i--) {
			EnumField ef = enumFields.get(i);
			if (ef.getTable().equals(refTable)) {
				enumFields.remove(i);
			}
		}
	}

	public String getT1() {
		StringBuffer str = new StringBuffer();
		// Loads the previously exported file and keys it by the value field.
		str.append("T1=file(" + exportFileName(false) + ")");
		// import@b().keys@i()
		str.append(".import@b().keys@i(");
		str.append(getValName());
		str.append(")");
		return str.toString();
	}

	public String getT2() {
		return "T2=" + fieldExp();
	}

	public String getT3() {
		StringBuffer str = new StringBuffer();
		// T3=
		str.append("T3=T2.select(!T1.pfind(~))");
		// .new(
		str.append(".new(");
		if (StringUtils.isValidString(idName)) {
			str.append("#+T1.len():" + idName + ",");
		}
		str.append("~:" + valName + ")");
		return str.toString();
	}

	public String getT4() {
		StringBuffer str = new StringBuffer();
		// (T1 | T3).derive()
		str.append("(T1 | T3).derive()");
		// .keys@i()
		str.append(".keys@i(" + valName + ")");
		return str.toString();
	}

	/**
	 * Returns early once a cell id is set, so the expressions are added only once per step. In
	 * incremental mode, T1 through T4 must be added in this order, because T3 reads T1 and T2 and
	 * T4 reads T1 and T3. Only T4's cell id is kept.
	 */
	public void createMemoryData(boolean needInc) {
		if (getCellId() != null) {
			return;
		}
		String cellId;
		if (needInc) {
			es.addCellExp(getT1());
			es.addCellExp(getT2());
			es.addCellExp(getT3());
			cellId = es.addCellExp(getT4());
		} else {
			cellId = es.addCellExp(getSPLExp());
		}
		setCellId(cellId);
	}

}
