/*
 * Copies members start through end of another object array into a new 1-based array and makes
 * ensureCapacity and trimToSize throw RQException instead of resizing.
 */
package com.quatafen.pdm.array;

import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.resources.EngineMessage;

/**
 * 对象数组subset：数组中从start到end（包含）的成员，不能修改
 *
 */
public class ObjectArraySubset extends ObjectArray {
	private static final long serialVersionUID = 1L;

	/**
	 * 构建数组的子集
	 * @param array 源数组
	 * @param start 起始位置，从1开始
	 * @param end 结束位置（包含）
	 */
	public ObjectArraySubset(ObjectArray array, int start, int end) {
		super(copy(array.getDatas(), start, end), end - start + 1);
	}

	private static Object[] copy(Object[] datas, int start, int end) {
		int len = end - start + 1;
		// Slot 0 stays empty so the copy keeps the 1-based layout: for start 3 and end 5, len is 3
		// and datas[3..5] land in result[1..3]; end equal to start - 1 gives an empty subset.
		Object[] result = new Object[len + 1];
		System.arraycopy(datas, start, result, 1, len);
		return result;
	}

	public void ensureCapacity(int minCapacity) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void trimToSize() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
}
