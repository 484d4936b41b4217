package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.table.blockfile.BlockIndex;
import com.quatafen.dm.table.blockfile.BlockIndexLink;
import com.quatafen.dm.table.blockfile.BlockLink;
import com.quatafen.dm.table.blockfile.BlockManager;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * DMDBG and Column classes in DataTable
 *
 */
public class DMDataColumn extends BlockLink {
	static final int TYPE_BOOLEAN = 0x01; // 布尔类型
	static final int TYPE_BYTE = 0x02; // Byte类型
	static final int TYPE_INT = 0x03;// int类型
	static final int TYPE_LONG = 0x04; // long类型
	static final int TYPE_FLOAT = 0x05; // float类型
	static final int TYPE_DOUBLE = 0x06; // double类型
	static final int TYPE_STRING = 0x07; // String类型
	static final int TYPE_TIMESTAMP = 0x08;// Timestamp类型
	static final int TYPE_TIME = 0x09; // Time类型
	static final int TYPE_DATE = 0X0A;// Date类型
	
	protected int dataType = TYPE_BYTE; // Column data type
	protected boolean bChoose; //If column is selected

	protected int recordCount = 0; //Record number
	protected BlockIndexLink blockSeqList = null; // Store sequence index (record number, relative position)

	DMDataTable table = null;

	/**
	 * Construction function
	 * 
	 * @param m
	 *            BlockManager 数据管理器
	 */
	public DMDataColumn(BlockManager m) {
		super(m);
		
		this.table = (DMDataTable) m;
		
		// Registered with the table so the index link is stored alongside the column.
		blockSeqList = new BlockIndexLink(m, table.getSeqIndexFactory());
		table.addIndexLink(blockSeqList);
		
	}

	/**
	 * Set column data type
	 * 
	 * @param obj
	 *            Object value
	 */
	public void setDataType(Object obj) {
		// Types not listed leave dataType unchanged.
		if (obj instanceof Boolean) {
			dataType = TYPE_BOOLEAN;
		} else if (obj instanceof Byte) {
			dataType = TYPE_BYTE;
		} else if (obj instanceof Integer) {
			dataType = TYPE_INT;
		} else if (obj instanceof Long) {
			dataType = TYPE_LONG;
		} else if (obj instanceof Float) {
			dataType = TYPE_FLOAT;
		} else if (obj instanceof Double) {
			dataType = TYPE_DOUBLE;
		} else if (obj instanceof String) {
			dataType = TYPE_STRING;
		} else if (obj instanceof Timestamp) {
			dataType = TYPE_TIMESTAMP;
		} else if (obj instanceof Date) {
			dataType = TYPE_DATE;
		} else if (obj instanceof Time) {
			dataType = TYPE_TIME;
		}
	}

	/**
	 * Set column data type
	 * 
	 * @param type
	 *            Type value
	 */
	public void setDataType(int type) {
		dataType = type;
		return;
	}

	/**
	 * Get column type
	 * 
	 * @return int
	 */
	public int getType() {
		return dataType;
	}

	/**
	 * Set if a column is selected
	 * 
	 * @param bChoose
	 */
	public void setChoose(boolean bChoose) {
		this.bChoose = bChoose;
	}

	/**
	 * Get if a column is selected
	 * 
	 * @return boolean
	 */
	public boolean isChoose() {
		return bChoose;
	}

	/**
	 * Get total number of non-null records
	 * 
	 * @return int
	 */
	public int getRecordCount() {
		return recordCount;
	}


	/**
	 * Set total record number
	 * 
	 * @param count
	 *            Record number
	 */
	public void setRecordCount(int count) {
		recordCount = count;
	}

	protected BlockIndex createBlockIndex() {
		return new DMDataBlockIndex();
	}

	/**
	 * 获取第i个顺序
	 * 
	 * @param pos
	 *            Block number
	 * @return DMColumnIndex Initial record of sequence and relative offset
	 */
	protected DMDataBlockIndex getIndex(int pos) {
		// Merges the block position from the chain with the record and offset from the index link.
		BlockIndex posIndex = super.getBlock(pos);
		DMDataBlockIndex index = (DMDataBlockIndex) this.blockSeqList.get(pos);
		index.blockPos = posIndex.blockPos;
		return index;
	}

	/**
	 * Find the block where the record at the given index is stored in the column
	 * 
	 * @param recordIndex
	 *            Record number
	 * @return Block number, or 1342177279 if the record is out of range
	 */
	public int getBlockByRecord(int recordIndex) {
		DMDataTable table = (DMDataTable) this.manager;
		// The range check uses the table's recordCount, not the column's. With firstRecords 0,
		// 1500, 3100: record 1200 misses block 0's 0..1000 window, block 1 starts after it, so
		// block 0 is returned; record 1600 gives block 1.
		if (0 <= recordIndex && recordIndex < table.recordCount) {
			for (int i = 0; i < blockLink.getBlockCount(); i++) {
				DMDataBlockIndex index = (DMDataBlockIndex) blockSeqList.get(i);
				if (index.firstRecord <= recordIndex && index.firstRecord + 1000 >= recordIndex) {
					return i;
				} else if (index.firstRecord > recordIndex){
					return i - 1;
				}
			}
			return blockLink.getBlockCount()-1;
		} else {
			return 1342177279;
		}
	}

	/**
	 * Whether the column data is equivalent to a sequence
	 * 
	 * @param seq
	 *            Sequence to be compared
	 * @return boolean 
	 * @throws Exception
	 */
	public boolean dataEqual(Sequence seq) throws Exception {
		// The length check uses the table's record count; the reader is finished on both return
		// paths.
		if (this.getTable().recordCount != seq.length()) {
			return false;
		}
		DMDataColReader reader = null;
		reader = new DMDataColReader(this);
		try {
			for (int i = 1; i <= seq.length(); i++) {
				Object obj = reader.next();
				if (obj == null ? seq.get(i) != null : !obj.equals(seq.get(i))) {
					return false;
				}
			}
		} finally {
			reader.finish();
		}
		return true;
	}

	/**
	 * Get the data table (DMDataTable) of the column data
	 * 
	 * @return DMDataTable
	 */
	protected DMDataTable getTable() {
		return (DMDataTable) manager;
	}

	/**
	 * Full column index information
	 * 
	 * @param list 索引集合
	 * @throws Exception
	 */
	protected void fullColumnIndex(ArrayList<DMDataBlockIndex> list) throws Exception {
		// list needs at least getBlockCount() entries; copies are appended to the existing index
		// link.
		for (int i = 0; i < getBlockCount(); i++) {
			DMDataBlockIndex srcIndex = (DMDataBlockIndex) list.get(i);
			DMDataBlockIndex aimIndex = (DMDataBlockIndex) table.getSeqIndexFactory().createIndex();
			aimIndex.blockOffset = srcIndex.blockOffset;
			aimIndex.firstRecord = srcIndex.firstRecord;
			blockSeqList.add(aimIndex);
		}

	}
	
	
	
	public BlockIndexLink getIndexLink() {
		return blockSeqList;
	}
}
