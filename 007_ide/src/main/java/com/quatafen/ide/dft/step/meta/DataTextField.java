/*
 * Holds one field of a text import: its name, a byte type code and an optional format. It renders
 * them as the field term used inside an import expression. getTypeItems supplies three ten-entry
 * lists: expression names, type codes and localized display names. getTypeName finds this field's
 * code in the code list and returns the expression name at the same index, and toString combines
 * that name with the field name and format.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.util.Vector;

/**
 * 文本文件字段属性
 *
 */
public class DataTextField {
	/**
	 * 字段名称
	 */
	String name;
	/**
	 * 字段类型
	 */
	byte type = 0;
	/**
	 * 字段格式
	 */
	String format;

	public DataTextField() {
	}

	public DataTextField(String n, byte t, String f) {
		name = n;
		type = t;
		format = f;
	}

	/**
	 * 取得字段名称
	 * 
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置字段名称
	 * 
	 * @param n
	 */
	public void setName(String n) {
		name = n;
	}

	/**
	 * 取得字段类型
	 * 
	 * @return
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 设置字段类型
	 * 
	 * @param t
	 */
	public void setType(byte t) {
		type = t;
	}

	/**
	 * 取得字段格式
	 * 
	 * @return
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * 设置字段格式
	 * 
	 * @param f
	 */
	public void setFormat(String f) {
		format = f;
	}

	/**
	 * 克隆字段属性
	 * 
	 * @param dtf
	 */
	public void clone(DataTextField dtf) {
		dtf.setName(name);
		dtf.setType(type);
		dtf.setFormat(format);
	}

	/**
	 * 取得字段类型名称
	 * 
	 * @return
	 */
	private String getTypeName() {
		// The code list and name list are matched by position, so a new type must be added to all
		// three lists of getTypeItems at the same index. A code that is not listed gives an empty
		// name.
		Vector<Byte> code = getTypeItems(false);
		Vector<String> enNames = getTypeItems(null);
		for (int i = 0; i < code.size(); i++) {
			Byte bType = code.get(i);
			if (bType.byteValue() == type) {
				return enNames.get(i);
			}
		}
		return "";
	}

	/**
	 * 字段在导入表达式中的写法
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(name);
		String t = getTypeName();
		// The type part is written when there is a type name or a format. A field d whose type
		// name is int prints d:int. With the default type and a format it prints d::"yyyy-MM-dd".
		// With neither it prints just d.
		if (StringUtils.isValidString(t) || StringUtils.isValidString(format)) {
			sb.append(":");
			sb.append(t);
			if (StringUtils.isValidString(format)) {
				sb.append(":");
				sb.append("\"");
				sb.append(format);
				sb.append("\"");
			}
		}
		return sb.toString();
	}

	/**
	 * 取得类型选项
	 * @param isGetDisp 是否是显示名称，null时取类型名称，false时取类型代码
	 * @return
	 */
	public static Vector getTypeItems(Boolean isGetDisp) {
		// Null returns the names written into expressions, false returns the byte codes, and true
		// returns the localized labels. The first entry of each list is the default: its code 0
		// matches a new field's type, and its expression name is empty, so toString omits it.
		if (isGetDisp == null) {
			Vector<String> v = new Vector<String>();
			v.add("");
			v.add("boolean");
			v.add("int");
			v.add("long");
			v.add("float");
			v.add("decimal");
			v.add("string");
			v.add("date");
			v.add("time");
			v.add("datetime");
			return v;
		} else if (isGetDisp == false) {
			Vector<Byte> scodes = new Vector<Byte>();
			scodes.add(Byte.valueOf((byte) 0));
			scodes.add(Byte.valueOf((byte) 12));
			scodes.add(Byte.valueOf((byte) 1));
			scodes.add(Byte.valueOf((byte) 2));
			scodes.add(Byte.valueOf((byte) 5));
			scodes.add(Byte.valueOf((byte) 7));
			scodes.add(Byte.valueOf((byte) 11));
			scodes.add(Byte.valueOf((byte) 8));
			scodes.add(Byte.valueOf((byte) 9));
			scodes.add(Byte.valueOf((byte) 10));
			return scodes;
		} else {
			Vector<String> v = new Vector<String>();
			v.add(IdeCommonMessage.get().getMessage("type.default"));
			v.add(IdeCommonMessage.get().getMessage("type.boolean"));
			v.add(IdeCommonMessage.get().getMessage("type.int"));
			v.add(IdeCommonMessage.get().getMessage("type.long"));
			v.add(IdeCommonMessage.get().getMessage("type.float"));
			v.add(IdeCommonMessage.get().getMessage("type.decimal"));
			v.add(IdeCommonMessage.get().getMessage("type.string"));
			v.add(IdeCommonMessage.get().getMessage("type.date"));
			v.add(IdeCommonMessage.get().getMessage("type.time"));
			v.add(IdeCommonMessage.get().getMessage("type.datetime"));
			return v;
		}
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone() {
		// The copy gets the same name, type code and format through clone.
		DataTextField dtf = new DataTextField();
		clone(dtf);
		return dtf;
	}

}
