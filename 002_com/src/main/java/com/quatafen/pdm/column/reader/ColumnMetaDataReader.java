/*
 * Reads one stored column block by block through three streams: a segment stream of per-block
 * entries, a data stream of encoded blocks, and a RowCountReader for each block's record count. A
 * caller either calls readSegmentInfoAndSeek and then readNextArray, which moves the data stream
 * and reads on from there, or calls readSegmentInfo or skipSegmentInfo and then a readArray form,
 * which reads at the recorded position. Each block is decoded by DataBlockReader using the
 * RowCountReader's cached row count, so readBlockRowCount must already have reached that block.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dw.BlockLink;
import com.quatafen.dw.BlockLinkReader;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.pdm.BlockLinkReader2;
import com.quatafen.pdm.DataBlockReader;

import java.io.IOException;

/**
 * 列存文件某个列的读取类
 *
 */
public class ColumnMetaDataReader implements IColumnMetaDataReader {
    protected ColumnMetaData column; //列元数据信息
    protected ObjectReader segmentReader; //段元数据信息读取流
    protected BlockLinkReader2 colReader; //数据读取流
    /**
     * Block position from the latest segment entry; every readArray form and readArrayAndDict read
     * at it.
     */
    protected long curBlockPos;
    private Object maxValue; // 当前块数据的最大值
    private Object minValue; // 当前块数据的最小值
    private Object startValue; //当前块的起始值
    protected RowCountReader rowCountReader; //数据块的记录数读取流
    /**
     * Passed to DataBlockReader only by readArray() and readArrayAndDict.
     */
    private boolean temporary;

    /**
     * 拷贝的reader,只复制了只用赋值语句可以复制的项目,其它项目需要客户单独构建
     *
     * @param rowCountReader
     */
    public ColumnMetaDataReader(RowCountReader rowCountReader) {
        // Only the row-count reader is set here; column, segmentReader and colReader stay null
        // until the caller fills them in.
        this.rowCountReader = rowCountReader;
    }

    public ColumnMetaDataReader(ColumnMetaData column, RowCountReader rowCountReader) {
        this.column = column;
        this.rowCountReader = rowCountReader;
        colReader = getColReader(column);
        segmentReader = column.getSegmentReader();
    }

    /**
     * Returns a data stream that has already loaded the column's first block; an IOException from
     * that load is wrapped in RQException because this helper declares no checked exception.
     */
    public static BlockLinkReader2 getColReader(ColumnMetaData col){
        BlockLink dataBlockLink = col.getDataBlockLink();
        int serialBytesLen = col.getSerialBytesLen();
        BlockLinkReader2 reader = new BlockLinkReader2(dataBlockLink, serialBytesLen);
        //设置压缩块大小
        reader.setDecompressBufferSize(4096);
        // The dictionary is set before the first block loads.
        reader.setDict(col.getDict());
        try {
            reader.loadFirstBlock();
        } catch (IOException e) {
            throw new RQException(e.getMessage(), e);
        }
        return reader;
    }

    public  BlockLinkReader2 getColReader(){
        return getColReader(column);
    }

    @Override
    public int readBlockRowCount(int blockNum) throws IOException{
        return rowCountReader.readBlockRowCount(blockNum);
    }

    @Override
    public void readSegmentInfoAndSeek() throws IOException {
        // Each segment entry holds a block position, the block's minimum and maximum, and one more
        // object that is skipped; all four are consumed so the next read starts on the next entry.
        long pos  = segmentReader.readLong40();

        minValue = segmentReader.readObject();
        maxValue = segmentReader.readObject();

        segmentReader.skipObject();

        // Moves the data stream to this block so that readNextArray reads from there.
        colReader.seek(pos);
    }

    @Override
    public void readSegmentInfo() throws IOException {
        curBlockPos = segmentReader.readLong40();

        minValue = segmentReader.readObject(); //块最小值
        maxValue = segmentReader.readObject(); //块最大值

        segmentReader.skipObject();
    }

    @Override
    public void skipSegmentInfo() throws IOException {
        // Min and max are skipped here, so getCurBlockMinValue and getCurBlockMaxValue keep the
        // values from the last entry that readSegmentInfo or readSegmentInfoAndSeek read.
        curBlockPos = segmentReader.readLong40();

        segmentReader.skipObject(); //块最小值
        segmentReader.skipObject(); //块最大值
        segmentReader.skipObject();
    }

    @Override
    public Object getCurBlockMaxValue(){
        return maxValue;
    }

    @Override
    public Object getCurBlockMinValue() {
        return minValue;
    }

    @Override
    public Object getCurBlockStartValue() {
        return startValue;
    }

    @Override
    public IArray readNextArray() throws IOException{
        // Reads at the data stream's current position, unlike the other read forms, which read at
        // curBlockPos.
        BufferReader bufReader = colReader.readBlockData2();
        return DataBlockReader.readArray(bufReader, column, rowCountReader.getCurBlockRowCount());
    }

    @Override
    public IArray readArray() throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readArray(bufReader, column, rowCountReader.getCurBlockRowCount(), temporary);
    }

    @Override
    public IArray readArray(IArray match) throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readArray(bufReader, column, match, rowCountReader.getCurBlockRowCount());
    }

    @Override
    public IArray readSkipArray(IArray match, int matchCount) throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readSkipArray(bufReader, column, match, rowCountReader.getCurBlockRowCount(), matchCount);
    }

    @Override
    public String getColumnName() {
        return column.getColName();
    }

    @Override
    public void close() {
        // Closes the data stream, then the segment stream, then the row counts; the fields are
        // cleared in finally even if a close throws, and an IOException is rethrown as
        // RQException.
        try {
            colReader.close();
            segmentReader.close();
            if(rowCountReader != null) {
                rowCountReader.close();
            }
        } catch (IOException e) {
            throw new RQException(e.getMessage(), e);
        } finally {
            segmentReader = null;
            colReader = null;
            rowCountReader = null;
        }
    }

    /**
     * Does nothing: the name always comes from the column metadata.
     */
    @Override
    public void setColumnName(String columnName) {

    }

    @Override
    public void setTemporary(boolean b) {
        this.temporary = b;
    }


    public ObjectReader getSegmentReader() {
        return segmentReader;
    }

    public RowCountReader getRowCountReader() {
        return rowCountReader;
    }

    public ColumnMetaData getColumn() {
        return column;
    }

    /**
     * The copy starts with this reader's block number, row count and running sum, and reads from a
     * new stream built from this one.
     */
    public RowCountReader getNewRowCountReaderInstance() {
        return new RowCountReader(this.rowCountReader);
    }

    public ObjectReader getNewSegmentReaderInstance() {
        // Copies the segment reader, then replaces its input with a new BlockLinkReader built from
        // the old one, so the copy does not read through the same stream object; the cast throws
        // ClassCastException if the input is not a BlockLinkReader.
        ObjectReader segmentReader = new ObjectReader(this.segmentReader);
        BlockLinkReader _reader = (BlockLinkReader)segmentReader.getInputStream();
        segmentReader.setInputStream(new BlockLinkReader(_reader));
        return segmentReader;
    }

    public IArray[] readArrayAndDict() throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readArrayAndDict(bufReader, column, rowCountReader.getCurBlockRowCount(), temporary);
    }
}
