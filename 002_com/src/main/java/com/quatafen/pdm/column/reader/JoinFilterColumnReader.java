/*
 * Serves a column taken from a JoinFilter's find results instead of from storage: every read
 * returns the filter's current result array, chosen by type. The segment calls do nothing, while
 * row counts and block min, max and start values are not available and throw.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.dw.JoinFilter;

import java.io.IOException;

public class JoinFilterColumnReader implements IColumnMetaDataReader{
    /**
     * A type of zero or more is passed to getFindResultFieldArray; TYPE_SEQ selects the sequence
     * result; TYPE_REF, like any other value below -1, selects getFindResultArray.
     */
    public static final int TYPE_REF = -2;
    public static final int TYPE_SEQ = -1;

    private String columnName;
    private JoinFilter filter;
    private int type;

    public JoinFilterColumnReader(String name, JoinFilter filter, int type) {
        this.columnName = name;
        this.filter = filter;
        this.type = type;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public int readBlockRowCount(int blockNum) throws IOException{
        throw new RuntimeException();
    }

    @Override
    public void readSegmentInfoAndSeek() throws IOException {
    }

    @Override
    public void readSegmentInfo() throws IOException {
    }

    @Override
    public void skipSegmentInfo() throws IOException {
    }

    @Override
    public Object getCurBlockMaxValue() {
        throw new RuntimeException();
    }

    @Override
    public Object getCurBlockMinValue() {
        throw new RuntimeException();
    }

    @Override
    public Object getCurBlockStartValue() {
        throw new RuntimeException();
    }

    @Override
    public IArray readNextArray() throws IOException{
        // For example, type 2 calls getFindResultFieldArray(2), -1 returns the sequence array, and
        // -2 or -5 return getFindResultArray.
        if (type >= 0) {
            return filter.getFindResultFieldArray(type);
        } else if (type == TYPE_SEQ) {
            return filter.getFindResultSeqArray();
        } else {
            return filter.getFindResultArray();
        }
    }

    @Override
    public IArray readArray() throws IOException{
        return readNextArray();
    }

    @Override
    public IArray readArray(IArray match) throws IOException{
        // match is ignored and the full result array is returned.
        return readNextArray();
    }

    @Override
    public IArray readSkipArray(IArray match, int matchCount) throws IOException{
        // Only this form narrows the result, selecting with match; matchCount is not used.
        return readNextArray().select(match);
    }

    @Override
    public void close() {
    }

    @Override
    public void setTemporary(boolean b) {

    }

    @Override
    public IArray[] readArrayAndDict() throws IOException{
        return new IArray[]{readArray(),null,null};
    }
}
