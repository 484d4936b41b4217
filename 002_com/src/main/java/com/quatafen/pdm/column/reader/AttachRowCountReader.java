/*
 * Row-count reader for an attached table that also reads the guide column, which maps each
 * attached row to its base row. Each of the three readGuideArray variants caches the guide array
 * of the last requested base block. For a new block, it steps forward one block at a time,
 * advancing the guide column's segment info and this reader's block row count together. It then
 * reads that block's guide values and turns them into block-relative positions.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.dw.BlockLinkReader;

import java.io.IOException;

/**
 * 附表额外读取对应关系的行计数读取器
 *
 */
public class AttachRowCountReader extends RowCountReader {

	// 附表间的对应关系是分段存储
	private GuideColumnReader guideColumnReader;
	// 对应关系的块计数
	private int curGuideBlockNum;
	// 对应关系当前内存块
	private IntArray guideArray;

	public AttachRowCountReader(BlockLinkReader rowCountReader, 
			GuideColumnReader guideReader) {
		super(rowCountReader);
		guideColumnReader = guideReader;
	}

	/**
	 * 获取关系记录的连续数组
	 * 
	 * @param blockNum	基表的blockNum
	 * @return 
	 * @throws IOException
	 */
	public IntArray readGuideArray(int blockNum) throws IOException {
		// A repeat request for the same block returns the cached array without re-reading, so
		// column readers that share this reader read each block's guide only once.
		int curGuideBlockNum = this.curGuideBlockNum;
		if (curGuideBlockNum == blockNum) {
			return guideArray;
		} else {
			while (curGuideBlockNum != blockNum) {
					curGuideBlockNum++;
					guideColumnReader.readSegmentInfo();
					readBlockRowCount(curGuideBlockNum);
			}
		}
		this.curGuideBlockNum = curGuideBlockNum;
		// 读块，获取匹配记录
		int recordCount = getCurBlockRowCount();
		// 对应关系包含Long和Int，判断curRowCount的数值一定会相等
		// 而且判断比较慢，所以用LongArray.getLong来获取Long值
		guideArray = toGuideArray((LongArray) guideColumnReader.readArray(recordCount));
		return guideArray;
	}
	
	public IntArray readGuideArray(int blockNum, IArray match) throws IOException {
		int curGuideBlockNum = this.curGuideBlockNum;
		if (curGuideBlockNum == blockNum) {
			return guideArray;
		} else {
			while (curGuideBlockNum != blockNum) {
					curGuideBlockNum++;
					guideColumnReader.readSegmentInfo();
					readBlockRowCount(curGuideBlockNum);
			}
		}
		this.curGuideBlockNum = curGuideBlockNum;
		// 读块，获取匹配记录
		int recordCount = getCurBlockRowCount();
		// 对应关系包含Long和Int，判断curRowCount的数值一定会相等
		// 而且判断比较慢，所以用LongArray.getLong来获取Long值
		guideArray = toGuideArray((LongArray) guideColumnReader.readArray(recordCount, match));
		return guideArray;
	}

	public IntArray readSkipGuideArray(int blockNum, IArray match, int matchCount) throws IOException {
		int curGuideBlockNum = this.curGuideBlockNum;
		if (curGuideBlockNum == blockNum) {
			return guideArray;
		} else {
			while (curGuideBlockNum != blockNum) {
					curGuideBlockNum++;
					guideColumnReader.readSegmentInfo();
					readBlockRowCount(curGuideBlockNum);
			}
		}
		this.curGuideBlockNum = curGuideBlockNum;
		// 读块，获取匹配记录
		int recordCount = getCurBlockRowCount();
		// 对应关系包含Long和Int，判断curRowCount的数值一定会相等
		// 而且判断比较慢，所以用LongArray.getLong来获取Long值
		guideArray = toGuideArray((LongArray) guideColumnReader.readSkipArray(recordCount, match, matchCount));
		return guideArray;
	}

	/**
	 * 一般是基表上此块内都有数据，附表也对应此块，同时也一一对应
	 * @param recnum
	 * @return
	 */
	private IntArray toGuideArray(LongArray recnum) {
		// Converts absolute base record numbers to 1-based positions by subtracting one less than
		// the first value; for example, [101,101,102,104] becomes [1,1,2,4].
		long first = recnum.getLong(1) - 1;
		int len = recnum.size();
		long[] data = recnum.getDatas();
		// Slot 0 is unused, because these arrays are 1-based.
		int[] pos = new int[len + 1];
		for (int i = 1; i <= len; i++) {
			pos[i] = (int) (data[i] - first);
		}
		return new IntArray(pos, null, len);
	}

	public void setGuideReader(GuideColumnReader guideReader) {
		this.guideColumnReader = guideReader;
	}
}
