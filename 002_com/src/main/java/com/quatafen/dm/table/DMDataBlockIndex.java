/*
 * Stores, per column block, the first record number and a byte offset inside that block, written
 * and read as two consecutive four-byte integers.
 */
package com.quatafen.dm.table;

import com.quatafen.dm.table.blockfile.BlockIndex;
import com.quatafen.dm.table.blockfile.BlockManagerBase;

/**
 * Sequence index
 *
 */
public class DMDataBlockIndex extends BlockIndex {
	int firstRecord = 0; // Start record
	int blockOffset = 0; // Offset address of relative block

	@Override
	public void indexToBuffer(byte[] buf, int off) {
		BlockManagerBase.writeInt32(firstRecord, buf, off);
		off += 4;
		BlockManagerBase.writeInt32(blockOffset, buf, off);
	}

	@Override
	public void bufferToIndex(byte[] buf, int off) {
		firstRecord = BlockManagerBase.readInt32(buf, off);
		// Reads in the same order as indexToBuffer writes.
		off += 4;
		blockOffset = BlockManagerBase.readInt32(buf, off);
	}
}
