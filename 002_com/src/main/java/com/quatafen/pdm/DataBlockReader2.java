/*
 * Decodes a dictionary-coded block into three arrays at once: the decoded values, the dictionary,
 * and each row's position in that dictionary. It reads the header and the position bytes itself,
 * then rewinds so that DataBlockReader.readDictArray decodes the values. Finally it leaves the
 * reader just past the position bytes.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.Sequence;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.dw.DataBlockType;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * 字典编码数据块的解码：同时给出解码后的值、字典和各行在字典中的位置
 *
 */
public class DataBlockReader2 {
	/**
	 * 读字典编码的数据块（类型字节已读过）
	 * @param reader 数据块
	 * @param column 列
	 * @param count 行数
	 * @return 三个数组：各行的值，字典（成员i是字典的位置i），各行在字典中的位置
	 */
	public static IArray[] readArrayAndDict(BufferReader reader, ColumnMetaData column, int count) throws IOException {
		// Saved so that readDictArray can read the block again from the same start.
		int start = reader.index;

		// 字典：0为列的字典，否则字典存在块中
		Object dict;
		int dictType;
		// A 0 byte selects the column's own dictionary, converted when the stored type differs
		// from the column's type; otherwise the dictionary object follows in the block.
		if (reader.read() == 0) {
			dictType = reader.read();
			dict = column.getDictArray();
			if (column.getDataType() != dictType) {
				dict = DataBlockType.dictToArray(column.getDict(), dictType);
			}
		} else {
			Sequence refdictSeq = (Sequence) reader.readObject();
			dictType = reader.read();
			dict = DataBlockType.dictToArray(refdictSeq, dictType);
		}

		boolean isConst = reader.readBoolean();
		int constPos = 0;
		// A constant block stores one position byte for all rows; e.g. count 3 with position 2
		// gives {_, 2, 2, 2}.
		if (isConst) {
			constPos = reader.read();
		}

		// 各行在字典中的位置
		int posStart = reader.index;
		byte[] buffer = reader.buffer;
		int[] posDatas = new int[count + 1];
		// Positions are read straight from the buffer, one byte per row, without moving
		// reader.index.
		for (int i = 1; i <= count; ++i) {
			posDatas[i] = isConst ? constPos : buffer[posStart + i - 1];
		}
		IArray posArray = new IntArray(posDatas, count);

		// 各行的值
		reader.index = start;
		IArray values = DataBlockReader.readDictArray(reader, column, count);
		// The index is set explicitly to after the position bytes: past none for a constant block,
		// past count bytes otherwise.
		reader.index = isConst ? posStart : posStart + count;

		// 字典
		int dictLen = Array.getLength(dict);
		Object[] dictDatas = new Object[dictLen];
		for (int i = 0; i < dictLen; ++i) {
			dictDatas[i] = Array.get(dict, i);
		}
		// The dictionary is copied through reflection because its element type varies; slot 0 is
		// kept, so the size given is dictLen - 1.
		IArray dictArray = new ObjectArray(dictDatas, dictLen - 1);

		return new IArray[] {values, dictArray, posArray};
	}
}
