/*
 * Stores a column-oriented table on top of the block manager. Each column is a DMDataColumn bound
 * to one block link, and the table keeps its own record count. Table metadata is a byte blob:
 * createExFileInfo builds it and loadExFileInfo reads it back, and both go through the base
 * manager's extra-file-info calls inside lock/unlock. Opening an existing file runs the base setup
 * and then rebuilds the column list from that blob. Saving writes each index link first, then the
 * blob, then the manager's own index data. Column numbers passed to getColumn start at 1, while
 * link positions start at 0.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.table.blockfile.BlockIndexLink;
import com.quatafen.dm.table.blockfile.BlockLinkBase;
import com.quatafen.dm.table.blockfile.BlockManager;
import com.quatafen.dm.table.blockfile.BlockManagerBase;

import java.io.IOException;

/**
 * DataMaster表, 数据为自带Block，指标、字段等信息自己管理，索引仅对block
 * 
 *
 */
public class DMDataTable extends BlockManager {
	static final int INIT_CAPACITY = 1000;

	/**
	 * One count is shared by every column, and loadExFileInfo copies it into each column after
	 * reading the blob.
	 */
	protected int recordCount = 0;
	protected DMDataIndexFactory seqIndexFactory = new DMDataIndexFactory();

	public DMDataTable() {
	}

	public int getRecordCount() {
		return recordCount;
	}

	public DMDataColumn getColumn(int index) {
		// Columns are numbered from 1 here, so column 1 maps to link 0.
		return (DMDataColumn) super.getLink(index - 1);
	}

	public DMDataColumn addColumn() {
		// A new column is given a fresh block link from the manager before it joins linkList,
		// which keeps column and link positions aligned.
		DMDataColumn col = createColumn(true);
		linkList.add(col);
		return col;
	}

	public void initByFile(String file, boolean ifCreate) throws IOException, Exception {
		if (ifCreate) {
			initByFile(file, ifCreate, 0);
		} else {
			// When opening an existing file, the column list is rebuilt from the saved blob after
			// base setup; a newly created file has no blob to read.
			initByFile(file, ifCreate, 0);
			try {
				lock();
				loadExFileInfo(super.loadExFileInfo());
			} finally {
				unlock();
			}
		}
	}

	public void saveFileInfo() throws IOException, Exception {
		try {
			lock();
			for (int i = 0; i < getLinkCount(); i++) {
				// Each index link is saved before the blob is built, so the first position and
				// size written below match what is on disk.
				BlockIndexLink link = getIndexLink(i);
				link.save();
			}
			byte[] buf = createExFileInfo();
			super.saveExFileInfo(buf, buf.length);
			super.saveFileInfo();// 保存manager的索引信息
		} finally {
			unlock();
		}
	}

	@Override
	public void loadFileInfo() throws IOException, Exception {
		try {
			lock();
			super.loadFileInfo();
			byte[] buf = super.loadExFileInfo();// 获取manager的索引信息
			loadExFileInfo(buf);
		} finally {
			unlock();
		}
	}

	protected byte[] createExFileInfo() {
		int count = 0;
		// col count + each col's first pos and size + record count
		count += 4;
		// The layout is a 4-byte column count, then a 6-byte first position and a 4-byte size per
		// column, then a 4-byte record count; 3 columns give 4 + 30 + 4 = 38 bytes.
		count += super.getLinkCount() * (6 + 4);
		count += 4;
		byte[] buf = new byte[count];
		int off = 0;
		BlockManagerBase.writeInt32(getLinkCount(), buf, off);
		off += 4;
		for (int i = 0; i < getLinkCount(); i++) {
			BlockIndexLink link = getIndexLink(i);
			long first = link.getFirstPos();
			int size = link.size();

			BlockManagerBase.writeLong48(first, buf, off);
			off += 6;
			BlockManagerBase.writeInt32(size, buf, off);
			off += 4;
		}

		BlockManagerBase.writeInt32(recordCount, buf, off);
		off += 4;
		return buf;
	}

	protected int loadExFileInfo(byte[] buf) throws Exception {
		int off = 0;
		try {
			int count = BlockManagerBase.readInt32(buf, off);
			off += 4;
			for (int i = 0; i < count; i++) {
				// Column i is bound to the manager's i-th block link, so the column order in the
				// blob must match the manager's link order.
				BlockLinkBase base = manager.getBlockLink(i);
				DMDataColumn col = createColumn(false);
				col.setBlockLink(base);
				linkList.add(col);
				long start = BlockManagerBase.readLong48(buf, off);
				off += 6;
				int len = BlockManagerBase.readInt32(buf, off);
				off += 4;
				// Restores the column's block sequence from the saved first position and size.
				col.blockSeqList.load(start, (int) len);
			}

			recordCount = BlockManagerBase.readInt32(buf, off);
			off += 4;
			// Every column takes the table record count read from the end of the blob.
			for (int i = 1; i <= count; i++) {
				DMDataColumn col = getColumn(i);
				col.recordCount = recordCount;
			}
		} catch (Exception e) {
			throw e;
		}
		// Returns the number of bytes consumed, which is 8 plus 10 per column.
		return off;
	}

	protected DMDataColumn createColumn(boolean ifNew) {
		if (ifNew) {
			DMDataColumn col = new DMDataColumn(this);
			col.setBlockLink(manager.addLink());
			return col;
		} else {
			return new DMDataColumn(this);
		}
	}

	protected DMDataIndexFactory getSeqIndexFactory() {
		return seqIndexFactory;
	}

	protected void deleteCol(int index) throws Exception {
		try {
			lock();
			// Here the index starts at 0, unlike getColumn. The column is fetched before its link
			// is deleted so that its index link can still be removed.
			if (index < 0 || index >= manager.getLinkCount())
				throw new Exception("DMDataTable.deleteCol Index:" + index + " cross boundary");
			// 删除磁盘列
			DMDataColumn col = getColumn(index + 1);
			manager.deleteLink(index);
			manager.deleteIndexLink(col.getIndexLink());

			// 从列表中删除对应列
			linkList.remove(index);

		} finally {
			unlock();
		}
	}

}
