package com.quatafen.dm.query.metadata;

/**
 * 字段列表
 */
public class FieldList extends IList<Field> {
	private static final long serialVersionUID = 1L;

	/**
	 * 创建字段列表
	 */
	public FieldList() {
		super();
	}
	
	/**
	 * 创建字段列表
	 * @param initialCapacity 初始大小
	 */
	public FieldList(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * 获取对象名称
	 */
	public String getObjectName(Field field)
	{
		return field.getName();
	}
	
	/**
	 * 从列表中取指定位置的字段
	 * @param i 从0开始计数
	 * @return 字段
	 */
	public Field getField(int i) {
		return get(i);
	}
	
	/**
	 * 从列表中取指定名称的字段
	 * @param name 名称
	 * @return 字段，找不到时返回null，如果个数大于1只返回第一个
	 */
	public Field getFieldByName(String name) {
		return getByName(name);
	}
	
	public Object deepClone() {
		// Each field is deep-cloned, so the new list shares no Field objects with this one. The
		// clones have no table or key links.
		FieldList list = new FieldList();
		for (int i = 0; i < size(); ++i) {
			list.add((Field)this.get(i).deepClone());
		}
		
		return list;
	}
}
