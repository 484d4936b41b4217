/*
 * Reads block record counts one at a time from a stream. It keeps the current block number, that
 * block's row count and a running total of rows through that block, which other readers use to
 * place records by sequence.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.dw.BlockLinkReader;

import java.io.IOException;

/**
 * 增加RowCountReader读取控制类，用于增加列时读取旧表读列
 *
 */
public class RowCountReader {
    private String tableName;
    private BlockLinkReader reader; //数据块的记录数读取流
    private int curBlockNum; //块编号
    private int curBlockRowCount; //块记录数
    private long segmentRecordCountSum;

    public RowCountReader(BlockLinkReader rowCountReader) {
        this.reader = rowCountReader;
    }

    public int readBlockRowCount(int blockNum) throws IOException{
        // Reads only when the requested block differs from the cached one, and then moves the
        // block number up by one rather than to blockNum; for example, starting at 0, a call with
        // 1 reads the first count, and repeating that call returns the cached count.
        if (curBlockNum != blockNum) {
            curBlockRowCount = reader.readInt32();

            // The running total equals the sequence number of the current block's last record.
            segmentRecordCountSum += curBlockRowCount;

            curBlockNum++;
        }
        return curBlockRowCount;
    }

    public RowCountReader(RowCountReader reader) {
        this.tableName = reader.tableName;
        // The copy reads from a new BlockLinkReader built from the original stream and starts with
        // the same counters.
        this.reader = new BlockLinkReader(reader.reader);
        this.curBlockNum = reader.curBlockNum;
        this.curBlockRowCount = reader.curBlockRowCount;
        this.segmentRecordCountSum = reader.segmentRecordCountSum;
    }

    public int getCurBlockNum() {
        return curBlockNum;
    }


    public void setCurBlockNum(int curBlockNum) {
        this.curBlockNum = curBlockNum;
    }

    public int getCurBlockRowCount() {
        return curBlockRowCount;
    }

    public void setCurBlockRowCount(int curBlockRowCount) {
        this.curBlockRowCount = curBlockRowCount;
    }

    public long getSegmentRecordCountSum() {
        return segmentRecordCountSum;
    }

    public void close() {
        try {
            if(reader != null) {
                reader.close();
            }
        } finally {
            // Cleared even if closing throws, so a later close skips it.
            reader = null;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BlockLinkReader getRowCountReader() {
        return reader;
    }
}
