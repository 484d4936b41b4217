package com.quatafen.dm.query.metadata;

/**
 * 外键列表
 */
public class ForeignKeyList extends IList<ForeignKey> {
	private static final long serialVersionUID = 1L;

	/**
	 * 创建外键列表
	 */
	public ForeignKeyList() {
		super();
	}
	
	/**
	 * 创建外键列表
	 * @param initialCapacity 初始大小
	 */
	public ForeignKeyList(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * 获取对象名称
	 */
	public String getObjectName(ForeignKey fk)
	{
		return fk.getName();
	}
	
	/**
	 * 从列表中取指定位置的外键
	 * @param i 从0开始计数
	 * @return 外键
	 */
	public ForeignKey getForeignKey(int i) {
		return get(i);
	}
	
	/**
	 * 从列表中取指定名称的外键
	 * @param name 名称
	 * @return 外键，找不到时返回null，如果个数大于1只返回第一个
	 */
	public ForeignKey getForeignKeyByName(String name) {
		return getByName(name);
	}
	
	public Object deepClone() {
		ForeignKeyList list = new ForeignKeyList();
		for (int i = 0; i < size(); ++i) {
			// Each key is deep-cloned, so the copies carry only their name lists. table, refTable
			// and the resolved field lists start empty on the copies.
			list.add((ForeignKey)this.get(i).deepClone());
		}
		
		return list;
	}
}
