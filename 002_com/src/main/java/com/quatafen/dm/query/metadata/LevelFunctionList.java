package com.quatafen.dm.query.metadata;

/**
 * 维层次列表
 */
public class LevelFunctionList extends IList<LevelFunction> {
	private static final long serialVersionUID = 1L;

	/**
	 * 创建层次列表
	 */
	public LevelFunctionList() {
		super();
	}
	
	/**
	 * 创建层次列表
	 * @param initialCapacity 初始大小
	 */
	public LevelFunctionList(int initialCapacity) {
		super(initialCapacity);
	}
	
	/**
	 * 获取对象名称
	 */
	public String getObjectName(LevelFunction level)
	{
		return level.getName();
	}
	
	/**
	 * 从列表中取指定位置的层次
	 * @param i 从0开始计数
	 * @return 层次
	 */
	public LevelFunction getLevelFunction(int i) {
		return get(i);
	}
	
	/**
	 * 从列表中取指定名称的层次
	 * @param name 名称
	 * @return 层次，找不到时返回null，如果个数大于1只返回第一个
	 */
	public LevelFunction getLevelFunctionByName(String name) {
		return getByName(name);
	}
	
	public Object deepClone() {
		LevelFunctionList list = new LevelFunctionList();
		for (int i = 0; i < size(); ++i) {
			// Each level is deep-cloned with its name, destTableName and formula. srcDim and
			// destDim are not copied and must be set again on every clone.
			list.add((LevelFunction)this.get(i).deepClone());
		}
		
		return list;
	}
}
