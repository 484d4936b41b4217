package com.quatafen.nlq.metadata;

/**
 * 层次函数列表
 */
public class LevelFunctionList extends IList<LevelFunction> {
	private static final long serialVersionUID = 01L;
	
	/**
	 * 构造层次函数列表
	 */
	public LevelFunctionList() {
		super();
	}
	
	/**
	 * 按指定容积构建一个空的层次函数列表
	 * @param initialCapacity
	 */
	public LevelFunctionList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
    * 得到指定对象的名称
	 * @param ele
	 * @return
	 */
	public String getObjectName(LevelFunction ele) {
		// Lookup by name in the base list uses this name.
		return ele.getName();
	}

    /**
     * 返回指定位置的层次函数对象
     * @param i 指定位置
     * @return 层次函数对象
     */
    public LevelFunction getLevelFunction(int i) {
    	return get(i);
    }

    /**
     * 返回指定名称的层次函数对象
     * @param name String 指定名称
     * @return LevelFunction 层次函数对象
     */    
    public LevelFunction getLevelFunctionByName(String name) {
    	return getByName(name);
    }
	
    /**
     * 层次函数列表对象深度克隆
     * @return LevelFunctionList 层次函数列表对象
     */
	public Object deepClone() {
		LevelFunctionList list = new LevelFunctionList();
		for (int i = 0; i < size(); i++){
			// Each element is cloned, but the clones still point to the same parent LogicMetaData.
			list.add((LevelFunction) get(i).deepClone());
		}
		return list;
	}
}
