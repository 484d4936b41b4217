package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

/**
 * 维字段节点，可以简写为<Dim>形式
 *
 */
public class DimNode extends INode {
	private Table table;// 节点的表信息
	private String aliasName;// 别名
	
	/**
	 * 维字段节点构造函数
	 * @param table 表信息
	 */
	public DimNode(Table table) {
		this.table = table;
		this.aliasName = table.getName();
	}
	
	/**
	 * 维字段节点构造函数
	 * @param table 表信息
	 * @param aliasName 别名
	 */
	public DimNode(Table table, String aliasName) {
		this.table = table;
		if (aliasName == null) {
			this.aliasName = table.getName();
		} else {
			this.aliasName = aliasName;
		}
	}

	/**
	 * 检查给定名称是否与节点的别名相等
	 * @param name 名称
	 * @return
	 */
	public boolean isEquals(String name) {
		return LogicMetaData.equalSymbol(aliasName, name);
	}

	/**
	 * 获得节点相关联的维字段信息
	 * @return Field
	 */
	public com.quatafen.dm.query.metadata.Field getDim() {
		Field field = table.getPKFieldList().get(0);
		Field dim = field.getDim();
		return dim == null ? field : dim;
	}
	
	/**
	 * 获得节点的表信息
	 * @return Table
	 */
	public Table getTable() {
		return table;
	}
	
	/**
	 * 获取别名，可能含左右单引号
	 * @return 别名
	 */
	public String getAliasName() {
		if (aliasName != null) {
			int len = aliasName.length();
			if (len > 2 && aliasName.charAt(0) == '\'' &&
					aliasName.charAt(len - 1) == '\'') {
				return aliasName.substring(1, len - 1);
			}
		}
		return aliasName;
	}
	
	/**
	 * 判断是否为字段节点
	 * @return true 字段节点，false 不是字段节点
	 */
	public boolean isFieldNode() {
		return true;
	}
	
}
