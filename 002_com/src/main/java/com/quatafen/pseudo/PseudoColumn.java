/*
 * Holds the definition of one pseudo column: its name, expression, enum family, enum value list
 * and, for bit enums, the per-bit column names with their aliases. It is filled through setters or
 * from a definition record, and answers lookups that map an enum alias to the real field name.
 * Equality and hashing go by name only.
 */
package com.quatafen.pseudo;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

/**
 * 影子字段类
 */
public class PseudoColumn {
	// 影子字段定义，名称
	public static final String PD_NAME = "name";
	// 影子字段定义，枚举族
	public static final String PD_ENUM = "enum";
	// 影子字段定义，枚举值序列
	public static final String PD_LIST = "list";
	// 影子字段定义，枚举值二进制位的组合列名字段
	public static final String PD_BITS = "bits";
	// 影子字段定义，枚举值别名序列
	public static final String PD_ALIAS = "alias";
	// 影子字段定义，处理表达式
	public static final String PD_EXP = "exp";

	private String name;
	private Sequence alias; // 枚举值别名序列
	private String exp; // 枚举字段表达式
	private String _enum; // 枚举族名称
	private Sequence list; // 枚举值序列
	/**
	 * When non-null the column is a bit enum, and alias holds one alias sequence per entry of bits
	 * at the same position.
	 */
	private Sequence bits; // 每个枚举值的二进制位
	private Sequence bitsAlias; // 二进制位别名列表
	private String dateName; // 日期字段名

	public String getDateName() {
		return dateName;
	}

	public void setDateName(String dateName) {
		this.dateName = dateName;
	}

	public PseudoColumn() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public String get_enum() {
		return _enum;
	}

	public Sequence getAlias() {
		return alias;
	}

	public void setAlias(Sequence alias) {
		this.alias = alias;
	}

	public Sequence getList() {
		return list;
	}

	public void setList(Sequence list) {
		this.list = list;
	}

	public Sequence getBitsAlias() {
		return bitsAlias;
	}

	public void setBitsAlias(Sequence bitsAlias) {
		this.bitsAlias = bitsAlias;
	}

	public void set_enum(String _enum) {
		this._enum = _enum;
	}

	public Sequence getBits() {
		return bits;
	}

	public void setBits(Sequence bits) {
		this.bits = bits;
	}

	public PseudoColumn(String name) {
		this.name = name;
	}

	/**
	 * Reads the fields named by the PD_ constants; bitsAlias and dateName are not read here.
	 */
	public PseudoColumn(BaseRecord rec) {
		name = (String) PseudoDefination.getFieldValue(rec, PD_NAME);
		exp = (String) PseudoDefination.getFieldValue(rec, PD_EXP);
		_enum = (String) PseudoDefination.getFieldValue(rec, PD_ENUM);
		list = (Sequence) PseudoDefination.getFieldValue(rec, PD_LIST);
		bits = (Sequence) PseudoDefination.getFieldValue(rec, PD_BITS);
		alias = (Sequence) PseudoDefination.getFieldValue(rec, PD_ALIAS);
		// Empty strings for name, enum and expression become null so later null checks treat them
		// as absent; list, bits and alias are kept as read.
		if (name != null && name.length() == 0) {
			name = null;
		}
		if (_enum != null && _enum.length() == 0) {
			_enum = null;
		}
		if (exp != null && exp.length() == 0) {
			exp = null;
		}
	}

	
	/**
	 * 判断是否包含字段的枚举别名
	 * @param name
	 * @return
	 */
	public boolean containAlias(String name) {
		if (this.alias != null && name != null) {
			if (bits != null) { // 二进制位枚举
				Sequence alias = this.alias;
				int len = alias.length();
				// Sequence positions are 1-based.
				for (int i = 1; i <= len; i++) {
					Sequence seq = (Sequence) alias.get(i);
					if (seq.contains(name, false)) {
						return true;
					}
				}
				return false;
			} else {
				return this.alias.contains(name, false);
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 枚举别名转为真实字段名
	 * 如果找不到别名，则无法转换
	 * 二进制位枚举时，返回第一个包含该别名的位对应的名称
	 * 否则如果找到别名，则优先返回枚举族的名称_enum，否则返回枚举字段的名称name
	 * @param name, 枚举别名
	 * @return
	 */
	public String aliasToName(String name) {
		if (this.alias != null && name != null) {
			if (bits != null) { // 二进制位枚举
				Sequence alias = this.alias;
				int len = alias.length();
				for (int i = 1; i <= len; i++) {
					Sequence seq = (Sequence) alias.get(i);
					if (seq.contains(name, false)) {
						// Returns the bits entry at the same position as the alias group, e.g. a
						// name found in the second alias sequence returns bits item 2.
						return (String) bits.get(i);
					}
				}
				return null;
			} else {
				if (this.alias.contains(name, false)) {
					// The enum family name takes precedence over the column name.
					if (_enum != null) {
						return _enum;
					}
					return this.name;
				} else {
					return null;
				}
			}
		} else {
			return null;
		}
	}
	
	/**
	 * 比较字段名称是否相同
	 */
	@Override
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}
		if (anObject instanceof PseudoColumn) {
			PseudoColumn obj = (PseudoColumn) anObject;
			// A PseudoColumn with a null name equals only itself.
			if (obj.getName() == null) {
				return false;
			}
			return obj.getName().equals(this.getName());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Falls back to the identity hash when name is null, which agrees with equals.
		return name == null ? super.hashCode() : name.hashCode();
	}
}
