package com.quatafen.dm.query.metadata;

/**
 * 错误信息
 */
public class ErrorData {
	/**
	 * 错误的表
	 */
	public static final byte TYPE_TABLE_SOURCE = 0;
	
	/**
	 * 错误的主键
	 */
	public static final byte TYPE_TABLE_PK = 1;
	
	/**
	 * 错误的外键
	 */
	public static final byte TYPE_TABLE_FK = 2;
	
	/**
	 * 错误的维层次
	 */
	public static final byte TYPE_TABLE_LEVEL = 3;

	/**
	 * 错误的伪表
	 */
	public static final byte TYPE_PSEUDO_TABLE = 4;

	/**
	 * 解析异常
	 */
	public static final byte TYPE_EXCEPTION = 10;
	
	/**
	 * 错误类型
	 */
	private byte type;
	
	/**
	 * 错误的对象，所属表或主键等
	 */
	private Object obj; 
	
	/**
	 * 错误信息
	 */
	private String errMsg;
	
	/**
	 * 错误行号
	 */
	private int row = -1;
	
	/**
	 * 获取错误行号
	 * @return 错误行号
	 */
	public int getRow()
	{
		// Returns -1 until setRow is called, because the field starts at -1. Callers can use -1 to
		// mean that no line was recorded.
		return row;
	}
	
	/**
	 * 设置错误行号
	 * @param row 错误行号
	 */
	public void setRow(int row)
	{
		this.row = row;
	}
	
	/**
	 * 错误信息构造函数
	 * @param type 错误类型
	 * @param obj 错误对象
	 * @param errMsg 错误信息
	 */
	public ErrorData(byte type, Object obj, String errMsg) {
		// The TYPE_ constants jump from 4 to 10, and nothing here checks that type is one of them.
		this.type = type;
		this.obj = obj;
		this.errMsg = errMsg;
	}
	
	/**
	 * 获取错误信息
	 * @return 错误信息
	 */
	public String getErrMsg() {
		return errMsg;
	}
	
	/**
	 * 设置错误信息
	 * @param errMsg 错误信息
	 */
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	
	/**
	 * 获取错误对象
	 * @return 错误对象
	 */
	public Object getObj() {
		return obj;
	}
	
	/**
	 * 设置错误对象
	 * @param obj 错误对象
	 */
	public void setObj(Object obj) {
		this.obj = obj;
	}
	
	/**
	 * 获取错误对象的类型
	 * @return 错误类型
	 */
	public byte getType() {
		return type;
	}

	/**
	 * 设置错误对象的类型
	 * @param type 错误类型
	 */
	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * 获取错误信息的文字描述
	 * @return 错误信息的文字描述
	 */
	public String toString() {
		// Returns errMsg as it stands, so this is null when no message was given.
		return getErrMsg();
	}
}
