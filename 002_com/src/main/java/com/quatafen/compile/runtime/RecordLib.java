/*
 * Helpers for fname that read field names from a record or from a table-like Sequence: either all
 * names as a Sequence, or one name by 1-based index. A null source returns null before any other
 * check, and each other method uses the source's DataStruct.
 */
package com.quatafen.compile.runtime;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.resources.EngineMessage;

/**
 * 记录对象的常用函数
 *
 */
public class RecordLib {
	/**
	 * 获取记录的字段名集合
	 */
	public static Sequence fieldName(BaseRecord srcRecord) {
		if (srcRecord == null) {
			return null;
		}

		String []names = srcRecord.dataStruct().getFieldNames();
		return new Sequence(names);
	}

	/**
	 * 获取指定记录字段名
	 */
	public static String fieldName(BaseRecord srcRecord, Object indexObj) {
		if (srcRecord == null) {
			return null;
		}
		if (!(indexObj instanceof Number)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("fname" + mm.getMessage("function.paramTypeError"));
		}

		// The index is 1-based: 1 gives position 0. An index of 0 or below throws, and the message
		// carries the converted value, so an index of 0 reports -1. The upper bound is left to
		// getFieldName.
		int findex = ((Number) indexObj).intValue() - 1;
		if (findex < 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(findex + mm.getMessage("ds.fieldNotExist"));
		}

		return srcRecord.dataStruct().getFieldName(findex);
	}

	/**
	 * 获取序表的字段名集合
	 * @param src 序表
	 */
	public static Sequence fieldName(Sequence src) {
		if (src == null) {
			return null;
		}

		// A Sequence without a DataStruct is not treated as a table, so it is rejected as a
		// parameter type error.
		if (src.dataStruct() == null) { // 参数类型不对
			MessageManager mm = EngineMessage.get();
			throw new RQException("fname" + mm.getMessage("function.paramTypeError"));
		}

		String []names = src.dataStruct().getFieldNames();
		return new Sequence(names);
	}

	/**
	 * 获取指定字段名
	 */
	public static String fieldName(Sequence src, Object indexObj) {
		if (src == null) {
			return null;
		}

		// Both a Sequence without a structure and a non-numeric index report the same type error.
		if (src.dataStruct() == null || !(indexObj instanceof Number)) { // 参数类型不对
			MessageManager mm = EngineMessage.get();
			throw new RQException("fname" + mm.getMessage("function.paramTypeError"));
		}

		// Same 1-based conversion and lower-bound check as the record overload.
		int findex = ((Number) indexObj).intValue() - 1;
		if (findex < 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(findex + mm.getMessage("ds.fieldNotExist"));
		}

		return src.dataStruct().getFieldName(findex);
	}
}
