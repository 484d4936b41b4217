/*
 * Reads one stored column block by block like ColumnMetaDataReader, but reads only a block
 * position from each segment entry and takes each block's record count from the caller, so no
 * RowCountReader or min/max values are involved. Calling readSegmentInfoAndSeek and then
 * readNextArray reads from the position it seeks to. Calling readSegmentInfo or skipSegmentInfo
 * and then a readArray form reads at the stored curBlockPos.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.pdm.BlockLinkReader2;
import com.quatafen.pdm.DataBlockReader;

import java.io.IOException;

/**
 * 列读取类，段信息只读取块位置
 *
 */
public class GuideColumnReader {
    private ColumnMetaData column; //列元数据信息
    private ObjectReader segmentReader; //段元数据信息读取流
    private BlockLinkReader2 colReader; //数据读取流
    private long curBlockPos;

    public GuideColumnReader(ColumnMetaData column) {
        this.column = column;
        // Uses ColumnMetaDataReader's shared helper, so the data stream starts with the first
        // block already loaded.
        colReader = ColumnMetaDataReader.getColReader(column);
        segmentReader = column.getSegmentReader();
    }

    public void readSegmentInfoAndSeek() throws IOException {
        long pos  = segmentReader.readLong40();
        colReader.seek(pos);
    }

    public void readSegmentInfo() throws IOException {
        // readSegmentInfo and skipSegmentInfo do the same thing here, because only the position is
        // read from the entry.
        curBlockPos = segmentReader.readLong40();
    }

    public void skipSegmentInfo() throws IOException {
        curBlockPos = segmentReader.readLong40();
    }

    public IArray readNextArray(int recordCount) throws IOException{
        BufferReader bufReader = colReader.readBlockData2();
        return DataBlockReader.readArray(bufReader, column, recordCount);
    }

    public IArray readArray(int recordCount) throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readArray(bufReader, column, recordCount);
    }

    public IArray readArray(int recordCount, IArray match) throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readArray(bufReader, column, match, recordCount);
    }

    public IArray readSkipArray(int recordCount, IArray match, int matchCount) throws IOException{
        BufferReader bufReader = colReader.readBlockData2(curBlockPos);
        return DataBlockReader.readSkipArray(bufReader, column, match, recordCount, matchCount);
    }

    public String getColumnName() {
        return column.getColName();
    }

    /**
     * The fields are cleared even if a close throws, and an IOException is rethrown as
     * RQException.
     */
    public void close() {
        try {
            colReader.close();
            segmentReader.close();
        } catch (IOException e) {
            throw new RQException(e.getMessage(), e);
        } finally {
            segmentReader = null;
            colReader = null;
        }
    }
}
