/*
 * Reads one link's data either sequentially or from a chosen position, through a buffer of
 * bufCount blocks read straight from the file. dataPos is the logical read position and bufPos the
 * matching offset inside readBuf. blockIndex is the link block the buffer is aligned to, nextIndex
 * is the next link block to read, and valid says whether readBuf holds data for the current
 * position. skip and goTo only move these counters, clearing valid when the buffer does not cover
 * the target, so that the next getData reloads through loadData.
 */
package com.quatafen.dm.table.blockfile.blockfileLI;

import com.quatafen.dm.table.blockfile.BlockFile;
import com.quatafen.dm.table.blockfile.BlockLinkBase;
import com.quatafen.dm.table.blockfile.BlockReaderBase;

import java.io.IOException;

/*
BlockReader块链读取。对单个数据进行操作。
1.和BlockLink一一对应。仅用于读取
2.数据读取，可跳转到指定位置读取，也可顺序读取数据
3.读取时使用数据缓冲
*/

public class BlockReaderLI implements BlockReaderBase {
	final static int READ_SIZE_LIMIT = 10;

	protected BlockLinkLI blockLink;

	protected BlockFile file;
	protected BlockManagerLI manager;
	protected byte[] readBuf = null; // 缓冲区
	protected int bufCount = 1; // 缓冲区块数量,必须>0

	protected int bufPos = 0; // 缓冲区有效数据起点
	protected boolean valid = false; // 缓冲区中的内容是否有效

	/**
	 * 0x4fffffff means no block has been loaded yet; loadData treats it as block 0.
	 */
	protected int blockIndex = 0x4fffffff; // 当前缓冲区中刚读取完成的块索引
	protected int nextIndex = 0; // 下一个要读取的块索引

	protected int dataPos = 0; // 当前读取数据所在的偏移量

	protected int tailDataBlock = 0x4fffffff;
	protected int tailData = 0x4fffffff;

	public BlockReaderLI(BlockLinkBase link) {
		blockLink = (BlockLinkLI) link;
		manager = (BlockManagerLI) blockLink.getManager();
		file = manager.getBlockFile();

		blockIndex = 0x4fffffff; // 当前缓冲区中刚读取完成的块索引
		tailDataBlock = blockLink.getTailBlock();
		tailData = blockLink.getDataTail();

		bufPos = 0;

		dataPos = 0;

		readBuf = new byte[manager.getBlockSize() * bufCount];
	}

	// 设置缓冲区大小
	public void setBufSize(int count) throws Exception {
		// Resizing also rewinds to the start of the data and drops the buffered contents.
		if (count < 1)
			throw new Exception("BlockManager.BlockReader Read blockchain buffer size cannot be less than 1 block");
		bufCount = count;
		blockIndex = 0x4fffffff; // 当前缓冲区中刚读取完成的块索引
		bufPos = 0;
		dataPos = 0;
		valid = false;
		nextIndex = 0;
		readBuf = new byte[manager.getBlockSize() * count];
	}

	public int getData(byte[] buf, int off, int count) throws IOException {
		// At or past the end of the data, 0 is returned and nothing is copied.
		if (dataPos >= blockLink.getDataLength())
			return 0;
		if (!valid)
			loadData();
		// The check also uses the link's data length, since the last buffer
		// can hold bytes past the end of the data.
		if (readBuf.length - bufPos >= count && getUnreadDataLen() >= count) {// 缓冲区数据足够
			System.arraycopy(readBuf, bufPos, buf, off, count);
			bufPos += count;
			dataPos += count;
			
			return count;
		} else {// 缓冲区数据不够或已经读取完,将数据读取完
			// Copies what is left in the buffer, then reloads and copies until min(unread, count)
			// bytes are done. Example: with 4 bytes left in the buffer, 10 unread and a request
			// for 6, the 4 are copied, the buffer is reloaded, and 2 more are copied.
			int dataLen = getUnreadDataLen();  //剩余数据长度
			dataLen = dataLen < count ? dataLen : count;	//可读数据长度
			int readCount = 0; // 已经读取完的数据量
			int first = readBuf.length - bufPos < dataLen ? readBuf.length - bufPos : dataLen;
			System.arraycopy(readBuf, bufPos, buf, off, first);
			readCount += first;
			dataPos += first;
			bufPos += first;
			
			while (readCount < dataLen) { // 一直读到读满
				loadData();
				if (readBuf.length >= (dataLen - readCount)) { // 读到要读数据量,读取本次数据并退出
					System.arraycopy(readBuf, 0, buf, off + readCount, (dataLen - readCount));
					bufPos = dataLen - readCount;
					dataPos += dataLen - readCount;
					readCount = dataLen;
				} else { //读取本次数据
					System.arraycopy(readBuf, 0, buf, off + readCount, readBuf.length);
					bufPos = readBuf.length;
					dataPos += readBuf.length;
					readCount += readBuf.length;
				}
			}
			// Keeps blockIndex on the block that holds the new position.
			blockIndex = dataPos / manager.getBlockSize();
			return dataLen;
		}
	}
	
	public int getUnreadDataLen() {
		return blockLink.getDataLength() - dataPos;
	}

	// 从文件中读取缓冲区长度的数据	
	protected void loadData() throws IOException {
		int unread = getLoadLength();
		if (0 >= unread)	//没有数据
			return;
		try {
			// Each seek and its following read run under the file lock, so no other user of the
			// same file position can come between them.
			file.fileLock.lock();
			int bufc = 0;//已经读取的块数量
			if (0x4fffffff == blockIndex)
				blockIndex = 0;
			while (unread > 0) { //一直读到读满
				if (manager.getBlockSize() > unread) { //本次是最后一次读取
					// Each block's file position comes from the link, so consecutive link blocks
					// may lie anywhere in the file; a short final read copies only the bytes that
					// remain.
					file.seek(blockLink.getBlockPos(nextIndex));
					nextIndex++;
					file.read(readBuf, bufc * manager.getBlockSize(), unread);					
					unread = 0;
					bufPos = 0;
					nextIndex++;
					
				} else { //读取本次数据
					file.seek(blockLink.getBlockPos(nextIndex));
					nextIndex++;
					file.read(readBuf, bufc * manager.getBlockSize(), manager.getBlockSize());
					bufc++;
					unread -= manager.getBlockSize();
					bufPos = 0;
					
					// Stops once bufCount blocks have filled the buffer.
					if (bufc >= bufCount)
						break;
				}
			}
			// Offset of dataPos inside a buffer that starts at block blockIndex.
			bufPos = dataPos - blockIndex * manager.getBlockSize();			
		} finally {
			file.fileLock.unlock();	
		}
		valid = true;		
	}

	// 本次要载入缓冲区的数据长度,不超过缓冲区大小
	private int getLoadLength() {
		int unread = getUnreadDataLen(); // 是否有数据未读
		if (0 == unread)
			return 0;
		// Reads start at a block boundary, so the bytes before dataPos in its block are added.
		// Example: with a block size of 100, dataPos 150 after goTo gives bufPos 50; with 30
		// unread the load is 80 bytes, capped at readBuf.length.
		unread += bufPos % manager.getBlockSize();
		unread = unread < readBuf.length ? unread : readBuf.length; // 读缓冲区
		return unread;
	}

	public int skip(int skipCount) {
		int unread = getUnreadDataLen();
		if (unread <= 0) // 是否有数据未读
			return 0;
		// Skipping to or past the end only moves dataPos to the end.
		if (unread <= skipCount) {
			dataPos += unread;
			return unread;
		} else if ((valid) && (readBuf.length - bufPos >= skipCount)) {
			bufPos += skipCount;
			dataPos += skipCount;
			blockIndex = dataPos / manager.getBlockSize();
			return skipCount;
		} else {
			// 缓冲区中数据不够跳过,调整当前块和下次读取块索引
			dataPos += skipCount;
			// Example: with a block size of 100, dataPos 150 and a skip of 120 give block 2 at
			// offset 70, and the next load starts at block 2.
			int skipBlock = dataPos / manager.getBlockSize(); // 跳转后所在的块
			int skipData = dataPos % manager.getBlockSize(); // 跳转后在块内的偏移量
			blockIndex = skipBlock;
			nextIndex = blockIndex;
			bufPos = skipData;
			valid = false;
			return skipCount;
		}
	}

	public void goTo(int pos) {
		if (pos == dataPos)
			return;
		// Negative positions clamp to 0; positions past the end park the reader at the end and
		// drop the buffer.
		if (0 > pos)
			pos = 0;
		int total = blockLink.getDataLength();

		// Once the reader is at the end, goTo does nothing for a position at or past the end.
		if (dataPos >= total && pos >= total)//结束
			return;
		if (pos >= total) {
			dataPos = total;
			blockIndex = 0x4fffffff;
			valid = false;
			nextIndex = 0;
			return;
		}
		// Forward moves go through skip, which keeps the buffer when it already covers the target;
		// backward moves always drop it.
		if (pos > dataPos) {
			skip(pos - dataPos);
			return;
		}
		blockIndex = pos / manager.getBlockSize();
		dataPos = pos;
		valid = false;
		nextIndex = blockIndex;
		bufPos = pos % manager.getBlockSize();
	}

	public int getCurPos() {
		return dataPos;
	}

	public int getCurBlock() {
		// Still 0x4fffffff before the first load, or after goTo moves to the end.
		return blockIndex;
	}

}
