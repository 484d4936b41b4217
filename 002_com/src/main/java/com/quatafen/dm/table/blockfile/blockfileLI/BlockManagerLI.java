/*
 * Keeps any number of independent chains of fixed-size blocks inside one random-access file, and
 * hands out blocks and index slots to them. On a new file, block 0 belongs to firstLink, which
 * stores a 64-byte header followed by the file info: the positions and lengths of indexDataLink
 * and freeLink, the first free index slot, every link in linkList and exFileInfoLink, then the raw
 * exFileInfo bytes. initByFile either lays out a new file and writes that info, or reads the
 * header and then rebuilds every link from the info. getBlock supplies new blocks by draining
 * freeLink first, then using the unused tail of the file from tailFreePos, and growing the file in
 * enlarge_size steps when needed; deleted links return their blocks to freeLink. The manager lock
 * guards linkList and allocation, while blockFile.fileLock guards changes to the file length.
 */
package com.quatafen.dm.table.blockfile.blockfileLI;

import com.quatafen.dm.table.blockfile.BlockFile;
import com.quatafen.dm.table.blockfile.BlockIndex;
import com.quatafen.dm.table.blockfile.BlockIndexLink;
import com.quatafen.dm.table.blockfile.BlockLinkBase;
import com.quatafen.dm.table.blockfile.BlockManagerBase;
import com.quatafen.dm.table.blockfile.BlockReaderBase;
import com.quatafen.dm.table.blockfile.BlockWriterBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/*
BlockManager实现类。管理块文件。对单个文件进行操作。
1.BlockLink块链链式存储
2.BlockReader块链读取
3.BlockWriter块链添加数据
*/

/*
块文件管理器。文件必须有一个默认的BlockLink(firstLink)用于存储文件信息
文件信息结构
  头部(64)
  indexDataLink:索引数据块链(10)
  freeLink:空闲块链(10)
  freeIndexLink:空闲索引位置(6)
  BlockLink区 (4+10*linkList.size)
  exFileInfoLink(10)
  exFileInfo
*/

public class BlockManagerLI extends BlockManagerBase {
	/**
	 * Data links created through addLink; saveFileInfo persists their first index positions and
	 * lengths in list order, and loadFileInfo reloads them in that order.
	 */
	protected ArrayList<BlockLinkLI> linkList = new ArrayList<BlockLinkLI>();

	/**
	 * Index links registered through addIndexLink; they are held only in memory, and saveFileInfo
	 * does not write them.
	 */
	protected ArrayList<BlockIndexLink> indexLinkList = new ArrayList<BlockIndexLink>();

	/**
	 * Link given block 0 on a new file; its data is the header plus file info, which saveFileInfo
	 * rewrites whole.
	 */
	protected BlockLinkLI firstLink;

	/**
	 * Start of firstLink's block index; it is stored in the header so loadFileInfo can find
	 * firstLink before anything else is known.
	 */
	protected long firstIndexPos = 0;

	/**
	 * Link whose blocks hold the fixed-size index entries handed out by getIndexBlock; a new file
	 * gives it block 1.
	 */
	protected BlockLinkIndexData indexDataLink;
	/**
	 * Index slots given back by deleteIndexLink, which getIndexBlock reuses first; only its first
	 * block position is persisted, written as 0xffffffffffff when it is empty.
	 */
	protected BlockIndexLinkLI freeIndexLink;

	protected BlockLinkLI exFileInfoLink;
	/**
	 * Extra bytes appended to the end of the file info; loadFileInfo fills it with whatever
	 * follows exFileInfoLink's entry, so it becomes an empty array when nothing was stored.
	 */
	protected byte[] exFileInfo = null;

	protected int blockCount;
	/**
	 * Length in bytes of the header plus the file info, which is also firstLink's data length.
	 */
	protected int infoLen = 0;
	protected int linkCount = 0;

	/**
	 * Chain of freed blocks; getBlock takes from it before it uses the file tail.
	 */
	protected BlockLinkLI freeLink;

	/**
	 * File offset of the first block never handed out; every block from here up to
	 * blockFile.fileLen is unused.
	 */
	protected long tailFreePos = 0;

	protected ReentrantLock lock = new ReentrantLock();

	public int getBlockSize() {
		return block_size;
	}

	public int getIndexSize() {
		return index_size;
	}

	/**
	 * Must run before initByFile when creating a file, since creation sizes the file and places
	 * blocks with these values; loading an existing file overwrites both from the header.
	 */
	public void setBlockSize(int blokSize, int indexSize) {
		block_size = blokSize;
		index_size = indexSize;
	}

	// 初始化
	public void initByFile(String file, boolean ifCreate) throws IOException, Exception {
		blockFile = new BlockFile(file, "rw");

		// A new file starts with enlarge_size blocks; fileLen mirrors the length that getBlock and
		// expend work from.
		if (ifCreate) {
			blockFile.setLength(getBlockSize() * enlarge_size);
			blockFile.fileLen = getBlockSize() * enlarge_size;
		} else {
			blockFile.fileLen = blockFile.length();
		}
		try {
			firstLink = new BlockLinkLI(this);
			indexDataLink = new BlockLinkIndexData(this);
			exFileInfoLink = new BlockLinkLI(this);
			freeIndexLink = new BlockIndexLinkLI(this);
			freeLink = new BlockLinkLI(this);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		if (ifCreate) // 新建
		{
			ver = 0;

			// indexDataLink在header后存储
			BlockIndexLI block = new BlockIndexLI();
			// Block 1 (offset getBlockSize()) becomes the first index data block and block 0 goes
			// to firstLink, so the header lands at file offset 0, where loadHeader reads it.
			block.blockPos = getBlockSize();
			block.loc = 0;
			indexDataLink.addFirstBlock(block);
			block = new BlockIndexLI();
			block.blockPos = 0;
			block.loc = 0;
			firstLink.addBlock(block);
			firstIndexPos = firstLink.getFirstIndexPos();

			// Blocks 0 and 1 are taken, so tail allocation starts at block 2.
			tailFreePos = 2 * getBlockSize();

			// Writes the header and file info so the new file can be reopened with ifCreate false.
			saveFileInfo();
		} else {
			// The header comes first because it supplies infoLen, the sizes and firstIndexPos,
			// which loadFileInfo needs to find firstLink.
			loadHeader();
			loadFileInfo();
		}
	}

	/**
	 * Reads 64 bytes from the file's current position, where the header is expected at offset 0.
	 * The fields follow saveHeader's layout: a 6-byte flag, a 2-byte version, a 4-byte infoLen, a
	 * 6-byte file length, 4-byte block and index sizes, then 6-byte firstIndexPos and tailFreePos,
	 * ending at byte 38.
	 */
	protected void loadHeader() throws IOException, Exception {
		byte[] buf = new byte[64];
		blockFile.read(buf);
		if (('r' != buf[0]) || ('q' != buf[1]) || ('d' != buf[2]) || ('m' != buf[3]) || ('c' != buf[4])
				|| ('t' != buf[5]))
			throw new Exception("BlockManager:loadHeader not rqdmct flag");

		ver = buf[6] * 256 + (buf[7] & 0xff);
		infoLen = BlockManagerBase.readInt32(buf, 8);
		long fileLen = BlockManagerBase.readLong48(buf, 12);
		// A length mismatch is only printed; loading goes on, keeping the real file length in
		// blockFile.fileLen.
		if (fileLen != blockFile.length())
			System.out.println("BlockManager:loadHeader  fileLen:" + fileLen + ",blockLength:" + blockFile.length() + ";fileLen != blockFile.length");
		block_size = BlockManagerBase.readInt32(buf, 18);
		index_size = BlockManagerBase.readInt32(buf, 22);
		firstIndexPos = BlockManagerBase.readLong48(buf, 26);
		tailFreePos = BlockManagerBase.readLong48(buf, 32);
	}

	/**
	 * Builds the 64-byte header in memory for the caller to write into firstLink. The stored file
	 * length is the actual length at the time of the call, and bytes 38 to 63 stay zero.
	 */
	protected byte[] saveHeader() throws IOException {
		byte[] buf = new byte[64];
		int off = 0;
		buf[0] = 'r';
		buf[1] = 'q';
		buf[2] = 'd';
		buf[3] = 'm';
		buf[4] = 'c';
		buf[5] = 't';
		off += 6;
		buf[off] = (byte) (ver / 256);
		buf[off + 1] = (byte) (ver % 256);
		off += 2;

		BlockManagerBase.writeInt32(infoLen, buf, off);
		off += 4;
		BlockManagerBase.writeLong48(blockFile.length(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(block_size, buf, off);
		off += 4;
		BlockManagerBase.writeInt32(index_size, buf, off);
		off += 4;
		BlockManagerBase.writeLong48(firstIndexPos, buf, off);
		off += 6;
		BlockManagerBase.writeLong48(tailFreePos, buf, off);
		off += 6;

		return buf;
	}

	/**
	 * Rebuilds every link from the file info that saveFileInfo wrote. Each link entry is a 6-byte
	 * first index position and a 4-byte data length, except freeIndexLink, which has only its
	 * 6-byte position. The fields must be read in exactly the order they were written.
	 */
	public void loadFileInfo() throws IOException, Exception {
		// 读取第一块
		firstLink.setFirstIndexPos(firstIndexPos);
		firstLink.setDataLen(infoLen);
		firstLink.loadBlockIndex();
		byte[] infoBuf = new byte[infoLen - 64];
		// Skips the 64 header bytes already parsed by loadHeader, so offsets in infoBuf start at
		// the file info.
		firstLink.loadBufferData(infoBuf, 0, 0, 64, infoLen - 64);

		int off = 0;
		indexDataLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		indexDataLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		indexDataLink.loadBlockIndex();
		off += 4;
		freeLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		freeLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		freeLink.loadBlockIndex();
		off += 4;
		freeIndexLink.load(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		int loop = BlockManagerBase.readInt32(infoBuf, off);
		off += 4;
		for (int i = 0; i < loop; i++) {
			BlockLinkLI link = new BlockLinkLI(this);
			link.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
			off += 6;
			link.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
			link.loadBlockIndex();
			off += 4;
			linkList.add(link);
		}
		exFileInfoLink.setFirstIndexPos(BlockManagerBase.readLong48(infoBuf, off));
		off += 6;
		exFileInfoLink.setDataLen(BlockManagerBase.readInt32(infoBuf, off));
		exFileInfoLink.loadBlockIndex();
		off += 4;
		// Whatever follows the fixed entries is exFileInfo; with no extra bytes, infoLen - off -
		// 64 is 0.
		exFileInfo = new byte[infoLen - off - 64];
		System.arraycopy(infoBuf, off, exFileInfo, 0, infoLen - off - 64);
	}

	/**
	 * Rewrites firstLink from scratch, then saves the block indexes of all links. Example: with no
	 * data links and no exFileInfo, count is 10 + 10 + 6 + 4 + 10 = 40, so infoLen is 104.
	 */
	public void saveFileInfo() throws IOException, Exception {
		int count = 0;
		count += 10; // indexDataLink
		count += 10; // freeLink
		count += 6; // freeIndexLink
		count += 4 + 10 * linkList.size(); // 块链数量及各块链的位置与长度

		count += 10; // exFileInfoLink
		if (null != exFileInfo)
			count += exFileInfo.length;

		// infoLen must be set before saveHeader runs, because the header records it.
		infoLen = count + 64; // 加上头部读取信息长度
		byte[] header = saveHeader();
		// Clearing first makes firstLink's data exactly the header followed by the info, rather
		// than appending them after older contents.
		firstLink.clearData();
		addData(firstLink, header, 0, header.length);

		byte[] buf = new byte[count];
		int off = 0;
		BlockManagerBase.writeLong48(indexDataLink.getFirstIndexPos(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(indexDataLink.getDataLength(), buf, off);
		off += 4;

		BlockManagerBase.writeLong48(freeLink.getFirstIndexPos(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(freeLink.getDataLength(), buf, off);
		off += 4;

		BlockIndexLI index = (BlockIndexLI) freeIndexLink.first();
		if (null == index) {
			// All 48 bits set marks an empty free index list.
			BlockManagerBase.writeLong48(0xffffffffffffl, buf, off);
		} else {
			BlockManagerBase.writeLong48(index.blockPos, buf, off);
		}
		freeIndexLink.save();// 保存索引链
		off += 6;
		BlockManagerBase.writeInt32(linkList.size(), buf, off);
		off += 4;
		for (int i = 0; i < linkList.size(); i++) {
			BlockManagerBase.writeLong48(((BlockLinkLI) (linkList.get(i))).getFirstIndexPos(), buf, off);
			off += 6;
			BlockManagerBase.writeInt32(((BlockLinkLI) (linkList.get(i))).getDataLength(), buf, off);
			off += 4;
		}

		BlockManagerBase.writeLong48(exFileInfoLink.getFirstIndexPos(), buf, off);
		off += 6;
		BlockManagerBase.writeInt32(exFileInfoLink.getDataLength(), buf, off);
		off += 4;

		addData(firstLink, buf, 0, off);
		if (null != exFileInfo)
			addData(firstLink, exFileInfo, 0, exFileInfo.length);

		// Block indexes are saved only after the data is written, because addData may attach new
		// blocks to these links.
		firstLink.saveBlockIndex();
		indexDataLink.saveBlockIndex();
		exFileInfoLink.saveBlockIndex();
		freeLink.saveBlockIndex();
		saveBlockIndex();

	}

	/**
	 * Replaces, rather than appends to, the data in exFileInfoLink.
	 */
	public void addExtendData(byte[] buf, int off, int len) throws IOException, Exception {
		exFileInfoLink.clearData();
		addData(exFileInfoLink, buf, off, len);
	}

	// 一次性读取,不能过大
	public byte[] loadExtendData() throws IOException {
		// Returns null when nothing is stored; otherwise it returns the whole data in one array,
		// read from offset 0.
		if (0 == exFileInfoLink.getDataLength())
			return null;
		byte[] buf = new byte[exFileInfoLink.getDataLength()];
		exFileInfoLink.loadBufferData(buf, 0, 0, 0, buf.length);
		return buf;
	}

	/**
	 * Keeps a copy of the first len bytes; they reach the file only at the next saveFileInfo.
	 */
	public void saveExFileInfo(byte[] buf, int len) {
		exFileInfo = new byte[len];
		System.arraycopy(buf, 0, exFileInfo, 0, len);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] loadExFileInfo() {
		return exFileInfo;
	}

	public void loadBlockIndex() throws IOException, Exception {
		try {
			lock();

			for (int i = 0; i < linkList.size(); i++)
				((BlockLinkLI) linkList.get(i)).loadBlockIndex();
		} finally {
			unlock();
		}
	}

	/**
	 * Saves the block index of each data link; saveFileInfo saves the fixed links separately.
	 */
	public void saveBlockIndex() throws IOException {
		try {
			lock();
			for (int i = 0; i < linkList.size(); i++)
				((BlockLinkLI) linkList.get(i)).saveBlockIndex();
		} finally {
			unlock();
		}
	}

	// 向BlockLink中增加数据
	public void addData(BlockLinkBase link, byte[] buf, int off, int len) throws IOException, Exception {
		// A zero length returns before any block is taken.
		if (0 == len)
			return;
		if (buf.length < len - off)
			throw new Exception("BlockManagerLI.addData Insufficient data in buffer when adding data");
		BlockLinkLI ln = (BlockLinkLI) link;
		// Asks the link how many more blocks len bytes need and gets them from getBlock, which
		// returns null for zero; the blocks are attached before the bytes are written.
		int blockCount = ln.prevBlockCount(len);
		BlockIndexLI[] blocks = getBlock(blockCount);
		if (null != blocks)
			ln.addBlock(blocks);
		ln.saveBufData(buf, off, len);
	}

	public BlockLinkBase addLink() {
		BlockLinkLI link = createBlockLink();
		try {
			lock();
			linkList.add(link);
		} finally {
			unlock();
		}
		return link;
	}

	/**
	 * Returns every block of the link to freeLink but leaves the link in linkList; deleteLink(int)
	 * removes it from the list first. The blocks are taken under the link's write lock, and
	 * freeLink is updated after that lock is released.
	 */
	public void deleteLink(BlockLinkBase link) throws Exception {
		link.lockWrite();
		BlockLinkLI li = (BlockLinkLI) link;
		BlockIndexLI[] blocks = (BlockIndexLI[]) li.getBlocks(li.getBlockCount());
		link.unlockWrite();
		if (null == blocks)
			return;
		freeLink.addFreeBlock(blocks);
	}

	public void deleteLink(int index) throws Exception {
		BlockLinkBase link = null;

		try {
			lock();
			// Only indexes from 0 to size - 1 pass this check.
			if ((index >= linkList.size()) || (0 > index))
				throw new Exception("BlockLinkLI.deleteLink index:" + index + ",linkList.size:" + linkList.size()
						+ ";index > linkList.size or 0 > index");
			// The link is taken out of linkList under the manager lock, and its blocks are freed
			// outside that lock.
			link = (BlockLinkBase) linkList.get(index);
			linkList.remove(index);
		} finally {
			unlock();
		}

		if (link != null)
			deleteLink(link);
	}

	public BlockLinkLI createBlockLink() {
		BlockLinkLI link = null;
		try {
			link = new BlockLinkLI(this);
			return link;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Unlike addLink(), this appends without taking the manager lock; a null link is ignored.
	 */
	public void addLink(BlockLinkBase li) {
		if (null == li)
			return;
		linkList.add((BlockLinkLI) li);
	}

	public void addIndexLink(BlockIndexLink indexLink) {
		indexLinkList.add(indexLink);
	}

	public void deleteIndexLink(int index) {
		BlockIndexLink link = (BlockIndexLink) indexLinkList.get(index);
		deleteIndexLink(link);
	}

	/**
	 * Each index slot of the link goes to freeIndexLink, where getIndexBlock can reuse it, before
	 * the link is dropped from the list.
	 */
	public void deleteIndexLink(BlockIndexLink indexLink) {
		if (null == indexLink)
			return;
		ArrayList<BlockIndex> list = indexLink.getBlocks();
		for (int i = 0; i < list.size(); i++) {
			freeIndexLink.addBlock((BlockIndexLI) list.get(i));
		}
		indexLinkList.remove(indexLink);
	}

	/**
	 * An out-of-range index gives null here, whereas getBlockLink lets ArrayList.get throw.
	 */
	public BlockIndexLink getIndexLink(int index) {
		if ((index < 0) || (index >= indexLinkList.size()))
			return null;
		return (BlockIndexLink) indexLinkList.get(index);
	}

	public BlockWriterBase createBlockWriter(BlockLinkBase link) {
		return new BlockWriterLI(link);
	}

	public BlockReaderBase createBlockReader(BlockLinkBase link) {
		return new BlockReaderLI(link);

	}

	public BlockLinkBase getBlockLink(int index) {
		try {
			lock();
			BlockLinkBase link = (BlockLinkBase) linkList.get(index);
			return link;
		} finally {
			unlock();
		}
	}

	// 文件扩容
	protected void expend(int count) throws IOException {
		try {
			blockFile.fileLock.lock();
			// Grows the file by count times enlarge_size blocks and keeps fileLen in step; an
			// IOException is rethrown unchecked.
			blockFile.setLength(count * enlarge_size * getBlockSize() + blockFile.fileLen);
			blockFile.fileLen += count * enlarge_size * getBlockSize();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}finally {
			blockFile.fileLock.unlock();
		}
	}

	// 获得空闲块:先从空闲块链中取,不足时从文件尾部分配,必要时扩容
	public BlockIndexLI[] getBlock(int count) throws IOException {
		BlockIndexLI[] res = null;
		try {
			lock();

			// A request for zero blocks gives null, which addData treats as nothing to attach.
			if (0 == count)
				return null;
			int needCount = 0;
			int freeCount = 0;
			int tailCount = 0;
			BlockIndexLI[] freeBls = null;
			try {
				freeLink.lock();
				needCount = count;
				freeCount = freeLink.getBlockCount();
				// When freeLink alone covers the request, exactly needCount blocks come from it
				// and the file tail is left untouched.
				if (needCount <= freeCount) {
					BlockIndexLI[] blocks = (BlockIndexLI[]) freeLink.getBlocks(needCount);

					return blocks;
				}
				res = new BlockIndexLI[needCount];
				freeBls = (BlockIndexLI[]) freeLink.getBlocks(needCount);
			} finally {
				freeLink.unlock();
			}
			if (null != freeBls) {
				for (int i = 0; i < freeBls.length; i++)
					res[i] = freeBls[i];
			}

			// Number of blocks still unused between tailFreePos and the current end of the file.
			tailCount = (int) (blockFile.fileLen - tailFreePos) / getBlockSize();
			// Free blocks fill res from index 0 and tail blocks follow; each tail block advances
			// tailFreePos by one block size.
			if (freeCount + tailCount >= needCount) {
				for (int i = 0; i < needCount - freeCount; i++) {
					BlockIndexLI index = new BlockIndexLI();
					index.blockPos = tailFreePos;
					res[i + freeCount] = index;
					tailFreePos += getBlockSize();
				}
			} else {
				// When there is not enough room, every tail block is used, the file grows, and the
				// rest comes from the new space.
				for (int i = 0; i < tailCount; i++) {
					res[i + freeCount] = new BlockIndexLI();
					res[i + freeCount].blockPos = tailFreePos;
					tailFreePos += getBlockSize();
				}
				try {
					blockFile.fileLock.lock();
					// Enough enlargement steps are added for the rest of the request to fit.
					int rest = needCount - tailCount - freeCount;
					// Example: with enlarge_size 4 and 5 blocks still needed, (5 + 3) / 4 gives 2
					// steps, that is, 8 new blocks.
					expend((int) ((rest + enlarge_size - 1) / enlarge_size));// 扩容
				}finally {
					blockFile.fileLock.unlock();
				}
				
				for (int i = 0; i < needCount - tailCount - freeCount; i++) {
					res[i + freeCount + tailCount] = new BlockIndexLI();
					res[i + freeCount + tailCount].blockPos = tailFreePos;
					tailFreePos += getBlockSize();
				}
			}

		} finally {
			unlock();
		}

		return res;

	}

	/**
	 * Returns the file position of a free index_size slot for a block index entry. Slots reused
	 * from freeIndexLink come first; otherwise the slot is cut from the end of indexDataLink's
	 * data.
	 */
	public BlockIndexLI getIndexBlock() throws IOException {
		BlockIndexLI index = null;
		try {
			lock();
			if (freeIndexLink.getSize() > 0) {
				index = (BlockIndexLI) freeIndexLink.getFreeBlock();
				return index;
			}
			int tail = indexDataLink.getDataTail();

			int blockIndex = 0;
			int blockPos = 0;
			// A slot never straddles two blocks: if it would not fit after the tail, the rest of
			// the tail block is skipped. Example with a 1024-byte block and a 16-byte index: a
			// tail of 1016 gives 1032 > 1024, so the length grows by 8 + 16 = 24 and the slot
			// starts at offset 0 of the next block.
			if (tail + getIndexSize() > getBlockSize()) {
				indexDataLink.setDataLen(indexDataLink.getDataLength() + getBlockSize() - tail + getIndexSize());
				tail = 0;
				blockIndex = indexDataLink.getTailBlock();
				blockPos = 0;
			} else {
				blockIndex = indexDataLink.getTailBlock();
				blockPos = indexDataLink.getDataTail();
				indexDataLink.setDataLen(indexDataLink.getDataLength() + getIndexSize());
			}
			BlockIndexLI block = (BlockIndexLI) indexDataLink.getBlock(blockIndex);
			if (block == null)
				block = (BlockIndexLI) indexDataLink.getBlock(blockIndex - 1);

			index = new BlockIndexLI();
			index.blockPos = blockPos + block.blockPos;
			tail += this.getIndexSize();
			// Once the block is half used and it is the last one attached, one more block is
			// attached ahead of time, so a later slot that moves on to the next block finds that
			// block in place.
			if (tail >= getBlockSize() / 2) {
				if (blockIndex >= indexDataLink.getBlockCount() - 1) {// 分配区域
					BlockIndexLI[] blocks = getBlock(1);
					indexDataLink.addBlock(blocks[0]);
				}
			}
		} finally {
			unlock();
		}
		return index;
	}

	protected void initFirstLink() {

	}

	public BlockFile getBlockFile() {
		return blockFile;
	}

	public int getLinkCount() {
		if (null == linkList)
			return 0;
		return linkList.size();
	}

	/**
	 * Guards linkList and block allocation; because the lock is reentrant, getIndexBlock can call
	 * getBlock while holding it.
	 */
	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

}
