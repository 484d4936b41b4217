/*
 * Holds a bin-file source step and builds SPL to read it. listColNames runs a short SPL script
 * through calculate on a fresh Context to learn the file's field names for selection. getSPLExp
 * reads the file with import@b, or cursor@b for cursor steps, and passes the chosen fields and an
 * optional k:n segment. clone copies every setting, and the field list is shared with the copy.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.dialog.DialogDataBtx;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * 集文件导入节点
 *
 */
public class DataBtx extends Step {
	/**
	 * 集文件名
	 */
	String fileName;
	/**
	 * 导入字段，为空时导入所有字段
	 */
	List<String> inFields;
	/**
	 * k:n参数中的k，分段号
	 */
	String K;
	/**
	 * k:n参数中的n，总段数
	 */
	String N;
	/**
	 * 选项
	 */
	String option;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public List<String> getInFields() {
		return inFields;
	}

	public void setInFields(List<String> inFields) {
		this.inFields = inFields;
	}

	public String getK() {
		return K;
	}

	public void setK(String k) {
		K = k;
	}

	public String getN() {
		return N;
	}

	public void setN(String n) {
		N = n;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	/**
	 * 列出集文件的字段名
	 * 
	 * @param file
	 *            集文件名
	 */
	public static List<String> listColNames(String file) throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		// No file name means no calculation and an empty list.
		if (!StringUtils.isValidString(file)) {
			return fieldNames;
		}
		// Only one record is fetched because only the structure is needed, and the cursor is
		// closed before s is returned.
		String exp = "c=file(" + Escape.addEscAndQuote(file) + ").cursor@b();s=c.fetch(1);c.close();s";
		Sequence seq = (Sequence) calculate(exp, new Context());
		// A null result or a result without a data structure gives an empty list.
		if (seq == null || seq.dataStruct() == null) {
			return fieldNames;
		}
		String[] fields = seq.dataStruct().getFieldNames();
		for (int i = 0; i < fields.length; i++) {
			String name = fields[i];
			// Names that are not legal variable names are wrapped in single quotes so they can be
			// used in expressions.
			if (!IdeUtil.isLegalVariableName(name)) {
				name = "'" + name + "'";
			}
			fieldNames.add(name);
		}
		return fieldNames;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append("file(" + Escape.addEscAndQuote(fileName) + ")");
		if (isCursor()) {
			str.append(".cursor@b");
		} else {
			str.append(".import@b");
		}
		// The option is appended right after @b with no extra @, so option x gives import@bx.
		if (StringUtils.isValidString(option)) {
			str.append(option);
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
		// 分段读取时k:n，只给k时取k:k，只给n时取1:n
		if (StringUtils.isValidString(K) || StringUtils.isValidString(N)) {
			// Example: fields id,name with K=2 and N=4 give file(<quoted
			// name>).import@b(id,name;2:4).
			String k = StringUtils.isValidString(K) ? K : "1";
			String n = StringUtils.isValidString(N) ? N : k;
			str.append(";" + k + ":" + n);
		}
		str.append(")");
		return str.toString();
	}

	public void clone(DataBtx db) {
		super.clone(db);
		db.setFileName(fileName);
		// The field list is shared with the copy, not duplicated.
		db.setInFields(inFields);
		db.setK(K);
		db.setN(N);
		db.setOption(option);
	}

	public Object deepClone() {
		DataBtx db = new DataBtx();
		this.clone(db);
		return db;
	}

	public String getType() {
		return Step.BTX;
	}

	public IStepEditor getEditor() {
		return new DialogDataBtx();
	}
}
