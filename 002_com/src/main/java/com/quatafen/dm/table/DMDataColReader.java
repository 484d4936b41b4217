package com.quatafen.dm.table;

import com.quatafen.common.RQException;
import com.quatafen.dm.table.blockfile.BlockLink;
import com.quatafen.dm.table.blockfile.BlockReader;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.LZ4Util;

import java.io.IOException;

/**
 * The cursor class used for reading column databases
 *
 */
public class DMDataColReader extends BlockReader {
	protected BufferReader bufferReader = null;// Each line of sequence in buffer
	int recordPos = 0; // Position of current record
	/**
	 * Any value of 1000 or more means no segment is decoded, so the next read loads one. The
	 * writer packs 1000 records per segment.
	 */
	int segmentPos = 1342177279; // Position of record in sequence buffer
	int totalRecords = 0; // Total records cursor can read (usually the actual number of columns)
	DMDataColumn column = null; // Column object read by cursor
	int state = 0; // Read state：0:Initial state，1:Reading，-1：End reading
	DMDataTable table = null; // Column table

	protected LZ4Util lz4 = LZ4Util.instance();
	protected int zipCount = 0; // 统计zip解压的次数
	static int unusedCount = 0;
	protected boolean ifFinish = false;

	/**
	 * 构造函数
	 * 
	 * @param link
	 *            BlockLink 数据链接区
	 */
	public DMDataColReader(BlockLink link) {
		// The read lock taken here is held until finish().
		super(link);
		column = (DMDataColumn) link;
		try {
			column.lockRead();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		totalRecords = column.recordCount;
		state= 0;
		table = (DMDataTable) link.getManager();
	}

	protected byte[] getDataSeq() throws IOException, Exception {
		SeqInfo info = new SeqInfo();
		getSeqInfo(info);

		// Segment layout: an 8-byte header (compressed length, then uncompressed length) followed
		// by the compressed bytes.
		byte[] buf = new byte[info.zipLength];

		getData(buf, 0, info.zipLength);

		byte[] unzipBuf = new byte[info.unzipLength];
		try {
			lz4.decompress(buf, unzipBuf, info.unzipLength);
			zipCount++;
		} catch (Exception e) {
			throw e;
		}
		return unzipBuf;
	}

	/**
	 * Get writing buffer's area number
	 * 
	 * @return
	 */
	@Override
	public int getCurBlock() {
		return super.getCurBlock();
	}

	/**
	 * Read sequence information
	 * 
	 * @param info
	 * @throws IOException 
	 */
	public void getSeqInfo(SeqInfo info) throws IOException{
		byte[] buf = new byte[8];
		getData(buf, 0, 8);

		BufferReader reader = new BufferReader(null, buf);
		info.zipLength = reader.readInt32();
		info.unzipLength = reader.readInt32();
	}

	/**
	 * Skip several records
	 * 
	 * @param skipCount
	 *            Number of records to skip
	 * @throws IOException
	 * @throws Exception
	 */
	public void skipRecord(int skipCount) throws IOException, Exception {
		// 当跳过记录数小于0时，跳过0条记录
		if (0 >= skipCount) {
			return;
		}
		DMDataBlockIndex colIndex = null;
		int blockStart = 0;
		// Before the first read, skipCount counts from record 0; afterwards it counts from
		// recordPos.
		if (0 == state) {
			blockStart = column.getBlockByRecord(skipCount);
		} else if (-1 == state){
			return;
		} else {
			blockStart = column.getBlockByRecord(recordPos + skipCount);
		}
		
		// A target out of range parks the cursor at the end.
		if (1342177279 == blockStart) {
			this.recordPos = this.totalRecords;
			return;
		}

		colIndex = column.getIndex(blockStart);

		// Position reading position into seq data drea
		int blockCur = getCurBlock();
		// Nothing read yet: skip from the start to block start plus in-block offset. For a later
		// block, skip relative to the current position. For the same or an earlier block, stay.
		if (1342177279 == blockCur) {
			skip(colIndex.blockOffset +  blockStart * table.getBlockSize());
		} else if (blockStart > blockCur) {
			skip(colIndex.blockOffset + blockStart * table.getBlockSize()
					- reader.getCurPos());
		}

		int skipRecord;
		if (1342177279 == segmentPos) {
			skipRecord = skipCount - colIndex.firstRecord;
		} else if (blockStart <= blockCur) {
			skipRecord = skipCount;
		} else {
			skipRecord = skipCount + recordPos - colIndex.firstRecord;
		}
		this.state = 1;
		// After moving to a new block, the position restarts at that block's first record and any
		// decoded buffer is discarded.
		if (blockStart > blockCur || (0 != blockStart && 1342177279 == blockCur)) {
			this.recordPos = colIndex.firstRecord;
			this.segmentPos = 1342177279;
		}

		while (skipRecord > 0) {
			// The rest of the decoded segment is counted as skipped without reading it: at
			// segmentPos 300, 700 records remain.
			if (1342177279 != segmentPos && 1000 <= skipRecord) {
				int lastRecord = 1000 - segmentPos;
				skipRecord -= lastRecord;
				this.segmentPos = 1342177279;
				this.recordPos += lastRecord;
			} else if (1000 <= skipRecord) {
				SeqInfo info = new SeqInfo();
				getSeqInfo(info);
				skip(info.zipLength);
				skipRecord -= 1000;
				this.segmentPos = 1342177279;
				this.recordPos += 1000;
			} else {
				// Fewer than 1000 left: decode and read one by one.
				if (1000 <= segmentPos) {
					byte[] dataSeq = getDataSeq();
					bufferReader = new BufferReader(null, dataSeq);
					this.segmentPos = 0;
				}
				bufferReader.readObject();
				this.segmentPos++;
				this.recordPos++;
				skipRecord--;
			}

		}
	}

	/**
	 * Get total records readable by the reader
	 * 
	 * @return int Total records
	 */
	public int getRecordCount() {
		return totalRecords;
	}

	/**
	 * go to the record where the cursor is set
	 * 
	 * @param set
	 *            Cursor set
	 */
	public void gotoRecord(int set) {
		try {
			// A negative target is treated as 0.
			if (0 >= set) {
				set = 0;
			}
			if (recordPos == set) {
				return;
			} else if (set > recordPos) {
				skipRecord(set - recordPos);
			} else {
				// A backward move repositions with goTo to the block start, then skips forward.
				DMDataBlockIndex colIndex = null;
				int blockStart = 0;
				if (-1 == state) {
					return;
				} else {
					blockStart = column.getBlockByRecord(set);
				}
				
				if (1342177279 == blockStart) {
					this.recordPos = this.totalRecords;
					return;
				}

				colIndex = column.getIndex(blockStart);

				// Position reading position into seq data drea
				goTo(colIndex.blockOffset +  blockStart
						* table.getBlockSize());

				int skipRecord = set- colIndex.firstRecord;
				this.state = 1;
				this.recordPos = colIndex.firstRecord;
				this.segmentPos = 1342177279;

				while (skipRecord > 0) {
					if (1000 <= skipRecord) {
						SeqInfo info = new SeqInfo();
						getSeqInfo(info);
						skip(info.zipLength);
						skipRecord -= 1000;
						this.segmentPos = 1342177279;
						this.recordPos += 1000;
					} else {
						if (1000 <= segmentPos) {
							byte[] dataSeq = getDataSeq();
							bufferReader = new BufferReader(null, dataSeq);
							this.segmentPos = 0;
						}
						bufferReader.readObject();
						this.segmentPos++;
						this.recordPos++;
						skipRecord--;
					}

				}
			}
		} catch (IOException e) {
			// Checked exceptions are rethrown unchecked, so callers see RuntimeException.
			throw new RuntimeException(e.getMessage(), e);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Get next record
	 * 
	 * @return Next record data
	 * @throws Exception
	 *             No read data when read to end
	 */
	public Object next() throws IOException, Exception {
		if (0 == state && 1342177279 == recordPos) {
			recordPos = 0;
		}

		// Read to end
		if (recordPos >= totalRecords) {
			// Reading past the end sets state -1 and throws; use hasNext or getRecordCount to stop
			// first.
			state = -1;
			throw new RQException("DMDataColReader.next read to end of column");
		}

		// Read a record 
		if (segmentPos >= 1000) {
			byte[] buf = getDataSeq();
			bufferReader = new BufferReader(null, buf);
			segmentPos = 0;
		}
		state = 1;
		recordPos++;
		segmentPos++;
		return bufferReader.readObject();
	}

	/**
	 * Whether there is data to read
	 * 
	 * @return true：There is;false：No
	 */
	public boolean hasNext() {
		if (-1 == state || recordPos >=totalRecords) {
			return false;
		} else {
			if (0 == totalRecords) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Get line where the cursor is
	 * 
	 * @return DMDataColumn
	 */
	public DMDataColumn getColumn() {
		return column;
	}

	/**
	 * Get the cursor position value
	 * 
	 * @return Current record
	 */
	public int getCurRecord() {
		// Returns 0 before any read and -1 after the end, not the record position.
		if(0 == state){
			return 0;
		} else if (-1 == state){
			return -1;
		} else {
			return recordPos;
		}
	}

	/**
	 * Cursor reading completed，close in the cursor object
	 */
	public void finish() {
		this.ifFinish = true;
		// Releases the lock taken in the constructor; each reader must call this exactly once.
		column.unlockRead();
	}
}
