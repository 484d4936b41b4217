/*
 * Gives cursor access to a 1-based, inclusive row range [startPos, endPos] of an in-memory
 * PureTable, with curPos marking the next row to read. get hands out chunks and skipOver advances
 * without reading. fetch returns all remaining rows in one sequence, after applying any attached
 * operations and putting cached rows first. close moves curPos past endPos so the cursor reads as
 * exhausted, and reset rewinds it to startPos. A null table, an empty table or an invalid range
 * leaves source null and endPos 0, so the cursor yields nothing.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.dw.PhyTable;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureTable;

import java.util.ArrayList;

public class PureMemoryCursor extends IPureCursor {
	/** 数据源 */
	private PureTable source; 
	/**
	 * Set by the constructors and used by reset to rewind.
	 */
	private int startPos; // 起始位置，从1开始
	private int endPos; // 结束位置
	private int curPos = 1; // 当前读取到的位置，从1开始
	
	public PureMemoryCursor(PureTable pt) {
		if (pt == null) return;
		setDataStruct(pt.dataStruct());
		if (pt.length() > 0) {
			source = pt;
			curPos = 1;
			startPos = 1;
			endPos = pt.length();
		}
	}

	public PureMemoryCursor(PureTable pt, int start, int end) {
		if (pt == null) return;
		setDataStruct(pt.dataStruct());
		if (pt.length() > 0 && start < end) {
			int len = pt.length();
			if (start <= len) {
				source = pt;
				curPos = start; //从1开始
				startPos = start;
				// The caller's end is exclusive, so start=2, end=5 covers rows 2 to 4, clipped to
				// the table length.
				endPos = end - 1; //左闭右开区间，转为左闭右闭区间
				if (endPos > len) endPos = len;
			}
		}
	}
	
	protected Sequence get(int n) {
		int rest = endPos - curPos + 1;
		// The cursor is already past endPos, or a non-positive count was requested.
		if (rest < 1 || n < 1) {
			return null;
		}
		PureTable data = source;
		if (rest >= n) {
			// data.get takes an exclusive end; with curPos=3 and n=2 it returns rows 3 and 4 and
			// moves curPos to 5.
			int end = curPos + n;
			Sequence table = data.get(curPos, end);	
			curPos = end;
			return table;
		} else {
			// When the range is the whole table, the source itself is returned instead of a slice.
			if (curPos == 1 && endPos == data.length()) {
				curPos = endPos + 1;
				return data;
			} else {
				Sequence table = data.get(curPos, endPos + 1);
				curPos = endPos + 1;
				return table;
			}
		}
	}

	protected long skipOver(long n) {
		int rest = endPos - curPos + 1;
		if (rest < 1 || n < 1) {
			return 0;
		}

		// If the skip equals or exceeds the remaining rows, the cursor is exhausted and only the
		// rows left are counted: with 4 rows left, skipping 10 returns 4.
		if (rest > n) {
			curPos += n;
			return n;
		} else {
			curPos = endPos + 1;
			return rest;
		}
	}

	public synchronized void close() {
		super.close();
		// This makes rest zero in get, skipOver and fetch.
		curPos = endPos + 1;
	}
	
	public boolean reset() {
		close();
		// A cursor built without data stays exhausted after a reset.
		if (source != null) curPos = startPos;
		return true;
	}

	public Sequence fuzzyFetch(int n) {
		return fetch();
	}

	public Sequence fetch() {
		Sequence result;
		int rest = endPos - curPos + 1;
		if (rest < 1) {
			// Once exhausted, only cached rows, possibly null, are returned.
			result = cache;
			close();
			return result;
		}
		if (curPos == 1 && endPos == source.length()) {
			result = source;			
		} else {
			result = source.get(curPos, endPos + 1);
		}
		
		ArrayList<Operation> opList = this.opList;
		if (opList != null) {
			result = doOperation(result, opList, ctx);
			// finish may produce extra rows that were held back by the operations, and these are
			// appended after the processed result.
			Sequence tmp = finish(opList, ctx);
			if (tmp != null) {
				if (result == null) {
					result = tmp;
				}else {
					result = append(result, tmp);
				}
			}
		}
		if (cache != null) {
			// Cached rows come before the newly fetched rows.
			result = append(cache, result);
		}
		close();
		return result;
	}
	
	/**
	 * The segment, block, cache and metadata methods are not supported here and throw.
	 */
	public void setAppendData(Sequence seq) {
		throw new RuntimeException();
	}
	
	public void setSegment(int startBlock, int endBlock) {
		throw new RuntimeException();
	}
	
	public PhyTable getTableMetaData() {
		throw new RuntimeException();
	}
	
	protected Sequence getStartBlockData(int startBlock) {
		throw new RuntimeException();
	}
	
	public void setCache(Sequence cache) {
		throw new RuntimeException();
	}
	
	public int getStartBlock() {
		throw new RuntimeException();
	}
	
	public int getEndBlock() {
		throw new RuntimeException();
	}
	
	public void setEndBlock(int endBlock) {
		throw new RuntimeException();
	}
}
