/*
 * Reads a stored column like ColumnMetaDataReader and merges a list of modification records into
 * each block they touch. The modifications are consumed through modifyIndex, which only moves
 * forward. Each one is placed by its record sequence, compared with the block's range, which is
 * worked out from the RowCountReader's running sum and current row count. The merge compares each
 * row against only the next unconsumed record, so the list is processed as if sorted by sequence.
 * On the block numbered tableLastBlockNum, modifications beyond the block's last row are appended
 * at the end.
 */
package com.quatafen.pdm.column.reader;

import com.quatafen.array.IArray;
import com.quatafen.dm.Record;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.dw.ModifyRecord;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 读列数据时合并修改记录的读取类
 *
 */
public class ModifyColumnMetaDataReader extends ColumnMetaDataReader {
    private ArrayList<ModifyRecord> modifyRecords;
    /**
     * Position of this column in the records' structure; it is used to take the new value out of
     * each inserted or updated record.
     */
    private int fieldIndex;
    private int modifyIndex;
    private int modifyCount;
    private int tableLastBlockNum; //修改表数据所在最后一块的块编号

    /**
     * 增加修改记录
     *
     * @param column
     * @param rowCountReader
     * @param modifyRecords
     * @param tableLastBlockNum
     */
    public ModifyColumnMetaDataReader(ColumnMetaData column, RowCountReader rowCountReader, ArrayList<ModifyRecord> modifyRecords, int tableLastBlockNum) {
        super(column, rowCountReader);
        this.modifyRecords = modifyRecords;
        this.tableLastBlockNum = tableLastBlockNum;
        modifyCount = modifyRecords.size();
        if (modifyCount > 0) {
            for (ModifyRecord mr : modifyRecords) {
                if (mr.isDelete()) {
                    continue;
                }
                // Each non-delete record is asked in turn, so fieldIndex ends up holding the
                // answer from the last one; delete records are skipped.
                fieldIndex = mr.getRecord().dataStruct().getFieldIndex(getColumnName());
            }
        }
    }

    private boolean hasModifyInBlock() {
        if (modifyIndex >= modifyCount){
            return false;
        }

        // On the last block this is true even when no remaining sequence falls inside the range,
        // so the leftover modifications still get appended.
        if(tableLastBlockNum == rowCountReader.getCurBlockNum()){
            return true;
        }

        int mindex = modifyIndex;
        int mcount = modifyCount;
        long segmentRecordCountSum = rowCountReader.getSegmentRecordCountSum(); //当前块的最后一条记录的序号
        // For example, a sum of 15 with 5 rows gives a range of 11 to 15.
        long from = segmentRecordCountSum - rowCountReader.getCurBlockRowCount() + 1;
        long to = segmentRecordCountSum;
        // Checks every remaining record, not only the next one.
        for (; mindex < mcount; mindex++) {
            ModifyRecord mr = modifyRecords.get(mindex);
            long seq = mr.getRecordSeq();
            if (seq >= from && seq <= to) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IArray readNextArray() throws IOException {
        IArray arr = super.readNextArray();
        if (hasModifyInBlock()) {
            arr = mergeModifyRecords(arr);
        }
        return arr;
    }

    @Override
    public IArray readArray() throws IOException {
        IArray arr = super.readArray();
        if (hasModifyInBlock()) {
            arr = mergeModifyRecords(arr);
        }
        return arr;
    }

    @Override
    public IArray readArray(IArray match) throws IOException {
        // When the block has modifications, the whole block is read, merged and returned without
        // applying match.
        if (!hasModifyInBlock()) {
            return super.readArray(match);
        }

        IArray arr = super.readArray();
        arr = mergeModifyRecords(arr);
        return arr;
    }

    @Override
    public IArray readSkipArray(IArray match, int matchCount) throws IOException {
        if (!hasModifyInBlock()) {
            return super.readSkipArray(match, matchCount);
        }

        // Here the match is applied after the merge, to the merged array.
        IArray arr = super.readArray();
        arr = mergeModifyRecords(arr);
        arr = arr.select(match);
        return arr;
    }

    //读取全部时，将剩余修改添加到最后一块
    private void appendRemainingModifyRecords(IArray arr, long prevRecordSeq){
        ArrayList<ModifyRecord> records = modifyRecords;
        if (records == null) {
            return;
        }

        int findex = fieldIndex;
        int mindex = modifyIndex;
        int mcount = modifyCount;
        int size = arr.size();
        // Room for every remaining modification plus a margin of 10.
        arr.ensureCapacity(size + mcount - mindex + 10);

        for (; mindex < mcount; mindex++) {
            ModifyRecord mr = records.get(mindex);
            // Records at or before the block's last sequence were already merged, and a delete
            // adds no value.
            if (mr.getRecordSeq() <= prevRecordSeq) {
                continue;
            } else if (mr.isDelete()) {
                continue;
            }

            Record sr = mr.getRecord();
            arr.push(sr.getNormalFieldValue(findex));
        }

        // Leaves modifyIndex at modifyCount, so later calls to hasModifyInBlock return false.
        modifyIndex = mindex;
    }

    private IArray mergeModifyRecords(IArray src) {
        // 当前块的最后一条记录的序号=当前块的记录数+上一块的最后一条记录的序号
        int recordCount = rowCountReader.getCurBlockRowCount();
        ArrayList<ModifyRecord> records = modifyRecords;
        if (records == null || modifyIndex >= modifyCount) {
            return src;
        }

        ModifyRecord mr = records.get(modifyIndex);
        long mseq = mr.getRecordSeq();
        int findex = fieldIndex;
        int mindex = modifyIndex;
        int mcount = modifyCount;

        // 上一块的最后一条记录的序号
        long prevRecordSeq = rowCountReader.getSegmentRecordCountSum() - recordCount;

        int size = src.size();
        // Sized for the block plus every remaining modification and a margin of 10, so inserts
        // fit.
        IArray arr = src.newInstance(size + mcount - mindex + 10);
        // prevRecordSeq starts at the sequence just before the block and is incremented first; for
        // example, a sum of 15 with 5 rows starts at 10 and walks rows 11 to 15, with src
        // positions i counted from 1.
        for (int i = 1; i <= recordCount; ++i) {
            prevRecordSeq++;
            // Trace: for rows 11 to 15 with an update at 12 and a delete at 14, row 11 is copied;
            // at 12 the new value is pushed and the old one dropped; 13 is copied; at 14 nothing
            // is pushed; 15 is copied, giving four values.
            if (prevRecordSeq == mseq) { // 处理修改记录
                boolean isInsert = true;
                // Consumes every modification with this sequence; an insert pushes its new value
                // and then the original row, so the inserted value comes before that row.
                while (true) { // 校验是否是插入记录，把连在一起的全部删除记录去掉
                    if (mr.isDelete()) {
                        isInsert = false;
                    } else { // 插入和更新的最终记录都写到result
                        if (mr.isUpdate()) {
                            isInsert = false; // 更新不算插入
                        }
                        Record sr = mr.getRecord();
                        arr.push(sr.getNormalFieldValue(findex));
                    }

                    if (++mindex < mcount) {
                        mr = records.get(mindex);
                        mseq = mr.getRecordSeq();
                        if (prevRecordSeq == mseq) {
                            continue;
                        }
                    } else {
                        // -1 never matches, because row sequences here start at 1.
                        mseq = -1; // 没有更多修改记录
                    }

                    // Reached when the next modification has another sequence or none is left; the
                    // original row is kept only if no delete or update was seen for it.
                    if (isInsert) { // 非更新和删除操作
                        arr.push(src, i);
                    }
                    break;
                }
            } else {
                arr.push(src, i);
            }
        }

        modifyIndex = mindex;

        // prevRecordSeq now equals the block's last sequence, so only modifications after it are
        // appended.
        if(tableLastBlockNum == rowCountReader.getCurBlockNum()){
            //读取全部时，将剩余修改添加到最后一块
            appendRemainingModifyRecords(arr, prevRecordSeq);
        }

        return arr;
    }
}
