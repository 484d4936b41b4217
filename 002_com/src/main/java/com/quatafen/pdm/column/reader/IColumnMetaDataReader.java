/*
 * Common contract for reading one column block by block, whether the values come from stored
 * blocks, a computed expression, a join filter or stored data merged with modifications.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;

import java.io.IOException;

/**
 * 列存文件某个列的读取接口
 *
 */
public interface IColumnMetaDataReader {
    /**
     * 获取列名
     * @return
     */
    public String getColumnName();

    public void setColumnName(String columnName);

    /**
     * 读取块的记录数
     *
     * @throws IOException
     */
    public int readBlockRowCount(int blockNum) throws IOException;

    /**
     * Reads the next segment entry and moves the data stream to its block, for use with
     * readNextArray.
     */
    public void readSegmentInfoAndSeek() throws IOException;

    /**
     * Reads the next segment entry and keeps its position for the readArray forms.
     */
    public void readSegmentInfo() throws IOException;

    public void skipSegmentInfo() throws IOException;

    public Object getCurBlockMaxValue();

    public Object getCurBlockMinValue();

    public Object getCurBlockStartValue();

    public IArray readNextArray() throws IOException;

    public IArray readArray() throws IOException;

    public IArray readArray(IArray match) throws IOException;

    public IArray readSkipArray(IArray match, int matchCount) throws IOException;

    public void close();

    public void setTemporary(boolean b);

    public IArray[] readArrayAndDict() throws IOException;
}
