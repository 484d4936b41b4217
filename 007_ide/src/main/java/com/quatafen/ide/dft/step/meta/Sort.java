package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogSort;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * 排序
 *
 */
public class Sort extends Step{
	ArrayList<String> sortFields = null;
	ArrayList<Boolean> sortAscends = null;
	String language = null;
	String option = null;
	
	/**
	 * 获取排序的字段清单
	 * @return ArrayList
	 */
	public ArrayList<String> getSortFields() {
		return sortFields;
	}

	/**
	 * 设置排序的字段清单
	 * @param sortFields ArrayList
	 */
	public void setSortFields(ArrayList<String> sortFields) {
		this.sortFields = sortFields;
	}

	/**
	 * 获取排序顺序清单
	 * @return ArrayList
	 */
	public ArrayList<Boolean> getSortAscends() {
		return sortAscends;
	}

	/**
	 * 设置排序顺序清单
	 * @param sortAscends ArrayList
	 */
	public void setSortAscends(ArrayList<Boolean> sortAscends) {
		this.sortAscends = sortAscends;
	}

	/**
	 * 设置语言
	 * @param loc String
	 */
	public void setLanguage(String loc) {
		this.language = loc;
	}
	
	/**
	 * 获取语言
	 * @return String
	 */
	public String getLanguage() {
		return language;
	}
	
	/**
	 * 设置选项
	 * @param opt String
	 */
	public void setOption(String opt) {
		this.option = opt;
	}
	
	/**
	 * 获取选项
	 * @return String
	 */
	public String getOption() {
		return option;
	}
	
	public String getSPLExp() {
		StringBuffer sb = new StringBuffer();
		// Dots and parentheses are stripped from the parent name because steps are bound in the
		// context under toLegalName(stepName), so the expression must use that same form.
		sb.append(toLegalName(lastName)+".");
		sb.append(sortExp());
		return sb.toString();
	}
	
	public String sortExp() {
		StringBuffer sb = new StringBuffer();
		// Tables get sort with per-field direction and an optional locale; any other result type
		// gets sortx, which emits field names only and ignores sortAscends and the locale.
		if (resultType == TYPE_TABLE) {
			sb.append("sort");
			if (StringUtils.isValidString(option)) {
				sb.append("@" + option);
			}
			sb.append("(");
			// sortAscends must be at least as long as sortFields, and both must be non-null here
			// or this throws.
			int size = sortFields.size();
			for (int i = 0; i < size; i++) {
				if(i>0)sb.append(",");
				String field = sortFields.get(i);
				boolean isAscend = sortAscends.get(i).booleanValue();
				sb.append(field);
				if (isAscend)
					sb.append(":1");
				else
					sb.append(":-1");
			}
			// The locale is appended after a semicolon as a quoted string, giving for example
			// sort(a:1,b:-1;"zh").
			if (language != null) {
				sb.append(";\"");
				sb.append(language);
				sb.append("\"");
			}
			sb.append(")");
		} else {
			sb.append("sortx");
			// Only the option "0" is passed through to sortx; any other option is dropped on this
			// branch.
			if (StringUtils.isValidString(option) && option.equals("0")) {
				sb.append("@0");
			}
			sb.append("(");
			int size = sortFields.size();
			for (int i = 0; i < size; i++) {
				if(i>0)sb.append(",");
				String field = sortFields.get(i);
				sb.append(field);
			}
			sb.append(")");
		}
		return sb.toString();
	}
	
	/**
	 * Steps on a detail field (names like "A.f(...)") sort that field inside each parent record,
	 * giving for example A.run(~.f=~.f.sort(...)).
	 */
	public String getDetailRunExp() {
		if (!isDetailName(name))
			return null;
		String parent = getDetailParent();
		String detail = getDetailField();		
		StringBuffer sb = new StringBuffer();
		sb.append(parent+".run(~.");
		sb.append(detail);
		sb.append("=~.");
		sb.append(detail);
		sb.append(".");
		sb.append(sortExp());
		sb.append(")");
		return sb.toString();
	}
	
	public void clone(Sort s){
		super.clone(s);
		// The lists are shared with the copy, not duplicated, so editing one step's lists changes
		// the other.
		s.setSortFields(sortFields);
		s.setSortAscends(sortAscends);
		s.setLanguage(language);
		s.setOption(option);
	}
	
	public Object deepClone(){
		Sort s = new Sort();
		this.clone(s);
		return s;
	}
	
	public String getType() {
		return Step.SORT;
	}

	public IStepEditor getEditor() {
		return new DialogSort();
	}
}
