package com.quatafen.dm.table;

import com.quatafen.dm.table.blockfile.BlockFile;
import com.quatafen.dm.table.blockfile.BlockWriter;
import com.quatafen.dw.BufferWriter;
import com.quatafen.dw.LZ4Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Depository cursors that write data to DMDBG and DMDataTable objects
 *
 */
public class DMDataColWriter extends BlockWriter {
	private DMDataColumn column;
	protected DMDataTable table;
	BlockFile blockFile;
	int totalRecords = 0; // Used to mark number of records stored in file
	int segmentRecords = 0; // For records in the segment area
	int dataLength = 0; // Identifies file writing position
	LZ4Util lz4 = LZ4Util.instance();
	BufferWriter bufferWriter;
	// Store temporary index information of sequence (end position, block information, offset value)
	ArrayList<SeqSegment> segmentList = new ArrayList<SeqSegment>();

	/**
	 * Construction function
	 * 
	 * @param col
	 *            Column to write
	 * @throws Exception 
	 */
	public DMDataColWriter(DMDataColumn col) throws Exception {
		super(col);
		table = (DMDataTable) (col.getManager());
		this.column = col;
		totalRecords = col.getRecordCount();
		dataLength = col.getDataLength();
		this.blockFile = col.getManager().getBlockFile(); // Get table file written

		bufferWriter = new BufferWriter(null);
		// Starting entry: block 0, offset 0, record 0, so the first block always has an index
		// entry.
		SeqSegment index = new SeqSegment();
		index.block = 0;
		index.offset = 0;
		index.recordEnd = 0;
		index.dataEnd = 0;
		segmentList.add(index);
		try {
			col.lockWrite();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Add a data record
	 * 
	 * @param obj
	 *            Record to be written
	 * @throws IOException
	 */
	public void addObject(Object obj) throws IOException {
		bufferWriter.writeObject(obj);
		this.segmentRecords++;
		totalRecords++;
		// 1000 must match the reader's segment size.
		if (this.segmentRecords >= 1000) {
			addSeqment(bufferWriter.finish());
			this.segmentRecords = 0;
		}
		return;
	}

	/**
	 * Get the number of saved number
	 * 
	 * @return
	 */
	public int getRecordCount() {
		return totalRecords;
	}

	/**
	 * Establish an index of column file on sequence relative address
	 * 
	 * @throws Exception
	 */
	private void buildColumnIndex() throws Exception {
		ArrayList<DMDataBlockIndex> preList = new ArrayList<DMDataBlockIndex>(); // Temporary column index table
		int seqpos = 0;
		// Each block takes its first record and offset from the first segment boundary recorded in
		// it; blocks with no boundary reuse the last one.
		for (int j = 0; j < column.getBlockCount(); j++) {
			DMDataBlockIndex dmi = (DMDataBlockIndex) column.createBlockIndex();
			boolean find = false;
			// Find the first segment that ends in block j
			for (int k = seqpos; k < segmentList.size(); k++) {
				if (j == segmentList.get(k).block) {
					dmi.blockOffset = segmentList.get(k).offset;
					dmi.firstRecord = segmentList.get(k).recordEnd;
					seqpos = k + 1;
					find = true;
					break;
				}
			}
			// If no segment ends in the block, the ending of the last sequence is used
			if (find) {
				preList.add(dmi);
			} else {
				SeqSegment index = (SeqSegment) segmentList.get(segmentList.size() - 1);
				dmi.blockOffset = index.offset;
				dmi.blockPos = 0;
				dmi.firstRecord = index.recordEnd;
				preList.add(dmi);

			}
		}
		column.fullColumnIndex(preList);
	}

	protected void addSeqment(byte[] buf) throws IOException {
		int unzipLen = buf.length;
		byte[] zipBuf = lz4.compress(buf);
		int zipLen = lz4.getCount();

		BufferWriter writer = new BufferWriter(null);
		writer.writeInt32(zipLen);
		writer.writeInt32(unzipLen);

		// The header goes before the data; dataLength grows by 8 + zipLen, e.g. 500 compressed
		// bytes add 508.
		addData(writer.finish(), 0, 8);
		addData(zipBuf, 0, zipLen);

		dataLength += 8 + zipLen;

		SeqSegment index = new SeqSegment();
		index.recordEnd = totalRecords;
		// Block and offset are where this segment ends, i.e. where the next one starts.
		index.offset = getDataLen() % table.getBlockSize();
		index.dataEnd = dataLength;
		index.block = dataLength / table.getBlockSize();
		segmentList.add(index);
	}

	/**
	 * End the writing, save it to file
	 * 
	 * @throws IOException
	 * @throws Exception
	 */
	@Override
	public void finish() throws IOException, Exception {
		// Order: flush the remaining records (even if none), close the block chain, build the
		// index, set counts, unlock.
		addSeqment(bufferWriter.finish());
		super.finish();

		buildColumnIndex(); // Build index

		// Set number of records
		column.recordCount = totalRecords;
		// The table's recordCount is the maximum over its columns.
		if (table.recordCount < totalRecords) {
			table.recordCount = totalRecords;
		}

		column.unlockWrite();
	}
}
