package com.quatafen.compile;

/**
 * 数据类型。生成的代码中可能处理的变量、方法参数等具有的类型信息。
 * 目前是一个字符串。
 *
 */
public class DataType {
	public static final String UnknownType="UnknownType";
	/**
	 * Shared instance, so renaming it changes it for every user.
	 */
	public static final DataType VoidType=new DataType("VoidType");
	private String type;
	private boolean isArray;
	
	/**
	 * 获得类型名
	 * @return String
	 */
	public String getTypeName() {
		return type;
	}
	
	/**
	 * 设置类型名
	 * @param type String
	 */
	public void setTypeName( String type ) {
		this.type = type;
	}
	public boolean isArray() {
		return  this.isArray;
	}
	public void setArray(boolean isArray) {
		this.isArray= isArray;
	}
	
	//输出的时候转换回看得懂的类型名字
	public String toString() {
		String ret=type==null?"null":type;
		if(isArray) ret+="[]";
		return ret;
	}
	
	/**
	 * 判断是否是指定类型
	 * @param type2 比较的类型
	 * @return true：相等，false：不相等
	 */
	public boolean isType(String type2){
		if(type==null) return false;
		return type.equals(type2);
	}
	
	/**
	 * 空构造器
	 */
	public DataType(){
		this.type=DataType.UnknownType;
		this.isArray=false;
	}
	
	/**
	 * Constructor
	 * @param type 类型名
	 */
	public DataType( String type ) {
		this.type = type;
		this.isArray=false;
	}

	/**
	 * Constructor
	 * @param dataType 被复制的类型
	 */
	public DataType( DataType dataType ) {
		this.type = dataType.type;
		this.isArray=dataType.isArray;
	}
	
	/**
	 * Constructor
	 * @param type 类型名
	 * @param isArray 是否是数组
	 */
	public DataType( String type, boolean isArray) {
		this.type = type;
		this.isArray=isArray;
	}

}
