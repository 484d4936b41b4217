/*
 * A list of tables looked up by name, ignoring case, through the inherited search, with each
 * table's name as the key.
 */
package com.quatafen.dm.query.metadata;

/**
 * 逻辑表列表类
 * 
 */
public class TableList extends IList<Table> {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public TableList() {
		super();
	}

	public TableList(int initialCapacity) {
		super(initialCapacity);
	}


	@Override
	public String getObjectName(Table t) {
		return t.getName();
	}

	public Table getTable(int i) {
		return get(i);
	}

	public Table getTableByName(String name) {
		return getByName(name);
	}

	public Object deepClone() {
		TableList list = new TableList();
		for (int i = 0; i < size(); i++) {
			// The copy holds each table's own deepClone result, in order.
			list.add((Table) get(i).deepClone());
		}
		return list;
	}
}
