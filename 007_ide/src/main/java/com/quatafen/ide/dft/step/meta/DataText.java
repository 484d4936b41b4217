/*
 * Describes a flow step that reads a delimited text file and turns its settings into an import
 * expression. The setters hold the file name, separator, field list, k:n range, charset and
 * option. getSPLExp joins them into one expression string, and uses cursor instead of import when
 * the step's resultType is TYPE_CURSOR. listColNames is a static helper that evaluates a short
 * import of the file and returns the field names it finds, quoting any that are not legal variable
 * names. clone copies each setting into another DataText, and deepClone applies it to a fresh
 * instance.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.Escape;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.dialog.DialogDataText;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本文件导入节点
 *
 */
public class DataText extends Step {
	/**
	 * 文本文件名
	 */
	String fileName;
	/**
	 * 分隔符
	 */
	char seperator = '\t';
	/**
	 * 导入字段
	 */
	List<DataTextField> inFields;
	/**
	 * k:n参数中的k
	 */
	String K;
	/**
	 * k:n参数中的n
	 */
	String N;
	/**
	 * 字符集
	 */
	String charset;

	/**
	 * 选项
	 */
	String option = "t";

	/**
	 * 取得文本文件名
	 * 
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * 设置文本文件名
	 * 
	 * @param fileName
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * 取得分隔符
	 * 
	 * @return
	 */
	public char getSeperator() {
		return seperator;
	}

	/**
	 * 设置分隔符
	 * 
	 * @param seperator
	 */
	public void setSeperator(char seperator) {
		this.seperator = seperator;
	}

	/**
	 * 取得导入字段
	 * 
	 * @return
	 */
	public List<DataTextField> getInFields() {
		return inFields;
	}

	/**
	 * 设置导入字段
	 * 
	 * @param inFields
	 */
	public void setInFields(List<DataTextField> inFields) {
		this.inFields = inFields;
	}

	/**
	 * 设置k，无效串时忽略
	 * 
	 * @param k
	 */
	public void setK(String k) {
		// Null or invalid strings leave the current K unchanged, so this setter can set K but
		// never clear it. clone goes through this setter as well.
		if (StringUtils.isValidString(k)) {
			this.K = k;
		}
	}

	/**
	 * 取得k
	 * 
	 * @return
	 */
	public String getK() {
		return K;
	}

	/**
	 * 设置n，无效串时忽略
	 * 
	 * @param n
	 */
	public void setN(String n) {
		if (StringUtils.isValidString(n)) {
			this.N = n;
		}
	}

	/**
	 * 取得n
	 * 
	 * @return
	 */
	public String getN() {
		return N;
	}

	/**
	 * 取得字符集
	 * 
	 * @return
	 */
	public String getCharset() {
		return charset;
	}

	/**
	 * 设置字符集
	 * 
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * 列示字段名称
	 * 
	 * @param file
	 * @param seperator
	 * @return
	 * @throws Exception
	 */
	public static List<String> listColNames(String file, char seperator)
			throws Exception {
		// Uses option t, the same default the option field starts with.
		return listColNames(file, seperator, "t");
	}

	/**
	 * 列示字段名称
	 * 
	 * @param file
	 * @param seperator
	 * @param opt
	 * @return
	 * @throws Exception
	 */
	public static List<String> listColNames(String file, char seperator,
			String opt) throws Exception {
		List<String> fieldNames = new ArrayList<String>();
		// A null or invalid file name yields an empty list without evaluating anything.
		if (!StringUtils.isValidString(file)) {
			return fieldNames;
		}

		Context ctx = new Context();
		StringBuffer str = new StringBuffer();
		// For file a.txt, a tab separator and option t, this builds file(<addEscAndQuote of
		// a.txt>).import@t(;1:10,"<tab>"). That is an empty field list with the k:n part fixed at
		// 1:10.
		str.append("file(" + Escape.addEscAndQuote(file) + ")" + ".import");
		if (StringUtils.isValidString(opt)) {
			str.append("@");
			str.append(opt);
		}
		str.append("(;1:10,\"");
		str.append(seperator + "\")");
		String strExp = str.toString();
		Sequence seq = (Sequence) calculate(strExp, ctx);
		// A null result, or one without a data structure, gives an empty list. Exceptions are not
		// caught here and leave the method.
		if (seq == null || seq.dataStruct() == null) {
			return fieldNames;
		} else {
			String[] fields = seq.dataStruct().getFieldNames();
			for (int i = 0; i < fields.length; i++) {
				String name = fields[i];
				// A name that is not a legal variable name is wrapped in single quotes, so order
				// date becomes 'order date'.
				if (!IdeUtil.isLegalVariableName(name)) {
					name = "'" + name + "'";
				}
				fieldNames.add(name);
			}
			return fieldNames;
		}
	}

	/**
	 * 返回节点应用的语句
	 * 
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append("file(" + Escape.addEscAndQuote(fileName));
		String func = "import";
		// Only TYPE_CURSOR switches the function to cursor; every other result type uses import.
		if (resultType == TYPE_CURSOR) { // 游标
			func = "cursor";
		}
		// A null charset is left out. Any non-null value, even an empty one, is written as
		// :"charset" inside file(...).
		if (charset == null) {
			str.append(")." + func);
		} else {
			str.append(":\"");
			str.append(charset + "\"");
			str.append(")." + func);
		}
		if (StringUtils.isValidString(option)) {
			str.append("@");
			str.append(option);
		}
		str.append("(");
		// Each DataTextField adds its toString form. A null list gives an empty field section
		// before the ;.
		if (inFields != null) {
			int s = inFields.size();
			for (int i = 0; i < s; i++) {
				if (i > 0) {
					str.append(",");
				}
				DataTextField field = inFields.get(i);
				str.append(field);
			}
		}
		str.append(";");
		StringBuffer kn = null;
		// If only K is set, N copies it, so K=3 gives 3:3. If only N is set, K becomes 1, so N=5
		// gives 1:5. These defaults are written back into the K and N fields. With both null,
		// nothing follows the ;.
		if (K != null || N != null) {
			kn = new StringBuffer();
			if (K == null)
				K = "1";
			kn.append(K);
			if (N == null)
				N = K;
			kn.append(":");
			kn.append(N);
		}
		if (kn != null)
			str.append(kn);
		// The full result for d.txt, charset GBK, option t, one field name:string, no k:n and a
		// comma separator is file(<name>:"GBK").import@t(name:string;,",").
		str.append(",\"");
		str.append(seperator);
		str.append("\")");
		return str.toString();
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
	 * 克隆节点属性
	 * 
	 * @param dt
	 */
	public void clone(DataText dt) {
		super.clone(dt);
		dt.setFileName(fileName);
		dt.setSeperator(seperator);
		// The list is passed by reference, so the copy shares the same DataTextField list as this
		// step.
		dt.setInFields(inFields);
		// setK and setN ignore null values, so the target keeps its own K and N when this step has
		// none.
		dt.setK(K);
		dt.setN(N);
		dt.setOption(option);
		dt.setCharset(charset);
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		DataText dt = new DataText();
		this.clone(dt);
		return dt;
	}

	/**
	 * 获取节点的类型
	 * 
	 * @return
	 */
	public String getType() {
		return Step.TEXT;
	}

	/**
	 * 获取节点属性编辑器
	 */
	@Override
	public IStepEditor getEditor() {
		return new DialogDataText();
	}

}
