package com.quatafen.pdm;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.IDWCursor;
import com.quatafen.dw.PhyTable;

/**
 * 返回纯序表的游标的基类，可按块分段读取组表数据
 */
public abstract class IPureCursor extends ICursor implements IDWCursor {
	/**
	 * 设置附加到游标数据后面的数据
	 * @param seq 数据
	 */
	public abstract void setAppendData(Sequence seq);

	/**
	 * 设置要读取的块区间
	 * @param startBlock 起始块（包含）
	 * @param endBlock 结束块（不包含）
	 */
	public abstract void setSegment(int startBlock, int endBlock);

	/**
	 * @return 游标对应的组表，没有时为null
	 */
	public abstract PhyTable getTableMetaData();

	/**
	 * 读取指定块的数据
	 * @param startBlock 块号
	 * @return 数据
	 */
	protected abstract Sequence getStartBlockData(int startBlock);

	/**
	 * 设置已读出的缓存数据
	 * @param cache 数据
	 */
	public abstract void setCache(Sequence cache);

	public abstract int getStartBlock();

	public abstract int getEndBlock();

	public abstract void setEndBlock(int endBlock);
}
