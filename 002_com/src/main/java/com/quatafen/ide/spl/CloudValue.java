/*
 * Wraps a value so it can be sent. transValue picks a conversion by runtime type and records it in
 * a type byte, and writeExternal/readExternal carry that byte and the converted value. Cursors
 * become display-only cursors or text, and database objects become their table list. Sequences
 * have their members converted in place, common plain types pass through, and anything else
 * becomes its toString text.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.IMultipath;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * 用于传送数据的值包装类
 * 游标、数据库对象及其它复杂类型会被转换成可序列化的形式
 * 
 */
public class CloudValue implements Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * 对象原样保存和传递
	 */
	public static final byte TYPE_OBJECT = 0;
	/**
	 * 游标转换为只保存显示文本的DisplayCursor
	 */
	public static final byte TYPE_CURSOR = 1;
	/**
	 * 数据库对象转换为数据库表列表
	 */
	public static final byte TYPE_DB = 2;
	/**
	 * 复杂类型toString()返回
	 */
	public static final byte TYPE_TOSTRING = 3;

	/**
	 * 原始数据类型
	 */
	private byte dataType = TYPE_OBJECT;
	/**
	 * 转换后的数据
	 */
	private Object value = null;

	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String toString() {
		return value == null ? null : value.toString();
	}


	/**
	 * Format marker that writeExternal writes first. readExternal stores whatever byte it reads,
	 * so both sides must keep the order version, type, value.
	 */
	private byte version = 1;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeByte(dataType);
		out.writeObject(value);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		version = in.readByte();
		dataType = in.readByte();
		value = in.readObject();
	}

	/**
	 * 把值转换成可传送的CloudValue，序列中的成员递归转换
	 * 
	 * @param value
	 * @return
	 */
	public static CloudValue transValue(Object value) {
		// A null input yields a wrapper with type TYPE_OBJECT and a null value.
		CloudValue cv = new CloudValue();
		if (value != null) {
			if (value instanceof ICursor) {
				// Multipath cursors are also ICursor, so they are checked first and reduced to
				// text instead of a DisplayCursor.
				if (value instanceof IMultipath) {
					cv.setDataType(CloudValue.TYPE_TOSTRING);
					cv.setValue(value.toString());
				} else {
					cv.setDataType(CloudValue.TYPE_CURSOR);
					cv.setValue(new DisplayCursor((ICursor) value));

				}
			} else if (value instanceof DBObject) {
				// An RQException is rethrown as is; any other failure is wrapped in an RQException
				// carrying its message.
				try {
					value = GMSpl.getDBTable((DBObject) value);
				} catch (RQException e) {
					throw e;
				} catch (Exception e) {
					throw new RQException(e.getMessage(), e);
				}
				cv.setDataType(CloudValue.TYPE_DB);
				cv.setValue(value);
			} else if (value instanceof Sequence) {
				Sequence seq = (Sequence) value;
				int len = seq.length();
				// Members are indexed from 1 to length. Each non-null member is converted
				// recursively and written back into the caller's own sequence. It is replaced only
				// when the converted value is null or not equal to it, and the sequence keeps the
				// default TYPE_OBJECT.
				for (int i = 1; i <= len; i++) {
					Object obj = seq.get(i);
					if (obj != null) {
						CloudValue cvTmp = CloudValue.transValue(obj);
						Object transObj = cvTmp.getValue();
						if (transObj == null) {
							seq.set(i, null);
						} else if (!obj.equals(transObj)) {
							seq.set(i, transObj);
						}
					}
				}
				cv.setValue(seq);
			} else if (value instanceof Sequence
					|| value instanceof BaseRecord || value instanceof Number
					|| value instanceof byte[] || value instanceof Date
					|| value instanceof String || value instanceof char[]) {
				cv.setDataType(CloudValue.TYPE_OBJECT);
				cv.setValue(value);
			} else {
				cv.setDataType(CloudValue.TYPE_TOSTRING);
				cv.setValue(value.toString());
			}
		}
		return cv;
	}
}
