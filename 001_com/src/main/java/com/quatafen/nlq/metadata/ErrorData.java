/*
 * Describes one error: a type code from the constants below, the object it concerns, a message and
 * a row. All four stay settable after construction, and toString returns only the message.
 */
package com.quatafen.nlq.metadata;

public class ErrorData {
	public final static byte TYPE_TABLE_SOURCE = 0;
	public final static byte TYPE_TABLE_PK = 1;
	public final static byte TYPE_TABLE_FK = 2;
	public static final byte TYPE_TABLE_LEVEL = 3;
	public static final byte TYPE_PSEUDO_TABLE = 4;
	public final static byte TYPE_EXCEPTION = 10;
	
	
	private byte type;
	private Object obj;
	private String errMsg;
	/**
	 * Stays -1 until setRow assigns a row.
	 */
	private int row = -1;

	public ErrorData(byte type, Object obj,String errMsg) {
		this.type = type;
		this.obj = obj;
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public String toString(){
		return getErrMsg();
	}
	
}
