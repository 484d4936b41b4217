/*
 * Reads several columns of an attached table at once and turns each base row's attached rows into
 * a PureTable. One plain column reader per field shares the attached row-count reader. Each read
 * fetches the guide array for the base reader's current block, reads every column, and slices the
 * columns into per-base-row tables. These tables are stored in an ObjectArray the size of the base
 * block. Filtered reads first map the base match onto attached rows with toAttachMatch.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.pdm.PureTable;

import java.io.IOException;
import java.util.List;

/**
 * 用于读取附表组件
 *
 */
public class AttachColumnsMetaDataReader implements IColumnMetaDataReader {
	// 表字段的读取
	private ColumnMetaDataReader[] readers;
	/**
	 * Block row counts are taken from this reader alone, since every column belongs to the same
	 * attached table.
	 */
	private ColumnMetaDataReader firstReader;// 指向第一个reader
	// 是附表才有的块读取器和组件处理器
	private AttachRowCountReader attachRowCountReader;
	private RowCountReader baseRowCountReader;
	/**
	 * Field names of the produced PureTables, in column order.
	 */
	private DataStruct dataStruct;

	private String columnName;

	public AttachColumnsMetaDataReader(List<ColumnMetaData> columns, RowCountReader baseRowCountReader,
			AttachRowCountReader attachRowCountReader) {
		int size = columns.size();
		ColumnMetaDataReader[] columnReaders = new ColumnMetaDataReader[size];
		String[] names = new String[size];
		ColumnMetaDataReader reader;
		ColumnMetaData column;
		for (int i = 0; i < size; ++i) {
			column = columns.get(i);
			reader = new ColumnMetaDataReader(column, attachRowCountReader);
			columnReaders[i] = reader;
			names[i] = column.getColName();
		}
		// columns must be non-empty, because the first reader serves readBlockRowCount.
		firstReader = columnReaders[0];
		dataStruct = new DataStruct(names);
		this.baseRowCountReader = baseRowCountReader;
		this.attachRowCountReader = attachRowCountReader;
		this.readers = columnReaders;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int readBlockRowCount(int blockNum) throws IOException {
		return firstReader.readBlockRowCount(blockNum);
	}

	public void readSegmentInfoAndSeek() throws IOException {
		for (ColumnMetaDataReader reader : readers) {
			reader.readSegmentInfoAndSeek();
		}
	}

	public void readSegmentInfo() throws IOException {
		for (ColumnMetaDataReader reader : readers) {
			reader.readSegmentInfo();
		}
	}

	public void skipSegmentInfo() throws IOException {
		for (ColumnMetaDataReader reader : readers) {
			reader.skipSegmentInfo();
		}
	}

	/**
	 * This composite reader has no single block max, min or start value, so these three methods
	 * throw.
	 */
	public Object getCurBlockMaxValue() {
		throw new RuntimeException();
	}

	public Object getCurBlockMinValue() {
		throw new RuntimeException();
	}

	public Object getCurBlockStartValue() {
		throw new RuntimeException();
	}

	public IArray readNextArray() throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		int baseRecordCount = baseRowCountReader.getCurBlockRowCount();
		ColumnMetaDataReader [] columnReaders = this.readers;
		int len = columnReaders.length;
		IArray[] arrays = new IArray[len];
		for (int i = 0; i < len; i++) {
			arrays[i] = columnReaders[i].readNextArray();
		}
		return gatherColumns(baseRecordCount, arrays, guideArray);
	}

	public IArray readArray() throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		int baseRecordCount = baseRowCountReader.getCurBlockRowCount();
		ColumnMetaDataReader [] columnReaders = this.readers;
		int len = columnReaders.length;
		IArray[] arrays = new IArray[len];
		for (int i = 0; i < len; i++) {
			arrays[i] = columnReaders[i].readArray();
		}
		return gatherColumns(baseRecordCount, arrays, guideArray);
	}

	public IArray readArray(IArray match) throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		int baseRecordCount = baseRowCountReader.getCurBlockRowCount();
		IArray attachMatch = toAttachMatch(guideArray, match);
		ColumnMetaDataReader [] columnReaders = this.readers;
		int len = columnReaders.length;
		IArray[] arrays = new IArray[len];
		for (int i = 0; i < len; i++) {
			arrays[i] = columnReaders[i].readArray(attachMatch);
		}
		// Only base rows that are true in match get a table.
		return gatherColumns(baseRecordCount, arrays, guideArray, match);
	}

	public IArray readSkipArray(IArray match, int matchCount) throws IOException {
		IntArray guideArray = attachRowCountReader.readGuideArray(baseRowCountReader.getCurBlockNum());
		int baseRecordCount = baseRowCountReader.getCurBlockRowCount();
		IArray attachMatch = toAttachMatch(guideArray, match);
		ColumnMetaDataReader [] columnReaders = this.readers;
		int len = columnReaders.length;
		IArray[] arrays = new IArray[len];
		for (int i = 0; i < len; i++) {
			arrays[i] = columnReaders[i].readArray(attachMatch);
		}
		// Tables are built only for matched base rows, and select then drops the unmatched rows.
		return gatherColumns(baseRecordCount, arrays, guideArray, match).select(match);
	}

	/**
	 * Closes each column reader, then the base row-count reader; both references are cleared in
	 * finally, even on failure.
	 */
	public void close() {
		try {
			for (ColumnMetaDataReader reader : readers) {
				reader.close();
			}

			if (baseRowCountReader != null) baseRowCountReader.close();
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			baseRowCountReader = null;
			readers = null;
		}
	}

	/*
	 * 基表过滤条件转附表过滤条件
	 */
	protected static IArray toAttachMatch(IntArray guideArray, IArray baseMatch) {
		// 应该把基表的过滤条件转成附表的过滤条件
		int size = guideArray.size();
		// Each attached row takes the match flag of the base row it belongs to; for example, guide
		// [1,1,2] with base match [true,false] gives [true,true,false].
		BoolArray attachMatch = new BoolArray(false, size);
		boolean[] baseMatchData = baseMatch.isTrue().getDatas();
		boolean[] attachMatchData = attachMatch.getDatas();
		int[] guideData = guideArray.getDatas();
		for (int i = 1; i <= size; ++i) {
			attachMatchData[i] = baseMatchData[guideData[i]];
		}
		return attachMatch;
	}

	/**
	 * 所有字段读入后的聚合处理
	 */
	private IArray gatherColumns(int baseRecordCount, IArray[] attachArrays, IntArray guideArray) throws IOException {
		// Attached rows of the same base row must be adjacent in the guide array, because a run
		// ends when the position changes. Columns are sliced with get(from, to), whose end is
		// exclusive. For example, with guide [1,1,2,4], base 1 gets rows 1-2, base 2 gets row 3,
		// base 4 gets row 4, and base 3 is left unset.
		ObjectArray resultArray = new ObjectArray(baseRecordCount);
		resultArray.setSize(baseRecordCount);
		int[] guideData = guideArray.getDatas();
		Sequence seq = null;
		int len = guideArray.size();
		// With no attached rows in the block, every base row is left unset.
		if (len == 0) return resultArray;

		DataStruct ds = this.dataStruct;
		int fcount = attachArrays.length;
		int last = guideData[1];
		int from = 1;
		int to = 0;
		for (int i = 1; i <= len; i++) {
			int pos = guideData[i];
			if (pos != last) {
				to = i;
				IArray[] resultDatas = new IArray[fcount];
				for (int f = 0; f < fcount; ++f) {
					resultDatas[f] = attachArrays[f].get(from, to);
				}

				seq = new PureTable(ds, resultDatas);
				resultArray.set(last, seq);
				from = i;
			}
			last = pos;
		}

		// The last run is never closed inside the loop, so it is flushed here with end len + 1.
		IArray[] resultDatas = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			resultDatas[f] = attachArrays[f].get(from, len + 1);
		}

		seq = new PureTable(ds, resultDatas);
		resultArray.set(last, seq);
		return resultArray;
	}

	/**
	 * 所有字段读入后的聚合处理
	 */
	private IArray gatherColumns(int baseRecordCount, IArray[] attachArrays, IntArray guideArray,
			IArray match) throws IOException {
		// Works like the unfiltered version, except that a run becomes a table only when its base
		// row is true in match.
		ObjectArray resultArray = new ObjectArray(baseRecordCount);
		resultArray.setSize(baseRecordCount);
		int[] guideData = guideArray.getDatas();
		Sequence seq = null;
		int len = guideArray.size();
		if (len == 0) return resultArray;

		DataStruct ds = this.dataStruct;
		int fcount = attachArrays.length;
		int last = guideData[1];
		int from = 1;
		int to = 0;
		boolean[] matchData = match.isTrue().getDatas();
		for (int i = 1; i <= len; i++) {
			int pos = guideData[i];
			if (pos != last) {
				to = i;
				if (matchData[last]) {
					IArray[] resultDatas = new IArray[fcount];
					for (int f = 0; f < fcount; ++f) {
						resultDatas[f] = attachArrays[f].get(from, to);
					}

					seq = new PureTable(ds, resultDatas);
					resultArray.set(last, seq);
				}
				from = i;
			}
			last = pos;
		}

		// The final run is flushed under the same match check.
		if (matchData[last]) {
			IArray[] resultDatas = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				resultDatas[f] = attachArrays[f].get(from, len + 1);
			}

			seq = new PureTable(ds, resultDatas);
			resultArray.set(last, seq);
		}
		return resultArray;
	}

	/**
	 * Has no effect for this reader.
	 */
	public void setTemporary(boolean temporary) {
		
	}

	/**
	 * 返回字段数据和字典数据
	 * @return IArray[]{数据数据, 字典数据}
	 * @throws IOException
	 */
	public IArray[] readArrayAndDict() throws IOException {
		// Slot 0 holds the gathered tables; the other slots are null because no dictionary is
		// produced.
		return new IArray[]{readArray(), null, null};
	}
}
