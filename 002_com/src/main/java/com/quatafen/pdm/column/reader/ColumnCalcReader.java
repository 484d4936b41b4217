/*
 * Produces a column's values by evaluating an expression over a table instead of reading stored
 * blocks. Each read pushes the current-row holder onto the compute stack, evaluates the whole
 * expression in one call, pops it again, and widens a constant result into a per-row array. Block
 * row counts come from the RowCountReader. The segment calls do nothing and block min/max return
 * null, because there is no stored block metadata to consult.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.ConstArray;
import com.quatafen.array.IArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.expression.Expression;
import com.quatafen.pdm.PureTable;

import java.io.IOException;

/**
 * 增列表从现有表读列的Reader类
 *
 */
public class ColumnCalcReader implements IColumnMetaDataReader {
    private Context computeContext;
    /**
     * Used only for block row counts; close closes it and clears it.
     */
    private RowCountReader rowCountReader;
    /**
     * Stays null when the constructor gets no table, until setCurrent supplies one; this is the
     * object pushed onto the stack before each evaluation.
     */
    private Current current;

    private Expression expression;
    private String columnName;

    public ColumnCalcReader(RowCountReader rowCountReader, PureTable calcTable, Expression exp, String name, Context ctx) {
        this.rowCountReader = rowCountReader;
        // Evaluation runs in the context returned by newComputeContext, not in ctx itself, so the
        // pushes and pops below act on that derived context's stack.
        this.expression = exp.newExpression(ctx);
        this.columnName = name;
        this.computeContext = ctx.newComputeContext();
        if (calcTable != null) {
            this.current = new Current(calcTable);
        }
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    @Override
    public int readBlockRowCount(int blockNum) throws IOException{
        return rowCountReader.readBlockRowCount(blockNum);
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
        return null;
    }

    @Override
    public Object getCurBlockMinValue() {
        return null;
    }

    @Override
    public Object getCurBlockStartValue() {
        // A calculated column has no stored start value, so this always throws.
        throw new RuntimeException();
    }

    @Override
    public IArray readNextArray() throws IOException {
        ComputeStack stack = computeContext.getComputeStack();
        stack.push(current);
        IArray arr;
        // The pop is in finally so the stack stays balanced even when evaluation throws.
        try {
            arr = expression.calculateAll(computeContext);
        } finally {
            stack.pop();
        }

        // A constant result holds one value for all rows; toPureArray turns it into a per-row
        // array so callers can treat it like any block read from storage.
        if (arr instanceof ConstArray) {
            arr = arr.toPureArray();
        }
        return arr;
    }

    @Override
    public IArray readArray() throws IOException {
        ComputeStack stack = computeContext.getComputeStack();
        stack.push(current);
        IArray arr;
        try {
            arr = expression.calculateAll(computeContext);
        } finally {
            stack.pop();
        }

        if (arr instanceof ConstArray) {
            arr = arr.toPureArray();
        }
        return arr;
    }

    @Override
    public IArray readArray(IArray match) throws IOException {
        ComputeStack stack = computeContext.getComputeStack();
        stack.push(current);
        IArray arr;
        try {
            arr = expression.calculateAll(computeContext, match, true);
        } finally {
            stack.pop();
        }

        if (arr instanceof ConstArray) {
            arr = arr.toPureArray();
        }
        return arr;
    }

    @Override
    public IArray readSkipArray(IArray match, int matchCount) throws IOException {
        ComputeStack stack = computeContext.getComputeStack();
        stack.push(current);
        IArray arr;
        try {
            arr = expression.calculateAll(computeContext);
        } finally {
            stack.pop();
        }

        if (arr instanceof ConstArray) {
            arr = arr.toPureArray();
        }
        return arr;
    }

    @Override
    public void close() {
        // Any failure while closing is rethrown as RQException, and the field is cleared either
        // way, so a second close skips it.
        try {
            if (rowCountReader != null) {
                rowCountReader.close();
            }
        } catch (Exception e) {
            throw new RQException(e.getMessage(), e);
        } finally {
            rowCountReader = null;
        }
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public void setTemporary(boolean b) {
    }

    public void setCurrent(PureTable caclTable) {
        this.current = new Current(caclTable);
    }

    @Override
    public IArray[] readArrayAndDict() throws IOException {
        // The array is followed by two null slots to keep the three-element shape that the
        // interface returns.
        return new IArray[]{readArray(),null,null};
    }
}
