/*
 * Keeps the state for reading the blocks of one column: the block link, the length of the serial
 * bytes, the dictionary, the decompression buffer size and the position of the current block.
 * loadFirstBlock and seek only set that position. Each read method that takes a position seeks
 * first and then calls its form without one. close drops the block link and resets the position to
 * -1, so a later loadFirstBlock fails with an IOException.
 */
package com.quatafen.pdm;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.dw.BlockLink;
import com.quatafen.dw.BufferReader;

import java.io.IOException;

/**
 * 按块读取组表列数据的读取器：每次读出一个数据块，交给DataBlockReader解码。
 * 块链的存储由组表负责，此处只记下块链、排号长度、字典和解压缓冲区大小。
 */
public class BlockLinkReader2 {
	private BlockLink blockLink; // 列数据的块链
	private int serialBytesLen; // 排号的长度
	private Sequence dict; // 列的字典
	private int decompressBufferSize; // 解压缓冲区大小
	private long position = -1; // 当前块的位置，-1表示还没有装入块

	public BlockLinkReader2(BlockLink blockLink, int serialBytesLen) {
		this.blockLink = blockLink;
		this.serialBytesLen = serialBytesLen;
	}

	public void setDecompressBufferSize(int size) {
		this.decompressBufferSize = size;
	}

	public int getDecompressBufferSize() {
		return decompressBufferSize;
	}

	public void setDict(Sequence dict) {
		this.dict = dict;
	}

	public Sequence getDict() {
		return dict;
	}

	public int getSerialBytesLen() {
		return serialBytesLen;
	}

	public BlockLink getBlockLink() {
		return blockLink;
	}

	private static RQException unsupported() {
		return new RQException("reading the blocks of a composite table is not supported by the stand-in engine");
	}

	/**
	 * 装入块链的第一个块
	 */
	public void loadFirstBlock() throws IOException {
		// With no block link there is nothing to load, so this fails before the position changes.
		if (blockLink == null) {
			throw new IOException("no block link");
		}
		position = 0;
	}

	/**
	 * 定位到指定位置的块
	 * @param pos 块的位置
	 */
	public void seek(long pos) throws IOException {
		// Negative positions are rejected; zero and above are accepted without any check against
		// the link.
		if (pos < 0) {
			throw new IOException("invalid block position: " + pos);
		}
		position = pos;
	}

	/**
	 * 读出当前块的数据
	 */
	public BufferReader readBlockData2() throws IOException {
		throw unsupported();
	}

	/**
	 * 读出指定位置的块的数据
	 */
	public BufferReader readBlockData2(long pos) throws IOException {
		// Seeking first means a negative position fails with an IOException before any read is
		// tried.
		seek(pos);
		return readBlockData2();
	}

	/**
	 * 读出当前块中count行的数据，整块解码用
	 */
	public BufferReader readPureBlockData(int count) throws IOException {
		throw unsupported();
	}

	public BufferReader readPureBlockData(long pos, int count) throws IOException {
		seek(pos);
		return readPureBlockData(count);
	}

	/**
	 * 读出当前块中count行的数据，按行逐个读取用
	 */
	public BufferReader readBlockDataRow(int count) throws IOException {
		throw unsupported();
	}

	public BufferReader readBlockDataRow(long pos, int count) throws IOException {
		seek(pos);
		return readBlockDataRow(count);
	}

	public void close() throws IOException {
		blockLink = null;
		position = -1;
	}
}
