package com.quatafen.compile;

import com.quatafen.compile.parser.NodeParser;
import com.quatafen.dm.DataStruct;

/**
 * 结构类型定义
 *
 */
public class StructType {
	/** 成员字段的名称 */
	private String[] fieldNames;
	/** 字段名对应的常量 */
	private String[] fieldIndexStr;
	/** 成员字段的类型 */
	private DataType[] fieldTypes;
	/** 成员类型定义 */
	private DataStruct ds;
	/** 成员字段定义 */
	private VarItem[] fieldVars;

	/**
	 * The field names set the DataStruct order, and fieldTypes must be at least as long as
	 * fieldNames, because init indexes both by position.
	 */
	public StructType(String[] fieldNames, DataType[] fieldTypes, NodeParser parser) {
		this.fieldNames = fieldNames;
		this.fieldTypes = fieldTypes;
		ds = new DataStruct(fieldNames);
		init(parser);
	}

	/**
	 * 获取字段个数
	 *
	 * @return 字段个数
	 */
	public int getFieldCount() {
		return fieldNames.length;
	}

	/**
	 * 获取指定位置字段的名称
	 *
	 * @param index 字段位置
	 * @return 字段名
	 */
	public String getFieldName(int index) {
		return ds.getFieldName(index);
	}

	/**
	 * 获取指定位置字段的类型
	 *
	 * @param index 字段位置
	 * @return 表示字段的类型的DataType对象
	 */
	public DataType getFieldType(int index) {
		if (index >= 0 && index < fieldTypes.length) {
			return fieldTypes[index];
		}
		throw new IndexOutOfBoundsException("字段索引超出范围");
	}

	/**
	 * 获取指定名称字段的类型
	 *
	 * @param fieldName 字段名
	 * @return 表示字段的类型的DataType对象
	 */
	public DataType getFieldType(String fieldName) {
		// An unknown name gives index -1, and the array access then throws
		// ArrayIndexOutOfBoundsException.
		int index = ds.getFieldIndex(fieldName);
		return fieldTypes[index];
	}

	/**
	 * 设置指定位置字段类型
	 *
	 * @param index 字段位置
	 * @param type  类型
	 */
	public void setFieldType(int index, DataType type) {
		if (index >= 0 && index < fieldTypes.length) {
			// Unknown types never replace a known field type, and a field already fixed to
			// ObjectTypeFixed keeps that type. Stored types are always converted to nullable ones.
			if (type.isType("UnknownType")) {
				return;
			}
			if (fieldTypes[index] == DataType.ObjectTypeFixed) {
				return;
			}
			type = DataType.toNullable(type);
			fieldTypes[index] = type;
			// The matching VarItem gets the same type, so code built from the field variables
			// stays consistent with getFieldTypes().
			fieldVars[index].setType(type);
			return;
		}
		throw new IndexOutOfBoundsException("字段索引超出范围");
	}

	/**
	 * 设置指定名称字段的类型
	 *
	 * @param fieldName 字段名
	 * @param type      此字段的类型
	 */
	public void setFieldType(String fieldName, DataType type) {
		int index = ds.getFieldIndex(fieldName);
		setFieldType(index, type);
	}

	/**
	 * 判断是否包含指定名称字段
	 *
	 * @param fieldName 字段名
	 * @return 有此字段返回true，否则返回false
	 */
	public boolean hasField(String fieldName) {
		if (ds.getFieldIndex(fieldName) != -1) {
			return true;
		}
		return false;
	}

	/**
	 * 获取字段名列表
	 *
	 * @return 字段名列表
	 */
	public String[] getFieldNames() {
		return fieldNames;
	}

	/**
	 * 获取字段类型列表
	 *
	 * @return 字段类型列表
	 */
	public DataType[] getFieldTypes() {
		return fieldTypes;
	}

	/**
	 * 获取表达式的结构体
	 *
	 * @return 数据结构体
	 */
	public DataStruct dataStruct() {
		return ds;
	}

	private void init(NodeParser parser) {
		int len = fieldTypes.length;
		VarItem[] vars = new VarItem[len];
		for (int i = 0; i < len; i++) {
			vars[i] = new VarItem(fieldNames[i], fieldTypes[i]);
			vars[i].setField(true);
		}
		this.fieldVars = vars;
		fieldIndexStr = new String[len];
		// Without a parser, the field index constants stay null, and getFieldIndexStr then returns
		// null for every field.
		if (parser == null) {
			return;
		}
		for (int i = 0; i < len; i++) {
			String fieldName = fieldNames[i];
			int idx = ds.getFieldIndex(fieldName);
			String idxStr = parser.generateConstVar("int", fieldName + "_index", idx + "");
			fieldIndexStr[i] = idxStr;
		}
	}

	/**
	 * 获取成员字段列表
	 *
	 * @return 成员字段对象列表
	 */
	public VarItem[] getFieldVars() {
		return fieldVars;
	}

	/**
	 * 获取成员字段声明，并增加其引用计数
	 *
	 * @param fieldName 字段名
	 * @return 成员字段
	 */
	public VarItem getFieldVar(String fieldName) {
		int idx = ds.getFieldIndex(fieldName);
		if (idx == -1) {
			// field不存在
			return null;
		}
		// Each lookup counts as one reference, so call this only where the field is really used.
		fieldVars[idx].refCount++;
		return fieldVars[idx];
	}

	/**
	 * 获取字段名对应的索引常量值
	 *
	 * @param fieldName 字段名
	 * @return 字段索引常量的值
	 */
	public String getFieldIndexStr(String fieldName) {
		int idx = ds.getFieldIndex(fieldName);
		if (idx == -1) {
			// field不存在
			return null;
		}
		return fieldIndexStr[idx];
	}

}
