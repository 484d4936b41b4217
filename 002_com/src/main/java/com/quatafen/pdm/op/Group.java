/*
 * Groups the records of a cursor batch by batch: each call to process returns the groups closed
 * inside that batch, and keeps the trailing group in pending because the next batch may extend it.
 * finish hands over whatever is still pending once the input ends. Groups are runs of consecutive
 * records with equal key values, so equal keys must already be adjacent. A run that crosses a
 * batch border is found by comparing the new batch's first row with the key values saved from the
 * previous batch. The options choose the mode, the column-slicing paths for PureTable batches, and
 * whether an attached Select filters records first.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;
import com.quatafen.util.Variant;

/**
 * 游标分组
 *
 */
public class Group extends Operation {
    /**
     * Grouping key expressions; in 'i' mode only the first one is used, as the condition that
     * opens a new group.
     */
    private Expression[] exprs;

    private String opt;

    /**
     * Set by option 'i'. A new group starts at every record whose condition is true.
     */
    private boolean boolGroup = false;
    /**
     * Set by option '1' when 'i' is absent. Only the first record of each group is emitted, and
     * nothing is ever left pending.
     */
    private boolean firstOnly = false;
    /**
     * Holds a PureTable in the column-slicing paths and a Sequence of records in the others; null
     * or empty means nothing is carried over.
     */
    private Sequence pending; // 等待处理的未分组记录
    /**
     * Filled and compared only by the record-by-record paths; it is not allocated in 'i' mode,
     * which never reads it.
     */
    private Object[] lastValues; // 上次分组字段值

    /**
     * Key columns computed for the previous PureTable batch. The last member of each column is
     * compared with row 1 of the next batch to decide whether the pending group continues.
     */
    private IArray[] lastArrays;

    // sort
    private Expression[] sortExprs;
    /**
     * Option 's': each run is sorted by sortExprs; without it the run is split into subgroups by
     * sortExprs.
     */
    private boolean isSort;

    /**
     * Option 'v': PureTable batches are cut into column slices instead of being rebuilt record by
     * record.
     */
    private boolean sortedGroup;
    /**
     * Option 'S': selects groupSeq, which emits table subsets for complete groups inside a batch.
     */
    private boolean seqGroup;

    /**
     * When set, process filters each batch through it, or hands its filter to groupByFilter for
     * PureTable batches in the default modes.
     */
    private Select select;

    public Group(Expression[] exps, String opt) {
        this(null, exps, opt);
    }

    /**
     * Reads the option letters once; process later dispatches on the flags set here.
     */
    public Group(Function function, Expression[] exps, String opt) {
        super(function);
        this.exprs = exps;
        this.opt = opt;

        if (opt != null) {
            // sorted option
            sortedGroup = (opt.indexOf('v') != -1);

            // seq group
            seqGroup = (opt.indexOf('S') != -1);
        }

        // 'i' is tested before '1', so an option string holding both gives the condition mode
        // only. Every branch except 'i' needs lastValues, sized to one slot per key expression.
        if (opt == null) {
            lastValues = new Object[exps.length];
        } else if (opt.indexOf('i') != -1) {
            boolGroup = true;
        } else if (opt.indexOf('1') != -1) {
            firstOnly = true;
            lastValues = new Object[exps.length];
        } else {
            lastValues = new Object[exps.length];
        }
    }

    /**
     * Constructor for grouping with a second level of sort expressions. It reads only the 's'
     * option, so the 'i', '1', 'v' and 'S' flags stay false.
     */
    public Group(Function function, Expression []exps, Expression []sortExps, String opt) {
        super(function);
        this.exprs = exps;
        this.opt = opt;
        sortExprs = sortExps;
        // Starts empty rather than null because groupSorted adds records to it directly and never
        // replaces it.
        pending = new Sequence();
        lastValues = new Object[exps.length];
        isSort = opt != null && opt.indexOf('s') != -1;
    }

    /**
     * Returns true in every mode.
     */
    public boolean isDecrease() {
        return true;
    }

    /**
     * Rebuilds the operation from duplicated expressions, choosing the constructor by whether sort
     * expressions exist. The copy therefore starts with no pending group, no saved key values and
     * no select attached.
     */
    public Operation duplicate(Context ctx) {
        Expression []dupExps = dupExpressions(exprs, ctx);
        if (sortExprs == null) {
            return new Group(function, dupExps, opt);
        } else {
            Expression []dupSortExps = dupExpressions(sortExprs, ctx);
            return new Group(function, dupExps, dupSortExps, opt);
        }
    }
    
    /**
     * Must be called before the first process call to take effect, since process reads this field
     * on every batch.
     */
    public void setSelect(Select select) {
        this.select = select;
    }

    /**
     * Called after the last batch. An absent or empty pending group yields null, which is always
     * the case in '1' mode.
     */
    public Sequence finish(Context ctx) {
        if (pending == null || pending.length() <= 0) {
            return null;
        } else if (sortExprs == null) {
            Sequence seq = new Sequence(1);
            seq.add(pending);
            pending = null;
            return seq;
        } else {
            Sequence tmp;
            // The last run collected by groupSorted has not been emitted yet, so it is sorted or
            // subgrouped here just as process does for earlier runs.
            if (isSort) {
                tmp = pending.sort(sortExprs, null, null, ctx);
            } else {
                tmp = pending.group(sortExprs, null, ctx);
            }
            
            // Cleared so that a later finish call returns null instead of emitting the same
            // records again.
            pending = null;
            return tmp;
        }
    }

    /**
     * Splits records into groups that each begin at a record where the condition is true. For
     * conditions F,T,F,T on records r1..r4, r2 closes [r1], r4 closes [r2,r3], and [r4] stays
     * pending. Returns null when no group was closed.
     */
    private Sequence groupByBool(Sequence seq, Context ctx) {
        Expression boolExp = exprs[0];
        Sequence result = new Sequence();
        Sequence group = pending;

        // A null pending only happens before the first batch; afterwards the open group from the
        // last call is continued.
        if (group == null) group = new Sequence();
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(seq);

        // Expressions are evaluated against the record that current points to, so the push must
        // come before any calculate call and be popped even on failure.
        stack.push(current);
        try {
            for (int i = 1, len = seq.length(); i <= len;
                i++) {
                current.setCurrent(i);
                if (Variant.isTrue(boolExp.calculate(ctx))) {
                    // A true condition on the very first record of an empty group opens nothing
                    // new; the record simply starts the group.
                    if (group.length() > 0) {
                        result.add(group);
                        group = new Sequence();
                    }
                }

                group.add(current.getCurrent());
            }
        } finally {
            stack.pop();
        }

        // The last group is never closed here, because the next batch may add records before its
        // next true condition.
        pending = group;
        if (result.length() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Groups consecutive records with equal key values. Only groups known to be complete are
     * returned; the last one is kept in pending. An empty batch returns null and leaves pending
     * untouched.
     */
    private Sequence groupByValues(Sequence seq, Context ctx) {
        int len = seq.length();

        if (len < 1) {
            return null;
        }

        // sortedGroup optimized method
        Expression[] exps = exprs;
        int vcount = exps.length;
        Sequence group = pending;
        Sequence result = new Sequence();
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(seq);

        stack.push(current);
        try {
            // Column batches evaluate every key expression over the whole table at once, one
            // IArray per key, instead of record by record.
            if (seq instanceof PureTable) {
                PureTable table = (PureTable)seq;
                IArray []arrays = new IArray[vcount];
                for (int v = 0; v < vcount; ++v) {
                    arrays[v] = exps[v].calculateAll(ctx);
                }
                
                if (sortedGroup) {
                    IArray []srcArrays = table.getColDatas();
                    DataStruct ds = table.dataStruct();
                    int fcount = srcArrays.length;
                    // last is one past the final row, so a half-open range [start, last) covers
                    // the rest of the batch.
                    int start = 1, last = len + 1;
                    IArray []resultArrays;
                    
                    // A pending group must be closed or extended before this batch's own groups
                    // are cut.
                    if (group != null) {
                        // prevLen is the previous batch's length, so the comparison uses that
                        // batch's last row against row 1 here.
                        int prevLen = lastArrays[0].size();
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        // Finds end, the first row whose key differs from row 1; if all rows
                        // match, end stays last and the whole batch joins the pending group.
                        if (isSame) {
                            int end = last;
                            for (int i = 2; i < last; ++i) {
                                for (int v = 0; v < vcount; ++v) {
                                    if (!arrays[v].isMemberEquals(start, i)) {
                                        end = i;
                                        break;
                                    }
                                }
                            
                                if (end < last) {
                                    break;
                                }
                            }
                            
                            start = end;
                            resultArrays = ((PureTable)group).getColDatas();
                            for (int f = 0; f < fcount; ++f) {
                                // Appends rows 1 to end-1 to the pending table's columns in place.
                                resultArrays[f].addAll(srcArrays[f], end - 1);
                            }
                            
                            // The pending group is complete only if the key changed inside this
                            // batch. Otherwise it stays open, and the tail step below does not
                            // replace it because start equals last.
                            if (end < last) {
                                result.add(group);
                            }
                        } else {
                            result.add(group);
                        }
                    }
                    
                    // Each row is compared with the first row of its group. At the first key that
                    // differs, the slice from start up to but not including i becomes a closed
                    // group and i becomes the new start.
                    for (int i = start + 1; i < last; ++i) {
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isMemberEquals(start, i)) {
                                resultArrays = new IArray[fcount];
                                for (int f = 0; f < fcount; ++f) {
                                    resultArrays[f] = srcArrays[f].get(start, i);
                                }
                                
                                group = new PureTable(ds, resultArrays);
                                result.add(group);
                                start = i;
                                break;
                            }
                        }
                    }
                    
                    // The rows from start to the end of the batch form the new pending group. For
                    // example, with keys a,a,b,b,c and no pending group, [a,a] and [b,b] are
                    // returned and [c] is pending.
                    if (start < last) {
                        resultArrays = new IArray[fcount];
                        for (int f = 0; f < fcount; ++f) {
                            resultArrays[f] = srcArrays[f].get(start, last);
                        }
                        
                        group = new PureTable(ds, resultArrays);
                    }
                } else {
                    // Without 'v', groups are built as Sequences of records taken one by one from
                    // the table.
                    if (group != null) {
                        int prevLen = lastArrays[0].size();
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        if (isSame) {
                            group.add(table.getMem(1));
                        } else {
                            result.add(group);
                            group = new Sequence();
                            group.add(table.getMem(1));
                        }
                    } else {
                        group = new Sequence();
                        group.add(table.getMem(1));
                    }

                    for (int i = 2; i <= len; ++i) {
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            // Compares each row with the previous one; a difference in any key
                            // closes the current group.
                            if (arrays[v].memberCompare(i - 1, i) != 0) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        if (isSame) {
                            group.add(table.getMem(i));
                        } else {
                            result.add(group);
                            group = new Sequence();
                            group.add(table.getMem(i));
                        }
                    }
                }
                
                // Saved for the border comparison with the next batch.
                lastArrays = arrays;
            } else {
                // Plain sequences are evaluated one record at a time, and lastValues holds the
                // keys of the open group.
                Object[] values = lastValues;

                if (group == null) group = new Sequence();
                for (int i = 1; i <= len; i++) {
                    current.setCurrent(i);

                    // For the first record of an empty group the keys are only recorded, since
                    // there is nothing to close.
                    if (group.length() > 0) {
                        boolean sign = true;
                        for (int v = 0; v < vcount;
                            ++v) {
                            if (sign) {
                                Object value = exps[v].calculate(ctx);
                                // At the first differing key the group is closed, and the
                                // remaining keys are still evaluated to refresh values. With keys
                                // (a,1),(a,1),(b,1), the third record closes the first two and
                                // sets values to (b,1).
                                if (!Variant.isEquals(values[v], value)) {
                                    sign = false;
                                    result.add(group);
                                    group = new Sequence();
                                    values[v] = value;
                                }
                            } else {
                                values[v] = exps[v].calculate(ctx);
                            }
                        }
                    } else {
                        for (int v = 0; v < vcount;
                            ++v) {
                            values[v] = exps[v].calculate(ctx);
                        }
                    }

                    group.add(current.getCurrent());
                }
            }
        } finally {
            stack.pop();
        }
        
        // The open group is carried to the next call, and finish eventually emits it.
        pending = group;
        if (result.length() > 0) {
            return result;
        } else {
            return null;
        }
    }
    
    /**
     * Groups a PureTable by keys computed over every row, filtered or not, but keeps only the rows
     * where the filter is true. Group borders therefore follow the unfiltered data, and a group
     * with no passing rows is dropped.
     */
    private Sequence groupByFilter(Expression filter, PureTable table, Context ctx) {
        int len = table.length();
        if (len < 1) {
            return null;
        }

        // sortedGroup optimized method
        Expression[] exps = exprs;
        int vcount = exps.length;
        Sequence group = pending;
        Sequence result = new Sequence();
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(table);

        stack.push(current);
        try {
            // One truth value per row of the unfiltered table, aligned with the key columns
            // computed below.
            IArray signArray = filter.calculateAll(ctx);
            IArray []arrays = new IArray[vcount];
            for (int v = 0; v < vcount; ++v) {
                arrays[v] = exps[v].calculateAll(ctx);
            }
            
            if (sortedGroup) {
                IArray []srcArrays = table.getColDatas();
                DataStruct ds = table.dataStruct();
                int fcount = srcArrays.length;
                int start = 1, last = len + 1;
                IArray []resultArrays;
                
                if (group != null) {
                    int prevLen = lastArrays[0].size();
                    boolean isSame = true;
                    for (int v = 0; v < vcount; ++v) {
                        if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                            isSame = false;
                            break;
                        }
                    }
                    
                    if (isSame) {
                        int end = last;
                        for (int i = 2; i < last; ++i) {
                            for (int v = 0; v < vcount; ++v) {
                                if (!arrays[v].isMemberEquals(start, i)) {
                                    end = i;
                                    break;
                                }
                            }
                        
                            if (end < last) {
                                break;
                            }
                        }
                        
                        start = end;
                        resultArrays = ((PureTable)group).getColDatas();
                        for (int f = 0; f < fcount; ++f) {
                            // The same sign array is used for every column, so if one column
                            // selects nothing, none does, and the loop stops without appending.
                            IArray array = srcArrays[f].select(1, end, signArray);
                            if (array.size() > 0) {
                                resultArrays[f].addAll(array);
                            } else {
                                break;
                            }
                        }
                        
                        // As in groupByValues, the pending table is complete only when the key
                        // changes inside this batch.
                        if (end < last) {
                            result.add(group);
                        }
                    } else {
                        result.add(group);
                    }
                }
                
                // The labelled break skips the rest of the key comparisons once an all-filtered
                // group has been dropped. start still moves to i, so the following rows begin a
                // new group.
                for (int i = start + 1; i < last; ++i) {
                    valueLoop:
                    for (int v = 0; v < vcount; ++v) {
                        if (!arrays[v].isMemberEquals(start, i)) {
                            resultArrays = new IArray[fcount];
                            for (int f = 0; f < fcount; ++f) {
                                resultArrays[f] = srcArrays[f].select(start, i, signArray);
                                if (resultArrays[f].size() == 0) {
                                    // no filtered rows in this group, skip it
                                    start = i;
                                    break valueLoop;
                                }
                            }
                            
                            group = new PureTable(ds, resultArrays);
                            result.add(group);
                            start = i;
                            break;
                        }
                    }
                }
                
                // If no row of the trailing group passes, pending becomes null. The next batch
                // then starts fresh without a border comparison.
                if (start < last) {
                    resultArrays = new IArray[fcount];
                    for (int f = 0; f < fcount; ++f) {
                        resultArrays[f] = srcArrays[f].select(start, last, signArray);
                        if (resultArrays[f].size() == 0) {
                            resultArrays = null;
                            break;
                        }
                    }
                    
                    if (resultArrays != null) {
                        group = new PureTable(ds, resultArrays);
                    } else {
                        group = null;
                    }
                }
            } else {
                // Without a pending group there is nothing to compare against, so row 1 only
                // starts a new group if it passes the filter.
                if (group == null) {
                    group = new Sequence();
                    if (signArray.isTrue(1)) {
                        group.add(table.getMem(1));
                    }
                } else if (group.length() != 0) {
                    int prevLen = lastArrays[0].size();
                    boolean isSame = true;
                    for (int v = 0; v < vcount; ++v) {
                        if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                            isSame = false;
                            break;
                        }
                    }
                    
                    if (isSame) {
                        if (signArray.isTrue(1)) {
                            group.add(table.getMem(1));
                        }
                    } else {
                        result.add(group);
                        group = new Sequence();
                        if (signArray.isTrue(1)) {
                            group.add(table.getMem(1));
                        }
                    }
                } else {
                    if (signArray.isTrue(1)) {
                        group.add(table.getMem(1));
                    }
                }

                for (int i = 2; i <= len; ++i) {
                    boolean isSame = true;
                    for (int v = 0; v < vcount; ++v) {
                        if (arrays[v].memberCompare(i - 1, i) != 0) {
                            isSame = false;
                            break;
                        }
                    }
                    
                    if (isSame) {
                        if (signArray.isTrue(i)) {
                            group.add(table.getMem(i));
                        }
                    } else {
                        // An empty group, meaning every row of its key run was filtered out, is
                        // not emitted; the same Sequence is reused for the next run.
                        if (group.length() > 0) {
                            result.add(group);
                            group = new Sequence();
                        }
                        if (signArray.isTrue(i)) {
                            group.add(table.getMem(i));
                        }
                    }
                }
            }
            
            // Saved even for filtered-out rows, because border detection works on the unfiltered
            // keys.
            lastArrays = arrays;
        } finally {
            stack.pop();
        }
        
        pending = group;
        if (result.length() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns only the first record of each run of equal keys, emitting it as soon as it is seen,
     * so nothing is pending. A run that continues from the previous batch contributes nothing from
     * this batch.
     */
    private Sequence firstOfGroups(Sequence seq, Context ctx) {
        int len = seq.length();
        if (len < 1) {
            return null;
        }

        // Initial capacity guess of half the batch; the arrays grow if more groups start.
        int initLen = len / 2;
        Expression[] exps = exprs;
        int vcount = exps.length;
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(seq);

        stack.push(current);
        try {
            if (seq instanceof PureTable) {
                PureTable table = (PureTable)seq;
                IArray []arrays = new IArray[vcount];
                for (int v = 0; v < vcount; ++v) {
                    arrays[v] = exps[v].calculateAll(ctx);
                }

                // Row 1 opens a new group unless its keys equal the last row of the previous
                // PureTable batch. With no previous batch it always counts as new.
                boolean isSame = true;
                if (lastArrays != null) {
                    int prevLen = lastArrays[0].size();
                    for (int v = 0; v < vcount; ++v) {
                        if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                            isSame = false;
                            break;
                        }
                    }
                } else {
                    isSame = false;
                }
                
                // Saved before the scan because only this batch's last row matters for the next
                // call.
                lastArrays = arrays;
                IArray []colDatas = table.getColDatas();
                IArray []resultDatas = new IArray[colDatas.length];
                for (int f = 0, fcount = colDatas.length; f < fcount; ++f) {
                    resultDatas[f] = colDatas[f].newInstance(initLen); 
                    if (!isSame) {
                        resultDatas[f].push(colDatas[f], 1);
                    }
                }
                
                for (int i = 2; i <= len; ++i) {
                    boolean isMemberSame = true;
                    for (int v = 0; v < vcount; ++v) {
                        if (!arrays[v].isMemberEquals(i - 1, i)) {
                            isMemberSame = false;
                            break;
                        }
                    }
                    
                    // A row whose keys differ from the previous row starts a group, so its values
                    // are copied into the result columns. With keys a,a,b,c,c, rows 1, 3 and 4 are
                    // returned.
                    if (!isMemberSame) {
                        for (int f = 0; f < resultDatas.length; ++f) {
                            resultDatas[f].add(colDatas[f], i);
                        }
                    }
                }
                
                // Null when the whole batch only continues the previous run.
                if (resultDatas[0].size() > 0) {
                    return new PureTable(table.dataStruct(), resultDatas);
                } else {
                    return null;
                }
            } else {
                // lastValues keeps the keys of the current run across batches, so a record is
                // emitted only when some key differs from them.
                Object[] values = lastValues;
                Sequence result = new Sequence();
                for (int i = 1; i <= len; i++) {
                    current.setCurrent(i);

                    boolean sign = true;
                    for (int v = 0; v < vcount;
                        ++v) {
                        if (sign) {
                            Object value = exps[v].calculate(ctx);
                            if (!Variant.isEquals(values[v], value)) {
                                sign = false;
                                result.add(current.getCurrent());
                                values[v] = value;
                            }
                        } else {
                            values[v] = exps[v].calculate(ctx);
                        }
                    }
                }

                if (result.length() > 0) {
                    return result;
                } else {
                    return null;
                }
            }
        } finally {
            stack.pop();
        }
    }

    /**
     * Collects each run of equal exprs values in pending, and when the run ends, sorts it by
     * sortExprs ('s') or splits it into subgroups by them. The result is added to the output
     * flattened: records when sorting, subgroups otherwise. The last run waits in pending for the
     * next batch or for finish.
     */
    private Sequence groupSorted(Sequence seq, Context ctx) {
        Expression[] exps = exprs;
        Expression[] sortExps = sortExprs;
        boolean sorting = isSort;

        int fcount1 = exps.length;

        Object[] values = lastValues;
        // data is the pending Sequence itself, so records added here stay pending without any
        // reassignment.
        Sequence data = pending;
        Sequence result = new Sequence();
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(seq);

        stack.push(current);
        try {
            for (int i = 1, len = seq.length(); i <= len;
                i++) {
                current.setCurrent(i);

                boolean isSame = true;
                for (int v = 0; v < fcount1;
                    ++v) {
                    if (isSame) {
                        Object value = exps[v].calculate(ctx);
                        if (!Variant.isEquals(values[v], value)) {
                            isSame = false;
                            values[v] = value;
                        }
                    } else {
                        values[v] = exps[v].calculate(ctx);
                    }
                }

                // A key change on an empty run only records the new keys; there is nothing to emit
                // yet.
                if (isSame || data.length() == 0) {
                    data.add(current.getCurrent());
                } else {
                    if (sorting) {
                        Sequence tmp = data.sort(sortExps, null, null, ctx);
                        result.addAll(tmp);
                    } else {
                        Sequence tmp = data.group(sortExps, null, ctx);
                        result.addAll(tmp);
                    }

                    // The run is emitted before data is cleared. Clearing rather than replacing
                    // keeps pending pointing at the live run.
                    data.clear();
                    data.add(current.getCurrent());
                }
            }
        } finally {
            stack.pop();
        }

        if (result.length() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Same grouping as groupByValues, except that with 'v' each complete group inside the batch is
     * returned as a table subset. The pending table is reset to null once it has been emitted.
     */
    private Sequence groupSeq(Sequence seq, Context ctx) {
        int len = seq.length();

        if (len < 1) {
            return null;
        }

        // sortedGroup optimized method
        Expression[] exps = exprs;
        int vcount = exps.length;
        Sequence group = pending;
        Sequence result = new Sequence();
        ComputeStack stack = ctx.getComputeStack();
        Current current = new Current(seq);

        stack.push(current);
        try {
            if (seq instanceof PureTable) {
                PureTable table = (PureTable)seq;
                IArray []arrays = new IArray[vcount];
                for (int v = 0; v < vcount; ++v) {
                    arrays[v] = exps[v].calculateAll(ctx);
                }
                
                if (sortedGroup) {
                    IArray []srcArrays = table.getColDatas();
                    DataStruct ds = table.dataStruct();
                    int fcount = srcArrays.length;
                    int start = 1, last = len + 1;
                    IArray []resultArrays;
                    
                    if (group != null) {
                        int prevLen = lastArrays[0].size();
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        if (isSame) {
                            int end = last;
                            for (int i = 2; i < last; ++i) {
                                for (int v = 0; v < vcount; ++v) {
                                    if (!arrays[v].isMemberEquals(start, i)) {
                                        end = i;
                                        break;
                                    }
                                }
                            
                                if (end < last) {
                                    break;
                                }
                            }
                            
                            start = end;
                            resultArrays = ((PureTable)group).getColDatas();
                            for (int f = 0; f < fcount; ++f) {
                                resultArrays[f].addAll(srcArrays[f], end - 1);
                            }
                            
                            if (end < last) {
                                result.add(group);
                                // Cleared here, and reassigned by the tail step below whenever the
                                // key changed, so the emitted table is never kept as pending.
                                group = null;
                            }
                        } else {
                            result.add(group);
                            group = null;
                        }
                    }
                    
                    for (int i = start + 1; i < last; ++i) {
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isMemberEquals(start, i)) {
                                // Rows start through i-1 form the group whose key ends before row
                                // i.
                                PureTable sub = table.getSubset(start, i - 1);
                                result.add(sub);
                                start = i;
                                break;
                            }
                        }
                    }
                    
                    if (start < last) {
                        resultArrays = new IArray[fcount];
                        for (int f = 0; f < fcount; ++f) {
                            resultArrays[f] = srcArrays[f].get(start, last);
                        }
                        
                        group = new PureTable(ds, resultArrays);
                    }
                } else {
                    // Without 'v' this path matches the record-by-record Sequence grouping of
                    // groupByValues.
                    if (group != null) {
                        int prevLen = lastArrays[0].size();
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            if (!arrays[v].isEquals(1, lastArrays[v], prevLen)) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        if (isSame) {
                            group.add(table.getMem(1));
                        } else {
                            result.add(group);
                            group = new Sequence();
                            group.add(table.getMem(1));
                        }
                    } else {
                        group = new Sequence();
                        group.add(table.getMem(1));
                    }

                    for (int i = 2; i <= len; ++i) {
                        boolean isSame = true;
                        for (int v = 0; v < vcount; ++v) {
                            if (arrays[v].memberCompare(i - 1, i) != 0) {
                                isSame = false;
                                break;
                            }
                        }
                        
                        if (isSame) {
                            group.add(table.getMem(i));
                        } else {
                            result.add(group);
                            group = new Sequence();
                            group.add(table.getMem(i));
                        }
                    }
                }
                
                // Saved for the border comparison with the next batch.
                lastArrays = arrays;
            } else {
                // Record-by-record grouping of a plain Sequence, with lastValues holding the open
                // group's keys.
                Object[] values = lastValues;

                if (group == null) group = new Sequence();
                for (int i = 1; i <= len; i++) {
                    current.setCurrent(i);

                    if (group.length() > 0) {
                        boolean sign = true;
                        for (int v = 0; v < vcount;
                            ++v) {
                            if (sign) {
                                Object value = exps[v].calculate(ctx);
                                if (!Variant.isEquals(values[v], value)) {
                                    sign = false;
                                    result.add(group);
                                    group = new Sequence();
                                    values[v] = value;
                                }
                            } else {
                                values[v] = exps[v].calculate(ctx);
                            }
                        }
                    } else {
                        for (int v = 0; v < vcount;
                            ++v) {
                            values[v] = exps[v].calculate(ctx);
                        }
                    }

                    group.add(current.getCurrent());
                }
            }
        } finally {
            stack.pop();
        }
        
        pending = group;
        if (result.length() > 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Entry point for each batch. It applies the optional select, then dispatches in a fixed
     * priority: 'i', '1', sort expressions, 'S', then default value grouping. It returns the
     * groups closed in this batch, or null when none closed.
     */
    public Sequence process(Sequence seq, Context ctx) {
        if (select != null) {
            // For the condition, first-record and sort modes, the batch is filtered first and an
            // empty result leaves all state unchanged.
            if (seq instanceof PureTable) {
                if (boolGroup) {
                    seq = select.process(seq, ctx);
                    if (seq != null && seq.length() != 0) {
                        return groupByBool(seq, ctx);
                    } else {
                        return null;
                    }
                } else if (firstOnly) {
                    seq = select.process(seq, ctx);
                    if (seq != null && seq.length() != 0) {
                        return firstOfGroups(seq, ctx);
                    } else {
                        return null;
                    }
                } else if (sortExprs != null) {
                    seq = select.process(seq, ctx);
                    if (seq != null && seq.length() != 0) {
                        return groupSorted(seq, ctx);
                    } else {
                        return null;
                    }
                } else {
                    // Every other mode on a PureTable, including 'S', is handled by groupByFilter
                    // on the unfiltered table, so keys of filtered-out rows still separate groups.
                    return groupByFilter(select.getFilterExpression(), (PureTable)seq, ctx);
                }
            } else {
                // A non-table batch is filtered first and then falls through to the same mode
                // dispatch used without a select.
                seq = select.process(seq, ctx);
                if (seq == null || seq.length() == 0) {
                    return null;
                }
            }
        }

        if (boolGroup) {
            return groupByBool(seq, ctx);
        } else if (firstOnly) {
            return firstOfGroups(seq, ctx);
        } else if (sortExprs != null) {
            return groupSorted(seq, ctx);
        } else if (seqGroup) {
            return groupSeq(seq, ctx);
        } else {
            return groupByValues(seq, ctx);
        }
    }
    
    /**
     * Returns the option string exactly as given to the constructor, which may be null.
     */
    public String getOpt() {
        return opt;
    }
}
