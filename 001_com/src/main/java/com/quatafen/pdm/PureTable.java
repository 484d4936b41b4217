/*
 * Stores a table column by column: colDatas holds one IArray per field of ds, all the same size,
 * with rows numbered from 1. Most queries push a Current for a table onto the context's
 * ComputeStack, evaluate an expression over all rows with calculateAll, and pop it in a finally
 * block. They then slice, gather or mask each column into a new PureTable, or return a Sequence of
 * row objects. getMems builds PureRecord row views on demand behind a weak reference. The
 * inherited mems field, once set, blocks deletes and inserts through checkModifiable. Column
 * arrays are often shared between tables rather than copied.
 */
package com.quatafen.pdm;

import com.quatafen.array.BoolArray;
import com.quatafen.array.ConstArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.array.SerialBytesArray;
import com.quatafen.array.StringArray;
import com.quatafen.common.ByteArrayInputRecord;
import com.quatafen.common.ByteArrayOutputRecord;
import com.quatafen.common.MessageManager;
import com.quatafen.common.ObjectCache;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.IndexTable;
import com.quatafen.dm.Record;
import com.quatafen.dm.Region;
import com.quatafen.dm.Regions;
import com.quatafen.dm.SeqIndexTable;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.comparator.DescComparator;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.IGroupsResult;
import com.quatafen.dm.op.Operation;
import com.quatafen.dm.op.SwitchRemote;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;
import com.quatafen.parallel.ClusterMemoryTable;
import com.quatafen.pdm.array.BoolArraySubset;
import com.quatafen.pdm.array.DateArraySubset;
import com.quatafen.pdm.array.DoubleArraySubset;
import com.quatafen.pdm.array.IntArraySubset;
import com.quatafen.pdm.array.LongArraySubset;
import com.quatafen.pdm.array.ObjectArraySubset;
import com.quatafen.pdm.array.SerialBytesArraySubset;
import com.quatafen.pdm.array.StringArraySubset;
import com.quatafen.pdm.cursor.PureMemoryCursor;
import com.quatafen.pdm.op.GroupsResult;
import com.quatafen.pdm.op.Join;
import com.quatafen.pdm.op.Switch;
import com.quatafen.resources.EngineMessage;
import com.quatafen.thread.GroupsJob2;
import com.quatafen.thread.MultithreadUtil;
import com.quatafen.thread.ThreadPool;
import com.quatafen.util.CursorUtil;
import com.quatafen.util.HashUtil;
import com.quatafen.util.MinHeap;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 例表，按列存储数据
 * 
 */
public class PureTable extends Table {
	private static final long serialVersionUID = 1L;

	/**
	 * One array per field, in field order. Every array has the same size, which is the row count.
	 * A null colDatas, or a null first entry, makes length() report 0. The arrays can be shared
	 * with other tables: addAll and append into an empty table, derive with 'o' and fieldsValues
	 * all hand out or adopt the same array objects. An in-place change is then visible through
	 * each of those tables.
	 */
	private IArray[] colDatas; // 按列存储数据

	/**
	 * Weakly held cache of the PureRecord views that getMems builds, so the views can be collected
	 * and rebuilt from the columns when needed. It starts with a null referent, and getMems
	 * rebuilds only when the referent is null.
	 */
	private WeakReference<IArray> memsRef = new WeakReference<IArray>(null);

	/**
	 * 构建空例表
	 */
	public PureTable() {
		// colDatas stays null, so the table reports length 0 until setColDatas or a read method
		// supplies columns.
		super(false);
	}

	/**
	 * 以指定的数据结构创建例表
	 * @param ds 数据结构
	 */
	public PureTable(DataStruct ds) {
		super(false);
		this.ds = ds;
	}

	/**
	 * 以指定的数据结构和数组创建例表
	 * @param ds 数据结构
	 * @param colDatas 列存的数组
	 */
	public PureTable(DataStruct ds, IArray[] colDatas) {
		super(false);
		this.ds = ds;
		this.colDatas = colDatas;
	}

	/**
	 * 以指定的字段名和数组创建例表
	 * @param fields 字段名数组
	 * @param colDatas 列存的数组
	 */
	public PureTable(String[] fields, IArray[] colDatas) {
		super(false);
		ds = new DataStruct(fields);
		this.colDatas = colDatas;
	}

	/**
	 * 以指定的纯例表创建例表，即由同结构组表转换为按列存储数据
	 * @param seq 例表
	 */
	public PureTable(Sequence seq) {
		super(false);

		// Conversion needs a shared data structure on the source; a sequence whose dataStruct() is
		// null is rejected with engine.needPurePmt.
		DataStruct ds = seq.dataStruct();
		if (ds == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("engine.needPurePmt"));
		}

		int fcount = ds.getFieldCount();
		IArray[] arrays = new IArray[fcount];

		// 寻找第一个不是空的记录，创建各列的Array
		IArray mems = seq.getMems();
		int size = mems.size();
		BaseRecord r = null;

		// i is 1-based and is advanced past the record while it is read, so after the break it
		// already points at the next row to copy.
		int i = 1;
		while (i <= size) {
			r = (BaseRecord) mems.get(i++);
			if (r == null) {
				continue;
			}

			for (int field = 0; field < fcount; ++field) {
				// The first non-null record decides each column's array type, with capacity for
				// the whole sequence. Because i was already advanced, the rows before this record
				// are 1..i-2, so i-2 nulls are pushed before its value. Example: members null,
				// null, r: i is 4 here, n runs over 2 and 3, two nulls go in, and r's value lands
				// at position 3.
				IArray array = r.createFieldValueArray(field, size);
				arrays[field] = array;

				// 填充null
				for (int n = 2; n < i; ++n) {
					array.pushNull();
				}

				// 按列写入数据
				r.getNormalFieldValue(field, array);
			}

			break;
		}

		// 按列写入数据
		for (; i <= size; ++i) {
			// Each remaining member adds one value to every column, and a null member adds a null
			// to every column, so all columns keep the sequence's length. When the sequence is
			// empty or holds only nulls, no array is created and the table reports length 0.
			r = (BaseRecord) mems.get(i);

			if (r != null) {
				// 按列写入数据
				for (int field = 0; field < fcount; ++field) {
					r.getNormalFieldValue(field, arrays[field]);
				}
			} else {
				for (int field = 0; field < fcount; ++field) {
					arrays[field].pushNull();
				}
			}
		}

		this.ds = ds;
		this.colDatas = arrays;
	}

	/**
	 * Returns the table's own column array, not a copy; changing it or its arrays changes this
	 * table.
	 */
	public IArray[] getColDatas() {
		return colDatas;
	}

	/**
	 * 设置所有列的数组
	 * @param colDatas 数组
	 */
	public void setColDatas(IArray[] colDatas) {
		// The caller must pass one array per field of ds, all of equal size, since length() reads
		// only the first array and row access indexes the others by the same position.
		this.colDatas = colDatas;
	}

	public byte[] serialize() throws IOException {
		// The layout is the data structure, then the row count, then one object per column,
		// written only when the count is positive. fillRecord reads the same layout back, so a
		// zero count means no column objects follow.
		ByteArrayOutputRecord out = new ByteArrayOutputRecord();
		out.writeRecord(ds);
		int len = length();
		out.writeInt(len);
		if (len > 0) {
			for (IArray array : colDatas) {
				out.writeObject(array, true);
			}
		}
		return out.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		// Reads back what serialize wrote: a fresh DataStruct, the row count, then as many column
		// objects as the structure has fields. With a count of zero no columns are read and
		// colDatas is not assigned.
		ByteArrayInputRecord in = new ByteArrayInputRecord(buf);
		ds = new DataStruct();
		in.readRecord(ds);
		int len = in.readInt();
		if (len > 0) {
			int fcount = ds.getFieldCount();
			colDatas = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				colDatas[f] = (IArray) in.readObject(true);
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes a leading byte 1, then ds, the row count and, only for a non-empty table, each
		// column object; readExternal expects this order.
		out.writeByte(1);
		out.writeObject(ds);
		int len = length();
		out.writeInt(len);
		if (len > 0) {
			for (IArray array : colDatas) {
				out.writeObject(array);
			}
		}
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The leading byte is read and its value ignored, which keeps the stream aligned with what
		// writeExternal wrote.
		in.readByte();
		ds = (DataStruct) in.readObject();
		int len = in.readInt();
		if (len > 0) {
			int fcount = ds.getFieldCount();
			colDatas = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				colDatas[f] = (IArray) in.readObject();
			}
		}
	}

	/**
	 * Refuses structural change while the inherited mems array is set. mems holds PureRecord views
	 * made from fixed row numbers, which a delete or insert in the columns would not update. reset
	 * clears mems and lifts this block.
	 */
	private void checkModifiable() {
		if (mems != null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("pdm.modifyError"));
		}
	}

	private void initColDatas() {
		// Lets add work on a table that so far has only a data structure. Missing column slots
		// become ObjectArray instances with room for 8 values, while arrays already present, typed
		// or not, are kept.
		int fcount = ds.getFieldCount();
		if (colDatas == null) {
			colDatas = new IArray[fcount];
		}

		for (int i = 0; i < fcount; ++i) {
			if (colDatas[i] == null) {
				colDatas[i] = new ObjectArray(8);
			}
		}
	}

	public void add(Object val) {
		// Only a record whose data structure is this very ds object is accepted; a compatible but
		// different structure still fails with pdm.modifyError. Values are appended one per column
		// in field order. No checkModifiable call is made here. When mems exists, a PureRecord for
		// the new last row is appended to it, keeping mems and the columns the same length.
		if (val instanceof BaseRecord && ((BaseRecord) val).dataStruct() == ds) {
			initColDatas();

			Object []values = ((BaseRecord) val).getFieldValues();
			int len = values.length;
			for (int i = 0; i < len; ++i) {
				colDatas[i].add(values[i]);
			}
			
			if (mems != null) {
				PureRecord r = new PureRecord(this, mems.size() + 1);
				mems.add(r);
			}
			return;
		}

		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void addAll(Object[] objs) {
		// Elements are added one at a time, so an element that add rejects throws after the
		// earlier ones are already in the table.
		for (Object obj : objs) {
			add(obj);
		}
	}

	public void addAll(Sequence sequence) {
		// A null or empty argument leaves the table unchanged.
		if (sequence == null || sequence.length() == 0) return;
		
		// Only another PureTable with the same field count is accepted; field names are not
		// compared. When this table is empty it takes over the other table's column arrays
		// themselves, so both tables then share storage and later appends through one show in the
		// other. Otherwise each column appends the matching column.
		if (sequence instanceof PureTable) {
			PureTable table = (PureTable) sequence;
			int fcount = table.getFieldCount();
			if (getFieldCount() != fcount) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.dsNotMatch"));
			}
			
			IArray[] appendDatas = table.colDatas;
			if (length() == 0) {
				colDatas = appendDatas;
			} else {
				for (int i = 0; i < fcount; ++i) {
					colDatas[i].addAll(appendDatas[i]);
				}
			}
			
			IArray mems = this.mems;
			if (mems != null) {
				// Row views are added for every position after the old mems size up to the new
				// length. Example: mems has 3 views and the columns now hold 5 rows, so views for
				// rows 4 and 5 are appended.
				int newSize = colDatas[0].size();
				for (int i = mems.size() + 1; i <= newSize; ++i) {
					PureRecord r = new PureRecord(this, i);
					mems.add(r);
				}
			} 
			return;
		}

		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public Sequence append(Sequence seq) {
		// An empty seq returns this table unchanged.
		if (seq.length() == 0) return this;
		
		if (seq instanceof PureTable) {
			PureTable table = (PureTable) seq;
			// A compatible PureTable is appended in place and this table is returned; this table
			// adopts the other's arrays when it is empty, as addAll does. Any other case builds a
			// new plain Sequence, filled by Sequence.addAll first from this table and then from
			// seq, and leaves this table untouched.
			if (ds.isCompatible(table.ds)) {
				if (length() == 0) {
					colDatas = table.colDatas;
				} else {
					int fcount = table.getFieldCount();
					IArray[] appendDatas = table.colDatas;
					for (int i = 0; i < fcount; ++i) {
						colDatas[i].addAll(appendDatas[i]);
					}
				}
				
				IArray mems = this.mems;
				if (mems != null) {
					int newSize = colDatas[0].size();
					for (int i = mems.size() + 1; i <= newSize; ++i) {
						PureRecord r = new PureRecord(this, i);
						mems.add(r);
					}
				}
				
				return this;
			}
		}
		
		Sequence result = new Sequence(length() + seq.length());
		result.addAll(this);
		result.addAll(seq);
		return result;
	}
	
	/**
	 * Builds new column arrays, so neither input is changed. A column keeps its array type when
	 * both sides use the same array class and falls back to ObjectArray otherwise. Example: 3 rows
	 * and 2 rows give arrays with capacity 5. When one side is empty, a copy of the other comes
	 * from derive(null). Incompatible inputs give a plain Sequence filled from both.
	 */
	public Sequence conj(Sequence seq, boolean bMerge) {
		if (seq instanceof PureTable) {
			PureTable table = (PureTable) seq;
			if (ds.isCompatible(table.ds)) {
				int len1 = length();
				int len2 = table.length();
				
				if (len1 == 0) return table.derive(null);
				if (len2 == 0) return derive(null);
				
				int total = len1 + len2;
				int fcount = table.getFieldCount();
				IArray[] appendDatas = table.colDatas;
				IArray[] resultArrays = new IArray[fcount];
				
				for (int i = 0; i < fcount; ++i) {
					if (colDatas[i].getClass() == appendDatas[i].getClass()) {
						resultArrays[i] = colDatas[i].newInstance(total);
					} else {
						resultArrays[i] = new ObjectArray(total);
					}
				
					resultArrays[i].addAll(colDatas[i]);
					resultArrays[i].addAll(appendDatas[i]);
				}
				
				return new PureTable(ds, resultArrays);
			}
		}
		
		Sequence result = new Sequence(length() + seq.length());
		result.addAll(this);
		result.addAll(seq);
		return result;
	}
	
	/**
	 * Same concatenation as the other conj, but every result array is created with the caller's
	 * resultCapacity instead of the exact total.
	 */
	public Sequence conj(Sequence seq, int resultCapacity) {
		if (seq instanceof PureTable) {
			PureTable table = (PureTable) seq;
			if (ds.isCompatible(table.ds)) {
				int fcount = table.getFieldCount();
				IArray[] appendDatas = table.colDatas;
				IArray[] resultArrays = new IArray[fcount];
				
				for (int i = 0; i < fcount; ++i) {
					if (colDatas[i].getClass() == appendDatas[i].getClass()) {
						resultArrays[i] = colDatas[i].newInstance(resultCapacity);
					} else {
						resultArrays[i] = new ObjectArray(resultCapacity);
					}
				
					resultArrays[i].addAll(colDatas[i]);
					resultArrays[i].addAll(appendDatas[i]);
				}
				
				return new PureTable(ds, resultArrays);
			}
		}
		
		Sequence result = new Sequence(resultCapacity);
		result.addAll(this);
		result.addAll(seq);
		return result;
	}

	public Sequence calc(Expression exp, Context ctx) {
		// A null expression returns the table itself, and an empty table returns an empty Sequence
		// without evaluating anything.
		if (exp == null) {
			return this;
		}

		if (length() == 0) {
			return new Sequence(0);
		}

		// Pushing this table as Current lets the expression resolve field references against the
		// columns for all rows in one calculateAll call; the finally block pops it even when
		// evaluation throws.
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		try {
			IArray array = exp.calculateAll(ctx);
			// The computed array goes through reserve(false) before it is wrapped. Compare the 'o'
			// option of the other calc, which only clears the temporary flag and keeps the array
			// as computed.
			array = array.reserve(false);
			return new Sequence(array);
		} finally {
			stack.pop();
		}
	}

	public Sequence calc(Expression exp, String opt, Context ctx) {
		if (length() == 0) {
			return new Sequence(0);
		}
		
		// 'm' hands the work to ParallelUtil. The empty-table check above runs first, so an empty
		// table never reaches it.
		if (opt != null && opt.indexOf('m') != -1) {
			return ParallelUtil.calc(this, exp, ctx);
		}
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			IArray array = exp.calculateAll(ctx);
			// With 'o' the array returned by the expression is kept and only marked non-temporary;
			// otherwise it goes through reserve(false) as in the plain calc.
			if (opt != null && opt.indexOf('o') != -1) {
				array.setTemporary(false);
			} else {
				array = array.reserve(false);
			}
			
			return new Sequence(array);
		} finally {
			stack.pop();
		}
	}

	public void ensureCapacity(int minCapacity) {
		// Without columns there is nothing to grow; otherwise each column is grown on its own to
		// the same minimum.
		if (colDatas == null) {
			return;
		}

		for (IArray array : colDatas) {
			array.ensureCapacity(minCapacity);
		}
	}

	public void clear() {
		// The modifiability check only runs when there are rows, so clearing an empty table never
		// throws. The column arrays are emptied rather than dropped, so each keeps its element
		// type.
		if (length() > 0) {
			checkModifiable();
			for (IArray data : colDatas) {
				data.clear();
			}
		}
	}

	public int hashCode() {
		// Java arrays use the identity hashCode from Object, so the hash depends on which colDatas
		// array object the table holds, not on its values. Tables sharing one colDatas array hash
		// alike.
		if (colDatas == null) {
			return 0;
		}

		return colDatas.hashCode();
	}

	public int length() {
		// The first column's size is the row count for the whole table; the other columns are
		// expected to match it.
		if (colDatas == null || colDatas[0] == null) {
			return 0;
		}

		return colDatas[0].size();
	}

	public int count() {
		// Returns the row count, the same as length(); null values are not left out here.
		if (colDatas == null || colDatas[0] == null) {
			return 0;
		}

		return colDatas[0].size();
	}

	public int count(Expression exp, Context ctx) {
		if (exp == null) {
			return count();
		} else {
			if (length() == 0) {
				return 0;
			}

			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);
			try {
				// The evaluated array's own count() method decides which rows are counted.
				IArray array = exp.calculateAll(ctx);
				return array.count();
			} finally {
				stack.pop();
			}
		}
	}

	public void delete(int index) {
		// A positive index in range removes that row from every column. A negative index counts
		// from the end: with 5 rows, -1 becomes 5 and -2 becomes 4. Zero, an index past the end,
		// or a negative index reaching before row 1 is ignored without error; for example -6 on 5
		// rows gives 0.
		checkModifiable();

		int oldLen = length();
		if (index > 0 && index <= oldLen) {
			for (IArray data : colDatas) {
				data.remove(index);
			}

			// Positions shift after a removal, so the index table is rebuilt.
			rebuildIndexTable();
		} else if (index < 0) {
			index = index + oldLen + 1;
			if (index > 0) {
				for (IArray data : colDatas) {
					data.remove(index);
				}

				rebuildIndexTable();
			}
		}
	}
	
	public void delete(int from, int to) {
		checkModifiable();
		
		// from and to are 1-based and inclusive, and the range must lie inside the table;
		// otherwise the error message starts with "from:to".
		if (from < 1 || to < from || to > length()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(from + ":" + to + mm.getMessage("engine.indexOutofBound"));
		}

		for (IArray data : colDatas) {
			data.removeRange(from, to);
		}
	}

	public Object delete(int index, String opt) {
		// Without 'n' this is the plain single-row delete, and the table itself is returned. With
		// 'n' the removed row is returned as a new Record of ds, whose values are read before each
		// column removes them. An index outside the table returns null, and negative indexes count
		// from the end as in delete(int).
		if (opt == null || opt.indexOf('n') == -1) {
			delete(index);
			return this;
		}

		checkModifiable();

		int oldLen = length();
		if (index > 0 && index <= oldLen) {
			Record r = new Record(ds);
			
			int fcount = colDatas.length;
			for (int i = 0; i < fcount; ++i) {
				r.setNormalFieldValue(i, colDatas[i].get(index));
				colDatas[i].remove(index);
			}

			rebuildIndexTable();
			return r;
		} else if (index < 0) {
			index = index + oldLen + 1;
			if (index > 0) {
				Record r = new Record(ds);

				int fcount = colDatas.length;
				for (int i = 0; i < fcount; ++i) {
					r.setNormalFieldValue(i, colDatas[i].get(index));
					colDatas[i].remove(index);
				}

				rebuildIndexTable();
				return r;
			}
		}

		return null;
	}

	public Sequence delete(Sequence sequence, String opt) {
		// Deleting by a sequence of rows is always refused with pdm.modifyError.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void deleteNullFieldRecord(int f) {
		if (colDatas == null || colDatas[0] == null) {
			return;
		}

		IArray array = colDatas[f];
		// signArray holds true for rows whose field f is non-null. Example: values a, null, b give
		// true, false, true, and every column keeps rows 1 and 3. When every value is null, each
		// column is cleared instead and keeps its array type. When none is null, nothing changes.
		int len = array.size();
		BoolArray signArray = new BoolArray(len);
		int nullCount = 0;

		for (int i = 1; i <= len; ++i) {
			if (array.isNull(i)) {
				++nullCount;
				signArray.pushBool(false);
			} else {
				signArray.pushBool(true);
			}
		}

		if (nullCount == len) {
			for (IArray data : colDatas) {
				data.clear();
			}
		} else if (nullCount > 0) {
			int fcount = colDatas.length;
			for (int i = 0; i < fcount; ++i) {
				colDatas[i] = colDatas[i].select(signArray);
			}
		}
	}

	public void deleteNullFieldRecord(String fieldName) {
		int f = ds.getFieldIndex(fieldName);
		deleteNullFieldRecord(f);
	}

	public Table derive(String opt) {
		// The data structure is duplicated so the new table has its own. An empty table yields a
		// plain row-based Table. With 'o' the new table shares this table's colDatas array object;
		// otherwise each column is duplicated with dup.
		DataStruct dataStruct = ds.dup();
		if (length() == 0) {
			return new Table(dataStruct);
		}

		if (opt != null && opt.indexOf('o') != -1) {
			return new PureTable(dataStruct, colDatas);
		} else {
			int fcount = colDatas.length;
			IArray[] resultDatas = new IArray[fcount];
			for (int i = 0; i < fcount; ++i) {
				resultDatas[i] = colDatas[i].dup();
			}
			
			return new PureTable(dataStruct, resultDatas);
		}
	}

	public Table derive(DataStruct newDs, Expression[] exps, String opt, Context ctx) {
		if (opt != null && opt.indexOf('m') != -1) {
			return ParallelUtil.derive(this, newDs, exps, opt, ctx);
		}
		
		// With 'o' this table is changed in place and returned: it keeps its column arrays,
		// switches ds to newDs and gains the new columns. Without 'o' the old columns are
		// duplicated into a new PureTable, and this table is left as it was. For an empty table,
		// 'o' sets newDs and drops colDatas.
		boolean refOrign = (opt != null && opt.indexOf('o') != -1);
		if (length() == 0) {
			if (refOrign) {
				ds = newDs;
				colDatas = null;
				return this;
			} else {
				return new PureTable(newDs);
			}
		}

		// newDs must list this table's fields first, followed by one field per expression. The old
		// columns go to positions 0 through oldColCount-1, and expression i fills position
		// oldColCount + i.
		int addColCount = exps.length;
		int oldColCount = ds.getFieldCount();
		int newColCount = newDs.getFieldCount();
		IArray[] resultDatas = new IArray[newColCount];

		PureTable result;
		if (refOrign) {
			System.arraycopy(colDatas, 0, resultDatas, 0, oldColCount);
			result = this;
			colDatas = resultDatas;
			ds = newDs;
		} else {
			for (int i = 0; i < oldColCount; ++i) {
				resultDatas[i] = colDatas[i].dup();
			}
			
			result = new PureTable(newDs, resultDatas);
		}
		
		// The result table is the Current and resultDatas is its column array, so a column
		// computed earlier in the loop is already in place when later expressions run. reserve
		// receives the 'o' flag.
		ComputeStack stack = ctx.getComputeStack();
		Current newCurrent = new Current(result);
		stack.push(newCurrent);

		try {
			for (int i = 0; i < addColCount; ++i) {
				IArray array = exps[i].calculateAll(ctx);
				resultDatas[oldColCount + i] = array.reserve(refOrign);
			}
		} finally {
			stack.pop();
		}

		// With 'i', only rows whose new columns are all non-null are kept. signs is 1-based with
		// slot 0 unused; it starts from the first new column, and each further new column can only
		// turn entries false. Example: with two new columns, a null in the second one at row 2
		// drops row 2.
		if (opt != null && opt.indexOf('i') != -1) {
			IArray array = resultDatas[oldColCount];
			int len = array.size();
			boolean[] signs = new boolean[len + 1];

			for (int i = 1; i <= len; ++i) {
				signs[i] = !array.isNull(i);
			}

			for (int c = oldColCount + 1; c < newColCount; ++c) {
				array = resultDatas[c];
				for (int i = 1; i <= len; ++i) {
					if (array.isNull(i)) {
						signs[i] = false;
					}
				}
			}

			// The BoolArray wraps the 1-based signs array for len rows, and select builds a new
			// table from the kept rows.
			BoolArray signArray = new BoolArray(signs, null, len);
			return result.select(signArray);
		}

		return result;
	}
	
	// 按过滤条件计算新增列，并只保留满足条件的行
	public Table derive(Expression filter, DataStruct newDs, Expression[] exps, String opt, Context ctx) {
		// For an empty table the result is an empty PureTable of newDs, and nothing is evaluated.
		if (length() == 0) {
			return new PureTable(newDs);
		}

		int addColCount = exps.length;
		int oldColCount = ds.getFieldCount();
		int newColCount = newDs.getFieldCount();
		IArray[] resultDatas = new IArray[newColCount];

		// The result starts out holding this table's column arrays themselves, so the filter and
		// the new expressions can read the old fields. These slots are then replaced by the arrays
		// that select returns.
		System.arraycopy(colDatas, 0, resultDatas, 0, oldColCount);
		PureTable result = new PureTable(newDs, resultDatas);
		
		ComputeStack stack = ctx.getComputeStack();
		Current newCurrent = new Current(result);
		stack.push(newCurrent);

		try {
			// The filter is evaluated once over all rows, and each new column is evaluated with
			// that filter array passed to calculateAll. Every column, old and new, is then
			// narrowed by select with the same array, so all columns end with the same length.
			IArray signArray = filter.calculateAll(ctx);
			for (int i = 0; i < addColCount; ++i) {
				resultDatas[oldColCount + i] = exps[i].calculateAll(ctx, signArray, true);
			}

			for (int i = 0; i < newColCount; ++i) {
				resultDatas[i] = resultDatas[i].select(signArray);
			}
		} finally {
			stack.pop();
		}
		
		return result;
	}

	public Table derive(String[] names, Expression[] exps, String opt, Context ctx) {
		int addColCount = exps.length;
		for (int i = 0; i < addColCount; ++i) {
			// A field with no name takes one from its expression's getFieldName, and a named field
			// without an expression gets Expression.NULL; a field missing both is rejected. The
			// names and exps arrays passed in are changed in place.
			if (names[i] == null || names[i].length() == 0) {
				if (exps[i] == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("derive" + mm.getMessage("function.invalidParam"));
				}

				names[i] = exps[i].getFieldName(ds);
			} else if (exps[i] == null) {
				exps[i] = Expression.NULL;
			}
		}

		String[] oldNames = ds.getFieldNames();
		int oldColCount = oldNames.length;
		String[] totalNames = new String[oldColCount + addColCount];
		System.arraycopy(oldNames, 0, totalNames, 0, oldColCount);
		System.arraycopy(names, 0, totalNames, oldColCount, addColCount);
		// The new structure lists the old names first and the added names after them, the order
		// the four-argument derive expects. It is created through ds.create.
		DataStruct newDs = ds.create(totalNames);

		return derive(newDs, exps, opt, ctx);
	}

	public Table newTable(String[] names, Expression[] exps, String opt, Context ctx) {
		// Names and expressions must both be present and of equal length; getNewFieldNames then
		// fills in any missing names.
		if (names == null || exps == null || names.length != exps.length) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("new" + mm.getMessage("function.invalidParam"));
		}
		getNewFieldNames(exps, names, "new");
		DataStruct ds = new DataStruct(names);
		return newTable(ds, exps, opt, ctx);
	}

	// 按过滤条件计算新列，并只保留满足条件的行
	public PureTable newTable(Expression filter, DataStruct ds, Expression[] exps, String opt, Context ctx) {
		if (length() == 0) {
			return new PureTable(ds);
		}

		int fcount = ds.getFieldCount();
		IArray[] resultDatas = new IArray[fcount];
		PureTable result = new PureTable(ds, resultDatas);
		
		String []oldFieldNames = dataStruct().getFieldNames();
		int oldFieldCount = oldFieldNames.length;
		String []tempFieldNames = new String[oldFieldCount + fcount];
		System.arraycopy(oldFieldNames, 0, tempFieldNames, 0, oldFieldCount);
		System.arraycopy(ds.getFieldNames(), 0, tempFieldNames, oldFieldCount, fcount);
		IArray[] tempArrays = new IArray[oldFieldCount + fcount];
		System.arraycopy(colDatas, 0, tempArrays, 0, oldFieldCount);
		PureTable tempTable = new PureTable(tempFieldNames, tempArrays);
		
		ComputeStack stack = ctx.getComputeStack();
		Current newCurrent = new Current(tempTable);
		stack.push(newCurrent);

		try {
			IArray signArray = filter.calculateAll(ctx);
			for (int i = 0; i < fcount; ++i) {
				resultDatas[i] = exps[i].calculateAll(ctx, signArray, true);
				tempArrays[oldFieldCount + i] = resultDatas[i];
			}

			for (int i = 0; i < fcount; ++i) {
				resultDatas[i] = resultDatas[i].select(signArray);
			}
		} finally {
			stack.pop();
		}
		
		return result;
	}

	/**
	 * 'm' goes to ParallelUtil. Uses the same temporary table as the filtered newTable, so
	 * expressions can read both source fields and earlier new columns. The temporary table holds
	 * each array as computed, while the result keeps the array returned by reserve, which receives
	 * the 'o' flag.
	 */
	public PureTable newTable(DataStruct ds, Expression[] exps, String opt, Context ctx) {
		if (opt != null && opt.indexOf('m') != -1) {
			return ParallelUtil.newTable(this, ds, exps, opt, ctx);
		}
		
		if (length() == 0) {
			return new PureTable(ds);
		}

		int fcount = ds.getFieldCount();
		IArray []resultDatas = new IArray[fcount];
		PureTable result = new PureTable(ds, resultDatas);
		
		boolean refOrign = (opt != null && opt.indexOf('o') != -1);
		String []oldFieldNames = dataStruct().getFieldNames();
		int oldFieldCount = oldFieldNames.length;
		String []tempFieldNames = new String[oldFieldCount + fcount];
		System.arraycopy(oldFieldNames, 0, tempFieldNames, 0, oldFieldCount);
		System.arraycopy(ds.getFieldNames(), 0, tempFieldNames, oldFieldCount, fcount);
		IArray[] tempArrays = new IArray[oldFieldCount + fcount];
		System.arraycopy(colDatas, 0, tempArrays, 0, oldFieldCount);
		PureTable tempTable = new PureTable(tempFieldNames, tempArrays);
		
		ComputeStack stack = ctx.getComputeStack();
		Current newCurrent = new Current(tempTable);
		stack.push(newCurrent);
		
		try {
			for (int i = 0; i < fcount; ++i) {
				IArray array = exps[i].calculateAll(ctx);
				resultDatas[i] = array.reserve(refOrign);
				tempArrays[oldFieldCount + i] = array;
			}
		} finally {
			stack.pop();
		}

		return result;
	}

	public Table fieldsValues(String[] fieldNames) {
		// For an empty table the result has the requested names and no columns.
		if (length() == 0) {
			return new PureTable(new DataStruct(fieldNames));
		}

		int newCount = fieldNames.length;
		String[] newNames = new String[newCount];
		IArray[] resultDatas = new IArray[newCount];

		for (int i = 0; i < newCount; ++i) {
			// The result shares the selected column arrays with this table. Each name is read back
			// from ds by index rather than copied from the argument, and an unknown name raises
			// ds.fieldNotExist.
			int q = ds.getFieldIndex(fieldNames[i]);
			if (q < 0) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(fieldNames[i] + mm.getMessage("ds.fieldNotExist"));
			}

			resultDatas[i] = colDatas[q];
			newNames[i] = ds.getFieldName(q);
		}

		return new PureTable(newNames, resultDatas);
	}

	public Sequence fieldValues(int field) {
		if (length() == 0) {
			return new Sequence(0);
		}

		// Wraps this table's column for the 0-based field index in a Sequence.
		return new Sequence(colDatas[field]);
	}

	public Sequence fieldValues(String fieldName) {
		int q = ds.getFieldIndex(fieldName);
		if (q < 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(fieldName + mm.getMessage("ds.fieldNotExist"));
		}

		return fieldValues(q);
	}

	public IArray getFieldValueArray(int field) {
		// Returns the live column, or null when the table has no columns.
		if (colDatas == null) {
			return null;
		}

		return colDatas[field];
	}
	
	public Object getCurrent(int i) {
		// A first field named "~" marks a table whose first column holds the values to use as
		// current members. For such a table the value in that column is returned instead of a row
		// object.
		if (ds.getFieldName(0).equals("~")) {
			return colDatas[0].get(i);
		} else {
			return getMems().get(i);
		}
	}
	
	public boolean containField(String fieldName) {
		// A field of this table answers at once. For a "~" table only row 1 of the first column is
		// inspected: a sequence stands for its first member and an empty one for null. The answer
		// is then whether that record has the field.
		if (ds.getFieldIndex(fieldName) != -1) {
			return true;
		}

		if (ds.getFieldName(0).equals("~")) {
			IArray leftArray = colDatas[0];
			Object src = leftArray.get(1);
			
			if (src instanceof Sequence) {
				Sequence seq = (Sequence) src;
				if (seq.length() > 0) {
					src = seq.getMem(1);
				} else {
					src = null;
				}
			}
			
			if (src instanceof BaseRecord) {
				BaseRecord r = (BaseRecord) src;
				return r.getFieldIndex(fieldName) != -1;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public IArray getFieldValueArray(String fieldName) {
		if (colDatas == null) {
			return null;
		}

		// For a "~" table the field is looked up in the records held by the first column before
		// this table's own fields are tried. If the first column is missing, only the own fields
		// are used.
		if (ds.getFieldName(0).equals("~")) {
			IArray leftArray = colDatas[0];
			if (leftArray == null) {
				int f = ds.getFieldIndex(fieldName);
				if (f != -1) {
					return colDatas[f];
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException(fieldName + mm.getMessage("ds.fieldNotExist"));
				}
			}
			
			int len = leftArray.size();
			IArray result = null;
			int col = -1;
			int i = 1;
			
			// The scan finds the first non-null value, taking a sequence's first member. If it is
			// a record with the field, its type decides the result array and one null is pushed
			// for each earlier row. If that record lacks the field, or the value is not a record,
			// result stays null and this table's own fields are used below.
			for (; i <= len; ++i) {
				Object src = leftArray.get(i);
				if (src instanceof Sequence) {
					Sequence seq = (Sequence) src;
					if (seq.length() > 0) {
						src = seq.getMem(1);
					} else {
						src = null;
					}
				} 
	
				if (src instanceof BaseRecord) {
					BaseRecord r = (BaseRecord) src;
					col = r.getFieldIndex(fieldName);
					if (col != -1) {
						result = r.createFieldValueArray(col, len);
						
						// 填充null
						for (int n = 1; n < i; ++n) {
							result.pushNull();
						}
						
						// 按列写入数据
						r.getNormalFieldValue(col, result);
					}
					
					break;
				} else if (src != null) {
					break;
				}
			}
			
			if (result != null) {
				// 按列写入数据
				for (++i; i <= len; ++i) {
					Object src = leftArray.get(i);
					if (src instanceof Sequence) {
						Sequence seq = (Sequence) src;
						if (seq.length() > 0) {
							src = seq.getMem(1);
						} else {
							src = null;
						}
					} 
		
					if (src instanceof BaseRecord) {
						BaseRecord r = (BaseRecord) src;
						r.getNormalFieldValue(col, result);
					} else {
						if (src != null) {
							MessageManager mm = EngineMessage.get();
							throw new RQException(fieldName + mm.getMessage("ds.fieldNotExist"));
						} else {
							result.push(null);
						}
					}
				}

				return result;
			}
		}

		int f = ds.getFieldIndex(fieldName);
		if (f != -1) {
			return colDatas[f];
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(fieldName + mm.getMessage("ds.fieldNotExist"));
		}
	}

	public IArray getFieldValueArray(IArray posArray, String fieldName) {
		// Gathers the field's values at the positions in posArray. When the table has no columns,
		// a ConstArray of nulls with posArray's size is returned.
		IArray valueArray = getFieldValueArray(fieldName);
		if (valueArray != null) {
			return valueArray.get(posArray);
		} else {
			return new ConstArray(null, posArray.size());
		}
	}

	public IArray getFieldValueArray(IArray posArray, int field) {
		IArray valueArray = getFieldValueArray(field);
		if (valueArray != null) {
			return valueArray.get(posArray);
		} else {
			return new ConstArray(null, posArray.size());
		}
	}

	public Object getFieldValue(int row, int field) {
		// row is 1-based and field 0-based; no range check is made here beyond the array's own.
		return colDatas[field].get(row);
	}

	public Object getFieldValue(int row, String field) {
		int index = ds.getFieldIndex(field);
		if (index != -1) {
			return colDatas[index].get(row);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(field + mm.getMessage("ds.fieldNotExist"));
		}
	}

	public Object[] getFieldValues(int row) {
		// Returns a new array holding the row's value from each column.
		int fcount = colDatas.length;
		Object []result = new Object[fcount];
		for (int f = 0; f < fcount; ++f) {
			result[f] = colDatas[f].get(row);
		}
		
		return result;
	}
	
	public void setFieldValue(int row, int field, Object val) {
		// Writes straight into the column array, so every table sharing that array sees the new
		// value.
		colDatas[field].set(row, val);
	}

	public void setFieldValue(int row, String field, Object val) {
		// An unknown field name raises ds.fieldNotExist.
		int index = ds.getFieldIndex(field);
		if (index != -1) {
			colDatas[index].set(row, val);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(field + mm.getMessage("ds.fieldNotExist"));
		}
	}

	public int compareRecords(int r1, int r2) {
		// Rows compare field by field in field order, and the first non-zero memberCompare result
		// decides; 0 means every field is equal.
		IArray[] colDatas = this.colDatas;

		for (IArray array : colDatas) {
			int cmp = array.memberCompare(r1, r2);
			if (cmp != 0) {
				return cmp;
			}
		}

		return 0;
	}

	public IArray getMems() {
		// Builds PureRecord views for rows 1..size from this table and each row number. It uses
		// double-checked locking on the table so concurrent callers build the views once. The
		// views are kept only through memsRef; the inherited mems field is neither read nor set
		// here. A table with no columns gets an empty array.
		if (memsRef.get() == null) {
			synchronized (this) {
				if (memsRef.get() == null) {
					int size = colDatas == null ? 0 : colDatas[0].size();
					ObjectArray array = new ObjectArray(size);
					
					for (int i = 1; i <= size; ++i) {
						PureRecord r = new PureRecord(this, i);
						array.push(r);
					}
					
					memsRef = new WeakReference<IArray>(array);
					return array;
				} else {
					return memsRef.get();
				}
			}
		}

		return memsRef.get();
	}
	
	public IArray getCurrentMems() {
		// For a "~" table the first column itself serves as the members; otherwise the row views
		// are returned.
		if (ds.getFieldName(0).equals("~")) {
			return colDatas[0];
		} else {
			return getMems();
		}		
	}

	public Object getMem(int seq) {
		// No range check is made here, unlike get(int).
		return getMems().get(seq);
	}

	public Object get(int seq) {
		// seq must be in 1..length(); otherwise engine.indexOutofBound is raised.
		if (seq < 1 || seq > length()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(seq + mm.getMessage("engine.indexOutofBound"));
		} else {
			return getMems().get(seq);
		}
	}

	public Table get(int start, int end) {
		// Slices each column with IArray.get(start, end) into a new table. Callers in this class
		// pass one past the last wanted row, as in get(first, last + 1).
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int i = 0; i < fcount; ++i) {
			resultDatas[i] = colDatas[i].get(start, end);
		}
		
		return new PureTable(ds, resultDatas);
	}
	
	public PureTable get(IntArray indexArray) {
		// Gathers the rows at the listed positions from each column into a new table with the same
		// ds.
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int i = 0; i < fcount; ++i) {
			resultDatas[i] = colDatas[i].get(indexArray);
		}
		
		return new PureTable(ds, resultDatas);
	}
	
	public PureTable get(int []indexArray) {
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int i = 0; i < fcount; ++i) {
			resultDatas[i] = colDatas[i].get(indexArray);
		}
		
		return new PureTable(ds, resultDatas);
	}
	
	public BaseRecord getRecord(int pos) {
		// pos must be in 1..length(); the record returned is the PureRecord view from getMems.
		if (pos < 1 || pos > length()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(pos + mm.getMessage("engine.indexOutofBound"));
		} else {
			return (BaseRecord) getMems().get(pos);
		}
	}

	public IArray[] getPKArrays() {
		// Returns the key columns themselves, not copies. An empty table gives null, and a table
		// without a primary key raises ds.lessKey.
		if (length() == 0) {
			return null;
		}

		int[] pks = ds.getPKIndex();
		if (pks == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		if (pks.length == 1) {
			return new IArray[] { colDatas[pks[0]] };
		} else {
			int pkCount = pks.length;
			IArray[] arrays = new IArray[pkCount];
			for (int i = 0; i < pkCount; ++i) {
				arrays[i] = colDatas[pks[i]];
			}

			return arrays;
		}
	}

	public Sequence getPKeyValues() {
		int len = length();
		if (len == 0) {
			return new Sequence(0);
		}

		int []pks = ds.getPKIndex();
		if (pks == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		// With one key, the key column is wrapped directly. With several, each row gets a new
		// Sequence of its key values: a record value contributes its own primary key value, and a
		// sequence value is flattened into the row's key. Example: a row holding a and a record
		// whose key value is the sequence x, y gets the key a, x, y.
		if (pks.length == 1) {
			IArray result = colDatas[pks[0]];
			return new Sequence(result);
		} else {
			IArray []colDatas = this.colDatas;
			int keyCount = pks.length;
			IArray result = new ObjectArray(len);
			Sequence seq;
			Object obj;

			for (int i = 1; i <= len; ++i) {
				seq = new Sequence(keyCount);
				result.push(seq);
				
				for (int k = 0; k < keyCount; ++k) {
					obj = colDatas[pks[k]].get(i);
					if (obj instanceof BaseRecord) {
						obj = ((BaseRecord) obj).getPKValue();
					}

					if (obj instanceof Sequence) {
						seq.addAll((Sequence) obj);
					} else {
						seq.add(obj);
					}
				}
			}

			return new Sequence(result);
		}
	}

	public Sequence align(Expression exp, int n, String opt, Context ctx) {
		// 'a' collects every matching row per group. 'r' implies 'a' and expects each row's value
		// to be a sequence of group numbers, so a row may join several groups. 'p' returns row
		// numbers instead of rows. 'v' returns PureTables and is ignored when 'p' is present.
		// Group numbers outside 1..n and null values are skipped.
		boolean isAll = false;
		boolean isRepeat = false;
		boolean isPos = false;
		/**
		 * pos，返回下标序列
		 * pure，返回每组是纯表等结构的例表
		 * */
		boolean isPure = false;  
		
		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				isAll = true;
			}

			if (opt.indexOf('p') != -1) {
				isPos = true;
			} else if (opt.indexOf('v') != -1) {
				isPure = true;
			}
			
			if (opt.indexOf('r') != -1) {
				isAll = true;
				isRepeat = true;
			}
		}

		int valSize = length();
		// An empty table gives n empty sequences with 'a', and n nulls otherwise.
		if (valSize == 0) {
			Sequence result = new Sequence(valSize);
			if (isAll) {
				for (int i = 0; i < n; ++i) {
					result.add(new Sequence(0));
				}
			} else {
				for (int i = 0; i < n; ++i) {
					result.add(null);
				}
			}
			
			return result;
		}

		IArray valArray;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			valArray = exp.calculateAll(ctx);
		} finally {
			stack.pop();
		}
		
		if (isPure) {
			if (isAll) {
				// resultVals has n + 1 slots and the ObjectArray uses slots 1..n, leaving slot 0
				// unused. Each group k scans all rows again, so the work is n times the row count.
				// seqs is reused as the list of row numbers for the current group.
				Object []resultVals = new Object[n + 1];
				ObjectArray resultArray = new ObjectArray(resultVals, n);
				IArray []colDatas = this.colDatas;
				int fcount = colDatas.length;
				int []seqs = new int[valSize];
				
				if (isRepeat) {
					for (int k = 1; k <= n; ++k) {
						int curCount = 0;
						for (int i = 1; i <= valSize; ++i) {
							Object val = valArray.get(i);
							if (val instanceof Sequence) {
								IArray posArray = ((Sequence) val).getMems();
								int count = posArray.size();
								for (int p = 1; p <= count; ++p) {
									// A row is taken for group k as soon as one of its listed
									// numbers equals k, and the break keeps it from being added
									// twice. A non-null value that is not a sequence raises
									// engine.needIntSeries.
									if (!posArray.isNull(p) && posArray.getInt(p) == k) {
										seqs[curCount++] = i;
										break;
									}
								}
							} else if (val != null) {
								MessageManager mm = EngineMessage.get();
								throw new RQException(mm.getMessage("engine.needIntSeries"));
							}
						}
						
						// A group with no rows becomes an empty PureTable of ds, so every slot
						// holds a table.
						if (curCount > 0) {
							IArray []resultDatas = new IArray[fcount];
							for (int f = 0; f < fcount; ++f) {
								resultDatas[f] = colDatas[f].get(seqs, 0, curCount - 1, false);
							}
							
							resultVals[k] = new PureTable(ds, resultDatas);
						} else {
							resultVals[k] = new PureTable(ds);
						}
					}
				} else {
					for (int k = 1; k <= n; ++k) {
						int curCount = 0;
						for (int i = 1; i <= valSize; ++i) {
							// Without 'r', each row belongs to the one group named by its value.
							if (!valArray.isNull(i) && valArray.getInt(i) == k) {
								seqs[curCount++] = i;
							}
						}
						
						if (curCount > 0) {
							IArray []resultDatas = new IArray[fcount];
							for (int f = 0; f < fcount; ++f) {
								resultDatas[f] = colDatas[f].get(seqs, 0, curCount - 1, false);
							}
							
							resultVals[k] = new PureTable(ds, resultDatas);
						} else {
							resultVals[k] = new PureTable(ds);
						}
					}
				}
				
				return new Sequence(resultArray);
			} else {
				// seqs[k] keeps the first row whose value is k and stays 0 when no row maps to k.
				// Example: values 2, 1, 2 with n = 3 give seqs[1] = 2, seqs[2] = 1 and seqs[3] =
				// 0. The columns are then gathered over seqs[1..n], giving one result row per
				// group in group order.
				int []seqs = new int[n + 1];
				for (int i = 1; i <= valSize; ++i) {
					if (valArray.isNull(i)) {
						continue;
					}

					int index = valArray.getInt(i);
					if (index > 0 && index <= n && seqs[index] == 0) {
						seqs[index] = i;
					}
				}
				
				IArray []colDatas = this.colDatas;
				int fcount = colDatas.length;
				IArray []resultDatas = new IArray[fcount];
				for (int f = 0; f < fcount; ++f) {
					resultDatas[f] = colDatas[f].get(seqs, 1, n, true);
				}
				
				return new PureTable(ds, resultDatas);
			}
		} else if (isPos) {
			// With 'p' and 'a', each group lists the row numbers that mapped to it, in row order.
			if (isAll) {
				Sequence[] resultVals = new Sequence[n];
				for (int i = 0; i < n; ++i) {
					resultVals[i] = new Sequence(4);
				}

				if (isRepeat) {
					for (int i = 1; i <= valSize; ++i) {
						Object val = valArray.get(i);
						if (val instanceof Sequence) {
							IArray posArray = ((Sequence) val).getMems();
							int count = posArray.size();
							
							for (int p = 1; p <= count; ++p) {
								int index = posArray.getInt(p);
								if (index > 0 && index <= n) {
									resultVals[index - 1].add(ObjectCache.getInteger(i));
								}
							}
						} else if (val != null) {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntSeries"));
						}
					}
				} else {
					for (int i = 1; i <= valSize; ++i) {
						if (valArray.isNull(i)) {
							continue;
						}

						int index = valArray.getInt(i);
						if (index > 0 && index <= n) {
							resultVals[index - 1].add(ObjectCache.getInteger(i));
						}
					}
				}

				return new Sequence(resultVals);
			} else {
				Object[] resultVals = new Object[n + 1];
				ObjectArray resultArray = new ObjectArray(resultVals, n);
				// Without 'a', each group keeps only the first row number that mapped to it;
				// unused groups stay null.
				for (int i = 1; i <= valSize; ++i) {
					if (valArray.isNull(i)) {
						continue;
					}

					int index = valArray.getInt(i);
					if (index > 0 && index <= n && resultVals[index] == null) {
						resultVals[index] = ObjectCache.getInteger(i);
					}
				}

				return new Sequence(resultArray);
			}
		} else {
			if (isAll) {
				// Same grouping as the position branch, but the row views from getMems are
				// collected instead of numbers.
				IArray mems = getMems();
				Sequence[] resultVals = new Sequence[n];
				for (int i = 0; i < n; ++i) {
					resultVals[i] = new Sequence(4);
				}

				if (isRepeat) {
					for (int i = 1; i <= valSize; ++i) {
						Object val = valArray.get(i);
						if (val instanceof Sequence) {
							IArray posArray = ((Sequence) val).getMems();
							int count = posArray.size();
							
							for (int p = 1; p <= count; ++p) {
								int index = posArray.getInt(p);
								if (index > 0 && index <= n) {
									resultVals[index - 1].add(mems.get(i));
								}
							}
						} else if (val != null) {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntSeries"));
						}
					}
				} else {
					for (int i = 1; i <= valSize; ++i) {
						if (valArray.isNull(i)) {
							continue;
						}

						int index = valArray.getInt(i);
						if (index > 0 && index <= n) {
							resultVals[index - 1].add(mems.get(i));
						}
					}
				}

				return new Sequence(resultVals);
			} else {
				Object[] resultVals = new Object[n + 1];
				ObjectArray resultArray = new ObjectArray(resultVals, n);
				IArray mems = getMems();

				for (int i = 1; i <= valSize; ++i) {
					if (valArray.isNull(i)) {
						continue;
					}

					int index = valArray.getInt(i);
					if (index > 0 && index <= n && resultVals[index] == null) {
						resultVals[index] = mems.get(i);
					}
				}

				return new Sequence(resultArray);
			}
		}
	}

	public IGroupsResult getGroupsResult(Expression[] exps, String[] names, Expression[] calcExps, String[] calcNames, String opt, Context ctx) {
		// Supplies the column-oriented GroupsResult from this package's op classes.
		return new GroupsResult(exps, names, calcExps, calcNames, opt, ctx);
	}

	public Table groups(Expression[] exps, String[] names, Expression[] calcExps, String[] calcNames, String opt, Context ctx) {
		// -1 means no hash capacity was given, so the 'z' path uses the environment default.
		return groups(exps, names, calcExps, calcNames, opt, ctx, -1);
	}

	public Table groups(Expression[] exps, String[] names, Expression[] calcExps, String[] calcNames, String opt,
			Context ctx, int hashCapacity) {
		// z选项时不使用多路游标
		if (opt != null && opt.indexOf('z') != -1) {
			// 'z' removes 'm' first, so the hash-split path below is taken instead of the cursor
			// path.
			opt = opt.replace("m", "");
		}
		
		// 数据量大并且有多核，采用多路游标
		if (opt != null && opt.indexOf('m') != -1) {
			// The multi-cursor path is used only with more rows than
			// MultithreadUtil.SINGLE_PROSS_COUNT and more than one parallel worker. Otherwise 'm'
			// stays in opt, and the single-threaded GroupsResult at the end does the work.
			int len = length();
			int parallelNum = Env.getParallelNum();
			if (len > MultithreadUtil.SINGLE_PROSS_COUNT && parallelNum > 1) {
				opt = opt.replace("m", "");
				ICursor cs = CursorUtil.cursor(this, parallelNum, opt, ctx);
				return cs.groups(exps, names, calcExps, calcNames, opt, ctx);
			}
		} else if (opt != null && opt.indexOf('z') != -1) {
			// 按哈希值分段，多线程分别分组后合并
			int capacity = hashCapacity > 0 ? hashCapacity : Env.getDefaultHashCapacity();
			// HashUtil may adjust the requested capacity, so the adjusted value is read back and
			// passed to every job.
			HashUtil hashUtil = new HashUtil(capacity);
			capacity = hashUtil.getCapacity();
			int parallelNum = Env.getParallelNum();
			GroupsJob2[] jobs = new GroupsJob2[parallelNum];
			int keyCount = exps.length;
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);
			Object key;
			IntArray hashValue;
			try {
				int len = length();
				// Hashes are computed once, in this thread with this table as Current, into a
				// 1-based array of len + 1 slots. With one key its value array is passed to the
				// jobs; with several keys the per-row hash codes are combined and the array of key
				// arrays is passed.
				int[] hash = new int[len + 1];
				if (keyCount == 1) {
					IArray array = exps[0].calculateAll(ctx);
					for (int i = 1; i <= len; ++i) {
						hash[i] = hashUtil.hashCode(array.hashCode(i));
					}
					key = array;
				} else {
					IArray[] arrays = new IArray[keyCount];
					int[] hashCodes = new int[keyCount];
					for (int k = 0; k < keyCount; ++k) {
						arrays[k] = exps[k].calculateAll(ctx);
					}

					for (int i = 1; i <= len; ++i) {
						for (int k = 0; k < keyCount; ++k) {
							hashCodes[k] = arrays[k].hashCode(i);
						}
						hash[i] = hashUtil.hashCode(hashCodes, keyCount);
					}
					key = arrays;
				}
				hashValue = new IntArray(hash, null, len);
			} finally {
				stack.pop();
			}
			ThreadPool pool = ThreadPool.newInstance(parallelNum);
			Table groupsResult = null;

			// Each job gets its own compute context and duplicated expressions, so no two threads
			// share a compute stack. All jobs share the key values and hashes; each gets its index
			// through setHashStart and the job count through setHashEnd.
			try {
				for (int i = 0; i < parallelNum; ++i) {
					// 每个线程使用独立的上下文
					Context tmpCtx = ctx.newComputeContext();
					Expression[] tmpExps = Operation.dupExpressions(
							exps, tmpCtx);
					Expression[] tmpCalcExps = Operation.dupExpressions(
							calcExps, tmpCtx);
					GroupsJob2 job = new GroupsJob2(this, key, hashValue,
							tmpExps, names, tmpCalcExps, calcNames, opt,
							tmpCtx, capacity);
					job.setHashStart(i);
					job.setHashEnd(parallelNum);
					jobs[i] = job;
					pool.submit(jobs[i]);
				}

				// Results are joined in job order: the first job's table becomes the result, and
				// later tables are appended with addAll. The pool is shut down in finally even if
				// a job fails.
				for (int i = 0; i < parallelNum; ++i) {
					jobs[i].join();
					if (i == 0) {
						groupsResult = jobs[i].getGroupsResult()
								.getResultTable();
					} else {
						Table t = jobs[i].getGroupsResult().getResultTable();
						groupsResult.addAll(t);
					}
				}
			} finally {
				pool.shutdown();
			}
			return groupsResult;
		}
		// Single-threaded path: all rows are pushed into one GroupsResult.
		GroupsResult groupsResult = new GroupsResult(exps, names, calcExps, calcNames, opt, ctx);
		groupsResult.push(this, ctx);
		return groupsResult.getResultTable();
	}

	public Sequence group(Expression exp, String opt, Context ctx) {
		// An empty table gives an empty Sequence for every option.
		if (length() == 0) {
			return new Sequence(0);
		}

		// 'o' groups adjacent equal values and 'n' treats each value as a group number; both are
		// handled here without the inherited grouping.
		if (opt != null) {
			if (opt.indexOf('o') != -1) {
				return groupSequential(exp, opt, ctx);
			} else if (opt.indexOf('n') != -1) {
				return groupByIndex(exp, opt, ctx);
			}
		}

		Sequence result = super.group(exp, opt, ctx);
		// With 'v', the options 's' or '1' give one flat result, which becomes a single PureTable
		// when not empty. Otherwise each group becomes its own PureTable, which needs each group
		// to carry a data structure.
		if (opt != null && opt.indexOf('v') != -1) {
			if (opt.indexOf('s') != -1 || opt.indexOf('1') != -1) {
				if (result.length() > 0) {
					result = new PureTable(result);
				}
			} else {
				IArray resultMems = result.getMems();
				int resultLen = resultMems.size();
				
				for (int i = 1; i <= resultLen; ++i) {
					Sequence seq = (Sequence) resultMems.get(i);
					resultMems.set(i, new PureTable(seq));
				}
			}
		}
		
		return result;
	}
	
	public Sequence group(Expression[] exps, String opt, Context ctx) {
		int keyCount = exps.length;
		// One key goes to the single-expression form, so 'o' and 'n' take effect only there.
		// Several keys use the inherited grouping, followed by the same 'v' conversion.
		if (keyCount == 1) {
			return group(exps[0], opt, ctx);
		}

		Sequence result = super.group(exps, opt, ctx);
		if (opt != null && opt.indexOf('v') != -1) {
			if (opt.indexOf('s') != -1 || opt.indexOf('1') != -1) {
				if (result.length() > 0) {
					result = new PureTable(result);
				}
			} else {
				IArray resultMems = result.getMems();
				int resultLen = resultMems.size();
				
				for (int i = 1; i <= resultLen; ++i) {
					Sequence seq = (Sequence) resultMems.get(i);
					resultMems.set(i, new PureTable(seq));
				}
			}
		}
		
		return result;
	}

	private Sequence groupSequential(Expression exp, String opt, Context ctx) {
		IArray valArray;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		try {
			valArray = exp.calculateAll(ctx);
		} finally {
			stack.pop();
		}

		int size = valArray.size();
		Sequence result = new Sequence(size / 4);
		int start = 1;
		// '0' skips leading rows whose value is null, and a table of only nulls gives an empty
		// Sequence. Nulls after the first non-null value are grouped like other values.
		if (opt.indexOf('0') != -1) {
			for (int i = 1; i <= size && valArray.isNull(i); ++i) {
				++start;
			}
			
			if (start > size) {
				return new Sequence(0);
			}
		}

		if (opt.indexOf('1') == -1) {
			// With 'v', each row is compared with the first row of its group. Each group is a
			// slice of the columns from start up to, but not including, the row that differs.
			// Example: values a, a, b, a give groups of rows 1-2, row 3 and row 4.
			if (opt.indexOf('v') != -1) {
				IArray [] srcArrays = colDatas;
				int fcount = srcArrays.length;
				int last = size + 1;
				
				for (int i = start + 1; i < last; ++i) {
					if (!valArray.isMemberEquals(start, i)) {
						IArray []resultArrays = new IArray[fcount];
						for (int f = 0; f < fcount; ++f) {
							resultArrays[f] = srcArrays[f].get(start, i);
						}
						
						PureTable group = new PureTable(ds, resultArrays);
						result.add(group);
						start = i;
					}
				}
				
				IArray []resultArrays = new IArray[fcount];
				for (int f = 0; f < fcount; ++f) {
					resultArrays[f] = srcArrays[f].get(start, last);
				}
				PureTable group = new PureTable(ds, resultArrays);
				result.add(group);
			} else {
				// Without 'v', each row is compared with the row before it, and groups are
				// sequences of row views.
				IArray mems = getMems();
				// 组表依次存放组的每行记录
				Sequence group = new Sequence();
				group.add(mems.get(start));
				result.add(group);

				for (int i = start + 1; i <= size; ++i) {
					if (valArray.isMemberEquals(i - 1, i)) {
						group.add(mems.get(i));
					} else {
						group = new Sequence();
						group.add(mems.get(i));
						result.add(group);
					}
				}
			}
		} else {
			// With '1', only the first row of each group is kept. With 'v' those rows are copied
			// into new arrays of the source types; otherwise their row views are collected.
			if (opt.indexOf('v') != -1) {
				IArray []srcArrays = colDatas;
				int fcount = srcArrays.length;
				IArray []resultArrays = new IArray[fcount];
				int initLen = size / 2;
				
				for (int f = 0; f < fcount; ++f) {
					resultArrays[f] = colDatas[f].newInstance(initLen);
					resultArrays[f].push(colDatas[f], start);
				}
				
				for (int i = start + 1; i <= size; ++i) {
					if (!valArray.isMemberEquals(i - 1, i)) {
						for (int f = 0; f < fcount; ++f) {
							resultArrays[f].add(colDatas[f], i);
						}
					}
				}
				
				result = new PureTable(ds, resultArrays);
			} else {
				IArray mems = getMems();
				result = new Sequence(size / 2);
				result.add(mems.get(start));

				for (int i = start + 1; i <= size; ++i) {
					if (!valArray.isMemberEquals(i - 1, i)) {
						result.add(mems.get(i));
					}
				}
			}
		}

		return result;
	}

	private Sequence groupByIndex(Expression exp, String opt, Context ctx) {
		IArray posArray;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		try {
			posArray = exp.calculateAll(ctx);
		} finally {
			stack.pop();
		}

		IArray mems = getMems();
		int size = posArray.size();
		Sequence result = new Sequence(size / 4);
		IArray resultMems = result.getMems();
		int len = 0;

		// A value above the highest group seen so far grows resultMems, filling the new slots with
		// empty sequences; values below 1 are skipped. Example: values 3, 1, 3 create three groups
		// on row 1; rows 1 and 3 go to group 3, row 2 goes to group 1, and group 2 stays empty.
		if (opt.indexOf('1') == -1) {
			for (int i = 1; i <= size; ++i) {
				int index = posArray.getInt(i);
				if (index > len) {
					resultMems.ensureCapacity(index);
					for (int j = len; j < index; ++j) {
						resultMems.add(new Sequence(7));
					}
					
					len = index;
				} else if (index < 1) {
					continue;
				}

				Sequence group = (Sequence)resultMems.get(index);
				group.add(mems.get(i));
			}

			// 's' joins the groups into one sequence, which 'v' turns into one PureTable. '0'
			// drops unused groups with deleteNull, and 'v' then turns each remaining group into a
			// PureTable.
			if (opt.indexOf('s') != -1) {
				result = result.conj(null);
				if (opt.indexOf('v') != -1 && result.length() > 0) {
					result = new PureTable(result);
				}
			} else if (opt.indexOf('0') != -1) {
				result.deleteNull(true);
				if (opt.indexOf('v') != -1) {
					int resultLen = resultMems.size();
					for (int i = 1; i <= resultLen; ++i) {
						Sequence seq = (Sequence) resultMems.get(i);
						resultMems.set(i, new PureTable(seq));
					}					
				}
			}
		} else {
			// With '1', each group keeps the first row that names it, and gap slots hold null; '0'
			// removes them through deleteNull.
			for (int i = 1; i <= size; ++i) {
				int index = posArray.getInt(i);
				if (index > len) {
					resultMems.ensureCapacity(index);
					for (int j = len; j < index; ++j) {
						resultMems.add(null);
					}
					
					len = index;
				} else if (index < 1) {
					continue;
				}

				if (resultMems.get(index) == null) {
					resultMems.set(index, mems.get(i));
				}
			}

			if (opt.indexOf('0') != -1) {
				result.deleteNull(false);
				
				if (opt.indexOf('v') != -1 && result.length() > 0) {
					result = new PureTable(result);
				}
			}
		}

		return result;
	}

	public Object maxp(Expression exp, String opt, Context ctx) {
		// ptop with -1 finds the positions of the largest value, skipping nulls. 'a' returns all
		// tied rows, and 'z' takes the last instead of the first. An empty table gives an empty
		// Sequence with 'a' and null otherwise.
		boolean bAll = false;
		boolean bLast = false;

		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				bAll = true;
			}

			if (opt.indexOf('z') != -1) {
				bLast = true;
			}
		}

		int len = length();
		if (len == 0) {
			return bAll ? new Sequence(0) : null;
		}

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			IArray array = exp.calculateAll(ctx);
			IntArray indexArray = array.ptop(-1, bAll, bLast, true);
			int resultSize = indexArray.size();
	
			if (resultSize == 0) {
				if (bAll) {
					return new Sequence();
				} else {
					return null;
				}
			}
	
			if (bAll) {
				IArray mems = getMems();
				Sequence result = new Sequence(resultSize);
	
				for (int i = 1; i <= resultSize; ++i) {
					result.add(mems.get(indexArray.getInt(i)));
				}
	
				return result;
			} else {
				return getMem(indexArray.getInt(1));
			}
		} finally {
			stack.pop();
		}
	}

	public Object minp(Expression exp, String opt, Context ctx) {
		// Like maxp, but ptop with 1 finds the smallest value, and '0' stops nulls from being
		// skipped.
		boolean bAll = false;
		boolean bLast = false;
		boolean ignoreNull = true;

		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				bAll = true;
			}

			if (opt.indexOf('z') != -1) {
				bLast = true;
			}

			if (opt.indexOf('0') != -1) {
				ignoreNull = false;
			}
		}

		int len = length();
		if (len == 0) {
			return bAll ? new Sequence(0) : null;
		}

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			IArray array = exp.calculateAll(ctx);
			IntArray indexArray = array.ptop(1, bAll, bLast, ignoreNull);
			int resultSize = indexArray.size();
			
			if (resultSize == 0) {
				if (bAll) {
					return new Sequence();
				} else {
					return null;
				}
			}
	
			if (bAll) {
				IArray mems = getMems();
				Sequence result = new Sequence(resultSize);
	
				for (int i = 1; i <= resultSize; ++i) {
					result.add(mems.get(indexArray.getInt(i)));
				}
	
				return result;
			} else {
				return getMem(indexArray.getInt(1));
			}
		} finally {
			stack.pop();
		}
	}

	public Sequence multiply(int k) {
		// Repeats all rows k times in order, each column keeping its array type. Example: rows a,
		// b with k = 3 give a, b, a, b, a, b; k = 0 gives an empty table with typed columns.
		int len = length();
		if (len == 0) {
			return new PureTable(ds);
		}

		int fcount = colDatas.length;
		IArray []resultArrays = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			IArray array = colDatas[f];
			resultArrays[f] = array.newInstance(len * k);
			for (int i = 0; i < k; ++i) {
				resultArrays[f].addAll(array);
			}
		}
		
		return new PureTable(ds, resultArrays);
	}

	public Object nvl(Expression exp, Context ctx) {
		// Evaluates the expression for all rows and applies Sequence.nvl to the result.
		return calc(exp, ctx).nvl();
	}

	public int pfindByKey(Object key, boolean isSorted) {
		// An empty table gives -1. With several keys, a sorted search returns the row found or
		// -low, the negative insertion position. Example: key values 1, 3, 5 and key 4 end with
		// low = 3 and return -3. An unsorted scan returns 0 when no row matches. With several keys
		// and a time key, the sorted and unindexed searches use the inherited pfindByKey.
		int len = length();
		if (len == 0) {
			return -1;
		}

		int []pks = ds.getPKIndex();
		if (pks == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		IArray []colDatas = this.colDatas;
		int keyCount = pks.length;
			
		if (isSorted) {
			if (keyCount == 1) {
				return colDatas[pks[0]].binarySearch(key);
			} else if (ds.getTimeKeyCount() > 0) {
				return super.pfindByKey(key, isSorted);
			}
	
			if (!(key instanceof Sequence)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
			}
	
			Sequence seq = (Sequence) key;
			if (seq.length() != keyCount) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
			}
	
			IArray keyMems = seq.getMems();
	
			int pos;
			int low = 1;
			int high = len;
			for (int cmp = 0; low <= high;) {
				pos = (low + high) >> 1;
				for (int k = 0; k < keyCount; ++k) {
					// Rows compare key by key against the sought sequence's values at 1-based
					// positions k + 1, and the first difference decides.
					cmp = colDatas[pks[k]].compareTo(pos, keyMems, k + 1);
					if (cmp != 0) {
						break;
					}
				}
	
				if (cmp < 0) {
					low = pos + 1;
				} else if (cmp > 0) {
					high = pos - 1;
				} else {
					return pos;
				}
			}
	
			return -low;
		} else if (indexTable != null) {
			// With an index table, one key is looked up directly. With a time key, the sequence
			// may hold all key values or one fewer, and a plain value is accepted only when the
			// table has exactly two keys. Any other shape raises engine.keyValCountNotMatch.
			if (keyCount == 1) {
				return indexTable.findPos(key);
			} else if (ds.getTimeKeyCount() > 0) {
				if (key instanceof Sequence) {
					Sequence seq = (Sequence) key;
					int valueCount = seq.length();

					if (valueCount != keyCount && valueCount != keyCount - 1) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
					}

					return indexTable.findPos(seq.toArray());
				} else if (keyCount == 2) {
					return indexTable.findPos(key);
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
				}
			} else if (!(key instanceof Sequence)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
			} else {
				Sequence seq = (Sequence) key;
				int valueCount = seq.length();

				if (valueCount == keyCount) {
					return indexTable.findPos(seq.toArray());
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
				}
			}
		} else {
			if (keyCount == 1) {
				return colDatas[pks[0]].firstIndexOf(key, 1);
			} else if (ds.getTimeKeyCount() > 0) {
				return super.pfindByKey(key, isSorted);
			}

			if (!(key instanceof Sequence)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
			}

			Sequence seq = (Sequence) key;
			if (seq.length() != keyCount) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.keyValCountNotMatch"));
			}

			Object []keyVals = seq.toArray();
			int pos, index = 1;

			// Each pass finds, key by key, the first row at or after pos holding that key's value,
			// and ends with 0 if a key is missing. If pos never moved, all keys matched at index.
			// Otherwise the earlier keys are rechecked at pos, and a mismatch restarts after pos.
			// Example: keys (a, b) over rows (a, x), (c, b), (a, b): pass 1 ends at row 2, where
			// the first key is c, and pass 2 from row 3 returns 3.
			while (index <= len) {
				pos = index;
				for (int k = 0; k < keyCount; ++k) {
					pos = colDatas[pks[k]].firstIndexOf(keyVals[k], pos);
					if (pos < 1) {
						return 0;
					}
				}

				if (pos == index) {
					return pos;
				}

				int count = keyCount - 1;
				boolean isMatch = true;
				for (int k = 0; k < count; ++k) {
					if (!colDatas[pks[k]].isEquals(pos, keyVals[k])) {
						index = pos + 1;
						isMatch = false;
						break;
					}
				}

				// 前面的键在pos处也相等，则pos即为所找的位置
				if (isMatch) {
					return pos;
				}
			}

			return 0;
		}
	}

	public Object pmax(Expression exp, String opt, Context ctx) {
		// Same search as maxp and minp but returns row numbers: one position, or with 'a' a
		// Sequence of all tied positions.
		if (length() == 0) {
			if (opt != null && opt.indexOf('a') != -1) {
				return new Sequence(0);
			} else {
				return null;
			}
		}

		boolean bAll = false;
		boolean bLast = false;

		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				bAll = true;
			}

			if (opt.indexOf('z') != -1) {
				bLast = true;
			}
		}

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			IArray array = exp.calculateAll(ctx);
			IntArray indexArray = array.ptop(-1, bAll, bLast, true);
			if (bAll) {
				return new Sequence(indexArray);
			} else {
				return indexArray.get(1);
			}
		} finally {
			stack.pop();
		}
	}

	/**
	 * '0' keeps nulls in the search for the smallest value.
	 */
	public Object pmin(Expression exp, String opt, Context ctx) {
		if (length() == 0) {
			if (opt != null && opt.indexOf('a') != -1) {
				return new Sequence(0);
			} else {
				return null;
			}
		}

		boolean bAll = false;
		boolean bLast = false;
		boolean ignoreNull = true;

		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				bAll = true;
			}

			if (opt.indexOf('z') != -1) {
				bLast = true;
			}
			
			if (opt.indexOf('0') != -1) {
				ignoreNull = false;
			}
		}

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			IArray array = exp.calculateAll(ctx);
			IntArray indexArray = array.ptop(1, bAll, bLast, ignoreNull);
			if (bAll) {
				return new Sequence(indexArray);
			} else {
				return indexArray.get(1);
			}
		} finally {
			stack.pop();
		}
	}

	public Object pselect(Expression exp, String opt, Context ctx) {
		// Only 'a' without 'b' is handled here: every row where the expression is true is returned
		// as its position. Other options use the inherited pselect.
		if (opt != null && opt.indexOf('a') != -1 && opt.indexOf('b') == -1) {
			int size = length();
			if (size == 0) {
				return new Sequence(0);
			} else if (exp == null) {
				return new Sequence(1, length());
			}

			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);
			
			try {
				IArray array = exp.calculateAll(ctx);
				// count() sizes the result, and rows are kept where isTrue holds.
				int count = array.count();
				if (count == 0) {
					return new Sequence(0);
				} else {
					ObjectArray resultArray = new ObjectArray(count);
					for (int i = 1; i <= size; ++i) {
						if (array.isTrue(i)) {
							resultArray.push(ObjectCache.getInteger(i));
						}
					}

					return new Sequence(resultArray);
				}
			} finally {
				stack.pop();
			}
		} else {
			return super.pselect(exp, opt, ctx);
		}
	}

	public Object pselect(Expression []fltExps, Object []vals, String opt, Context ctx) {
		// 'a' returns all matches and 'z' the last one. 'b' binary-searches rows sorted by the
		// filter values, and 's' does the same but returns an insertion position on a miss. On a
		// miss, 'n' returns length + 1 and '0' returns zero.
		boolean isAll = false;
		boolean isLast = false;
		boolean isSorted = false;
		boolean isInsertPos = false;
		boolean isN = false;
		boolean isZero = false;

		if (opt != null) {
			if (opt.indexOf('a') != -1) {
				isAll = true;
			}
			
			if (opt.indexOf('z') != -1) {
				isLast = true;
			}

			if (opt.indexOf('b') != -1) {
				isSorted = true;
			}

			if (opt.indexOf('s') != -1) {
				isSorted = true;
				isInsertPos = true;
			}

			if (opt.indexOf('n') != -1) {
				isN = true;
			}

			if (opt.indexOf('0') != -1) {
				isZero = true;
			}
		}

		int len = length();
		// For an empty table the first matching choice wins, in this order: 's' gives -1, '0'
		// gives 0, 'n' gives 1, 'a' gives an empty Sequence, and otherwise null.
		if (len == 0) {
			if (isInsertPos) {
				return -1;
			} else if (isZero) {
				return ObjectCache.getInteger(0);
			} else if (isN) {
				return ObjectCache.getInteger(1);
			} else if (isAll) {
				return new Sequence(0);
			} else {
				return null;
			}
		}

		int colCount = fltExps.length;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		IArray[] arrays = new IArray[colCount];
		try {
			for (int c = 0; c < colCount; ++c) {
				arrays[c] = fltExps[c].calculateAll(ctx);
			}
		} finally {
			stack.pop();
		}

		// The binary search stops at any matching row and then widens: toward row 1 for the first
		// match unless only the last is wanted, and toward the end for the last. Example: for
		// values 1, 2, 2, 2, 3 and key 2, the search hits row 3 and widens to rows 2 through 4.
		// 'a' gives 2, 3, 4, and with 'z' gives 4, 3, 2.
		if (isSorted) {
			int pos = -1;
			int low = 1;
			int high = len;

			for (int cmp, mid; low <= high;) {
				mid = (low + high) >> 1;
				cmp = 0;

				for (int c = 0; c < colCount; ++c) {
					cmp = arrays[c].compareTo(mid, vals[c]);
					if (cmp != 0) {
						break;
					}
				}

				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					pos = mid;
					break;
				}
			}

			// On a miss 'a' takes precedence, then 's' with -low, then '0', then 'n' with length +
			// 1, and otherwise null.
			if(pos == -1) {
				if(isAll) {
					return new Sequence(0);
				} else if(isInsertPos) {
					return -low;
				} else if(isZero) {
					return ObjectCache.getInteger(0);
				} else if (isN) {
					return ObjectCache.getInteger(len + 1);
				} else {
					return null;
				}
			} else {
				// 向前后两边寻找结果
				int first = pos;
				int last = pos;

				if (isAll || !isLast) {
					l:for (; first > 1; --first) {
						for (int c = 0; c < colCount; ++c) {
							if (!arrays[c].isEquals(first - 1, vals[c])) {
								break l;
							}
						}
					}
				}

				if (isAll || isLast) {
					l:for (; last < len; ++last) {
						for (int c = 0; c < colCount; ++c) {
							if (!arrays[c].isEquals(last + 1, vals[c])) {
								break l;
							}
						}
					}
				}

				if (isAll) {
					Sequence result = new Sequence(last - first + 1);
					IArray resultMems = result.getMems();

					if (isLast) {
						for (; last >= first; --last) {
							resultMems.add(ObjectCache.getInteger(last));
						}
					} else {
						for (; first <= last; ++first) {
							resultMems.add(ObjectCache.getInteger(first));
						}
					}

					return result;
				} else {
					return ObjectCache.getInteger(isLast ? last : first);
				}
			}
		} else {
			// Without sorting, rows are scanned from the end when 'z' is set and from the start
			// otherwise. A row matches when every filter column equals its value. 'a' collects
			// matches in scan order, so 'a' with 'z' lists them from last to first.
			Sequence result = isAll ? new Sequence() : null;

			if (isLast) {
				for (int i = len; i > 0; --i) {
					int c = 0;
					while (true) {
						if (c < colCount) {
							if (arrays[c].isEquals(i, vals[c])) {
								++c;
								continue;
							}
						} else if (!isAll) {
							return i;
						} else {
							result.add(i);
						}
						
						break;
					}
				}
			} else {
				for (int i = 1; i <= len; ++i) {
					int c = 0;
					while (true) {
						if (c < colCount) {
							if (arrays[c].isEquals(i, vals[c])) {
								++c;
								continue;
							}
						} else if (!isAll) {
							return i;
						} else {
							result.add(i);
						}
						
						break;
					}
				}
			}

			if (isAll) {
				return result;
			} else if (isZero) {
				return ObjectCache.getInteger(0);
			} else if (isN) {
				return ObjectCache.getInteger(len + 1);
			} else {
				return null;
			}
		}
	}

	public Object ptop(int count, Expression exp, String opt, Context ctx) {
		int len = length();
		if (len == 0 || count == 0) {
			return null;
		}

		// A constant expression ties every row, so the answer comes from row order. A positive
		// count takes the first count rows, capped at the length; a negative count takes the last
		// -count rows. With '1' the answer is row 1 or the last row. Example: 5 rows and count -2
		// start at 5 - 2 + 1 = 4, giving rows 4 and 5. An empty table or count 0 gives null.
		if (exp.isConstExpression()) {
			if ((opt != null && opt.indexOf('1') != -1)) {
				if (count > 0) {
					return ObjectCache.getInteger(1);
				} else {
					return ObjectCache.getInteger(len);
				}
			} else {
				if (count > 0) {
					if (count > len) {
						count = len;
					}

					IntArray result = new IntArray(count);
					for (int i = 1; i <= count; ++i) {
						result.pushInt(i);
					}

					return new Sequence(result);
				} else { // 负数
					IntArray result = new IntArray(-count);
					
					int i = len + count + 1;
					if (i < 1) {
						i = 1;
					}
					
					for (; i <= len; ++i) {
						result.pushInt(i);
					}

					return new Sequence(result);
				}
			}
		} else {
			boolean bAll = true;
			boolean ignoreNull = true;
			boolean isRank = false;
			boolean isDistinct = false;
			
			if (opt != null) {
				// '1' asks for a single position and '0' keeps nulls. 'i' ranks with distinct
				// values and 'r' ranks plainly. Otherwise ptop picks by count, as pmax and pmin
				// use it with -1 and 1.
				if (opt.indexOf('1') != -1) {
					bAll = false;
				}
				
				if (opt.indexOf('0') != -1) {
					ignoreNull = false;
				}
				
				if (opt.indexOf('i') != -1) {
					isRank = true;
					isDistinct = true;
				} else if (opt.indexOf('r') != -1) {
					isRank = true;
				}
			}
	
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);
			
			try {
				IArray array = exp.calculateAll(ctx);
				IntArray indexArray;
				if (isRank) {
					indexArray = array.ptopRank(count, ignoreNull, isDistinct);
				} else {
					indexArray = array.ptop(count, bAll, false, ignoreNull);
				}

				if (bAll) {
					return new Sequence(indexArray);
				}
				else {
					return indexArray.get(1);
				}
			} finally {
				stack.pop();
			}
		}
	}

	public void reserve(int start, int end) {
		// start and end are 1-based and inclusive; 0 means the first or last row, and negatives
		// count from the end. Example: 10 rows with start -3 and end 0 keep rows 8 through 10. An
		// end past the table is cut to the last row. An end before start removes all rows and also
		// drops mems. Keeping the whole table changes nothing.
		int size = length();
		if (size == 0) {
			return;
		}
		
		if (start == 0) {
			start = 1;
		} else if (start < 0) {
			start += size + 1;
			if (start < 1) {
				start = 1;
			}
		}
		
		if (end == 0) {
			end = size;
		} else if (end < 0) {
			end += size + 1;
		} else if (end > size) {
			end = size;
		}
		
		if (end < start) {
			colDatas = null;
			mems = null;
		} else if (start != 1 || end != size) {
			// mems, when present, is trimmed to the same range so it stays the same length as the
			// columns.
			if (mems != null) {
				mems.reserve(start, end);
			}
			
			for (IArray array : colDatas) {
				array.reserve(start, end);
			}
		}
	}

	public void reset() {
		// Dropping mems lifts the checkModifiable block; the columns are emptied but kept, so
		// their array types stay.
		mems = null;
		if (length() > 0) {
			for (IArray array : colDatas) {
				array.clear();
			}
		}
	}

	public Sequence rvs() {
		// Reverses the row order of every column into a new table; an empty table gives a plain
		// row-based Table.
		if (length() == 0) {
			return new Table(ds);
		} else {
			int fcount = colDatas.length;
			IArray []resultDatas = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				resultDatas[f] = colDatas[f].rvs();
			}
			
			return new PureTable(ds, resultDatas);
		}
	}

	public Object select(Expression exp, String opt, Context ctx) {
		// 'm' runs in parallel and '1' uses the inherited select. 'b' treats the expression as a
		// comparison over sorted rows instead of a condition. 'z' reverses the order in the range
		// search. 'v' or 'i' return a PureTable instead of a Sequence of row views.
		boolean isForward = true;
		boolean isBool = true;
		boolean isTable = false;
		
		if (opt != null) {
			if (opt.indexOf('m') != -1) {
				return ParallelUtil.select(this, exp, opt, ctx);
			} else if (opt.indexOf('1') != -1) {
				return super.select(exp, opt, ctx);
			}
			
			if (opt.indexOf('z') != -1) {
				isForward = false;
			}

			if (opt.indexOf('b') != -1) {
				isBool = false;
			}
			
			if (opt.indexOf('v') != -1 || opt.indexOf('i') != -1) {
				isTable = true;
			}
		}

		// With a table result, an empty table or a null expression returns this table itself.
		// Otherwise the result is an empty Sequence, or a copy of the row-view array.
		int len = length();
		if (len == 0) {
			if (isTable) {
				return this;
			} else {
				return new Sequence(0);
			}
		} else if (exp == null) {
			if (isTable) {
				return this;
			} else {
				IArray array = getMems().dup();
				return new Sequence(array);
			}
		} else if (isBool) {
			// The condition is evaluated for all rows and used as a mask, either on each column or
			// on the row views.
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);
			
			IArray signArray;
			try {
				signArray = exp.calculateAll(ctx);
			} finally {
				stack.pop();
			}

			if (isTable) {
				int fcount = colDatas.length;
				IArray []resultDatas = new IArray[fcount];
				
				for (int f = 0; f < fcount; ++f) {
					resultDatas[f] = colDatas[f].select(signArray);
				}
				
				return new PureTable(ds, resultDatas);
			} else {
				IArray mems = getMems();
				IArray resultArray = new ObjectArray(signArray.count());

				for (int i = 1; i <= len; ++i) {
					if (signArray.isTrue(i)) {
						resultArray.push(mems.get(i));
					}
				}

				return new Sequence(resultArray);
			}
		} else {
			// The inherited binarySelect may answer the comparison with regions of row numbers
			// whose ends are inclusive, as the totals end - start + 1 show. When it gives null,
			// the range search below is used instead.
			Regions regions = binarySelect(exp.getHome(), ds, ctx);
			if (regions == null) {
				return selectRange(exp, isForward, isTable, ctx);
			}

			if (isTable) {
				ArrayList<Region> list = regions.getRegionList();
				if (list.size() == 1) {
					Region region = list.get(0);
					// A single region is one slice, and passing region.end + 1 gives the slice its
					// exclusive end.
					return get(region.start, region.end + 1);
				} else {
					int total = 0;
					for (Region region : list) {
						total += region.end - region.start + 1;
					}
					
					int fcount = colDatas.length;
					IArray []resultDatas = new IArray[fcount];
					
					for (int f = 0; f < fcount; ++f) {
						IArray array = colDatas[f];
						// Several regions are copied, region by region in list order, into arrays
						// of each column's type sized to the total count.
						IArray resultArray = array.newInstance(total);
						resultDatas[f] = resultArray;

						for (Region region : list) {
							for (int n = region.start, end = region.end; n <= end; ++n) {
								resultArray.push(array, n);
							}
						}
					}
					
					return new PureTable(ds, resultDatas);
				}
			} else {
				ArrayList<Region> list = regions.getRegionList();
				int total = 0;
				
				for (Region region : list) {
					total += region.end - region.start + 1;
				}
				
				IArray mems = getMems();
				IArray resultArray = new ObjectArray(total);

				for (Region region : list) {
					for (int i = region.start, end = region.end; i <= end; ++i) {
						resultArray.push(mems.get(i));
					}
				}

				return new Sequence(resultArray);
			}
		}
	}

	private Sequence selectRange(Expression exp, boolean isForward, boolean isTable, Context ctx) {
		// Expects the expression to give a number per row that rises with row order: negative
		// before the wanted range, 0 inside it, positive after. If row 1 is already positive or
		// the last row negative, nothing matches. Equal ends can only both be 0 here, so every row
		// matches.
		int size = length();
		int first = 0;
		int last = 0;
		Object objFirst, objLast;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			current.setCurrent(1);
			objFirst = exp.calculate(ctx);

			current.setCurrent(size);
			objLast = exp.calculate(ctx);
			
			if ((objFirst instanceof Number) && (objLast instanceof Number)) {
				double valFirst = ((Number) objFirst).doubleValue();
				double valLast = ((Number) objLast).doubleValue();
				if (valFirst > 0 || valLast < 0) {
					return new PureTable(ds); 
				}

				if (valFirst == valLast) {
					first = 1;
					last = size;
				} else {
					// A binary search finds any row with 0, then walks outward to the first and
					// last zero. Example: for values -2, -1, 0, 0, 1 the search hits row 3, and
					// the walk stops before row 2 and after row 4, so rows 3 and 4 match. A
					// non-number raises engine.needIntExp.
					int pos = -1;
					int low = 1;
					int high = size;

					while (low <= high) {
						int i = (low + high) >> 1;
						current.setCurrent(i);
						Object obj = exp.calculate(ctx);

						if (obj instanceof Number) {
							double value = ((Number)obj).doubleValue();
							if (value < 0) {
								low = i + 1;
							} else if (value > 0) {
								high = i - 1;
							} else {
								pos = i;
								break;
							}
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
					}

					if(pos == -1) {
						return new PureTable(ds);
					}

					for (first = pos; first > 1; --first) {
						current.setCurrent(first - 1);
						Object obj = exp.calculate(ctx);

						if (obj instanceof Number) {
							if (((Number)obj).doubleValue() != 0) {
								break;
							}
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
					}

					for (last = pos; last < size; ++last) {
						current.setCurrent(last + 1);
						Object obj = exp.calculate(ctx);

						if (obj instanceof Number) {
							if (((Number)obj).doubleValue() != 0) {
								break;
							}
						} else {
							MessageManager mm = EngineMessage.get();
							throw new RQException(mm.getMessage("engine.needIntExp"));
						}
					}
				}
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.needIntExp"));
			}
		} finally {
			stack.pop();
		}

		// A forward result is a slice; with 'z' the rows are copied from last to first into new
		// arrays of each column's type.
		if (isTable) {
			if (isForward) {
				return get(first, last + 1);
			} else {
				int fcount = colDatas.length;
				IArray []resultDatas = new IArray[fcount];
				int total = last - first + 1;
				
				for (int i = 0; i < fcount; ++i) {
					IArray array = colDatas[i];
					IArray resultArray = array.newInstance(total);
					resultDatas[i] = resultArray;
					
					for (int n = last; n >= first; --n) {
						resultArray.push(array, n);
					}
				}
				
				return new PureTable(ds, resultDatas);
			}
		} else {
			// A Sequence result takes the row views in the same forward or reverse order.
			IArray mems = getMems();
			IArray resultArray = new ObjectArray(last - first + 1);

			if (isForward) {
				for (; first <= last; ++first) {
					resultArray.push(mems.get(first));
				}
			} else {
				for (; last >= first; --last) {
					resultArray.push(mems.get(last));
				}
			}

			return new Sequence(resultArray);
		}
	}
	
	public Object select(Expression[] fltExps, Object[] vals, String opt, Context ctx) {
		// 'm' runs in parallel, and '1', 'z', 'r' and 'c' use the inherited select. 'b' searches
		// sorted rows, and 'v' or 'i' return a PureTable.
		boolean isSorted = false;
		boolean isTable = false;

		if (opt != null) {
			if (opt.indexOf('m') != -1) {
				return ParallelUtil.select(this, fltExps, vals, opt, ctx);
			} else if (opt.indexOf('1') != -1 || opt.indexOf('z') != -1
					|| opt.indexOf('r') != -1 || opt.indexOf('c') != -1) {
				return super.select(fltExps, vals, opt, ctx);
			}

			if (opt.indexOf('b') != -1) {
				isSorted = true;
			}
			
			if (opt.indexOf('v') != -1 || opt.indexOf('i') != -1) {
				isTable = true;
			}
		}

		int len = length();
		if (len == 0) {
			if (isTable) {
				return this;
			} else {
				return new Sequence(0);
			}
		}

		Object flt;
		int fltCount = fltExps.length;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		try {
			// The sorted search evaluates the filters row by row with setCurrent and compares them
			// in order with Variant.compare. It then widens from the hit to the first and last
			// rows whose filters all equal the values. A miss returns an empty row-based Table of
			// ds.
			if (isSorted) {
				int pos = -1;
				int low = 1;
				int high = len;

				for (int cmp, mid; low <= high;) {
					mid = (low + high) >> 1;
					current.setCurrent(mid);
					cmp = 0;

					for (int c = 0; c < fltCount; ++c) {
						flt = fltExps[c].calculate(ctx);
						if ((cmp = Variant.compare(flt, vals[c], true)) != 0) {
							break;
						}
					}

					if (cmp < 0) {
						low = mid + 1;
					} else if (cmp > 0) {
						high = mid - 1;
					} else {
						pos = mid;
						break;
					}
				}

				if(pos == -1) {
					return new Table(ds);
				}

				int first = pos;
				l:for (; first > 1; --first) {
					current.setCurrent(first - 1);
					for (int c = 0; c < fltCount; ++c) {
						flt = fltExps[c].calculate(ctx);
						if (!Variant.isEquals(flt, vals[c])) {
							break l;
						}
					}
				}

				int last = pos;
				l:for (; last < len; ++last) {
					current.setCurrent(last + 1);
					for (int c = 0; c < fltCount; ++c) {
						flt = fltExps[c].calculate(ctx);
						if (!Variant.isEquals(flt, vals[c])) {
							break l;
						}
					}
				}
				
				if (isTable) {
					return get(first, last + 1);
				} else {
					IArray mems = getMems();
					IArray resultArray = new ObjectArray(last - first + 1);
		
					for (; first <= last; ++first) {
						resultArray.push(mems.get(first));
					}
		
					return new Sequence(resultArray);
				}
			} else {
				// The first filter is evaluated for all rows and turned into a BoolArray with
				// calcRelation. Each later filter is evaluated with that mask passed in, and its
				// relation is folded into the same BoolArray by calcRelations, so one mask ends up
				// holding all the conditions.
				BoolArray boolArray = null;
				
				for (int i = 0; i < fltCount; ++i) {
					if (boolArray == null) {
						IArray array = fltExps[i].calculateAll(ctx);
						boolArray = array.calcRelation(vals[i], 1);
					} else {
						IArray array = fltExps[i].calculateAll(ctx, boolArray, true);
						array.calcRelations(vals[i], 1, boolArray, true);
					}
				}

				if (isTable) {
					int fcount = colDatas.length;
					IArray []resultDatas = new IArray[fcount];
					
					for (int i = 0; i < fcount; ++i) {
						resultDatas[i] = colDatas[i].select(boolArray);
					}
					
					return new PureTable(ds, resultDatas);
				} else {
					IArray mems = getMems();
					IArray resultArray = new ObjectArray(boolArray.count());
	
					for (int i = 1; i <= len; ++i) {
						if (boolArray.isTrue(i)) {
							resultArray.push(mems.get(i));
						}
					}
	
					return new Sequence(resultArray);
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	public Sequence split(int pos) {
		// Applies IArray.split at pos to every column and wraps the returned arrays with the same
		// data structure.
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			resultDatas[f] = colDatas[f].split(pos);
		}
		
		return new PureTable(ds, resultDatas);
	}

	public Sequence split(int from, int to) {
		// The same, with a from/to range for each column.
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			resultDatas[f] = colDatas[f].split(from, to);
		}
		
		return new PureTable(ds, resultDatas);
	}
	
	public Object top(int count, Expression[] exps, String opt,
			Context ctx, boolean getPos) {
		// Rows with a null in any key expression never enter the result. For counts other than 1
		// and -1, a MinHeap bounded to |count| entries orders positions with
		// ArraysMemberComparator over the key arrays. DescComparator reverses that comparator when
		// count is negative. The kept positions are then sorted with the same comparator. An empty
		// table or count 0 gives null.
		int len = length();
		if (len == 0 || count == 0) {
			return null;
		}

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		int fcount = exps.length;
		IArray []arrays = new IArray[fcount];
		try {
			for (int f = 0; f < fcount; ++f) {
				arrays[f] = exps[f].calculateAll(ctx);
			}
		} finally {
			stack.pop();
		}

		boolean isAll = opt == null || opt.indexOf('1') == -1;
		if (count != 1 && count != -1) {
			// count为负数时使用逆序比较器
			Comparator<Object> o = new ArraysMemberComparator(arrays);
			if (count < 0) {
				count = -count;
				o = new DescComparator(o);
			}

			MinHeap heap = new MinHeap(count, o);
			for (int i = 1; i <= len; ++i) {
				int f;
				for (f = 0; f < fcount; ++f) {
					if (arrays[f].isNull(i)) {
						break;
					}
				}

				if (f == fcount) {
					heap.insert(ObjectCache.getInteger(i));
				}
			}

			// 堆中的位置按比较器排序
			int size = heap.size();
			Object[] positions = heap.toArray();
			Arrays.sort(positions, o);

			// getPos returns the positions; otherwise the rows are gathered into a new PureTable.
			if (getPos) {
				Sequence result = new Sequence(size);
				for (int i = 0; i < size; ++i) {
					result.add(positions[i]);
				}

				return result;
			} else {
				int []ps = new int[size];
				for (int i = 0; i < size; ++i) {
					ps[i] = ((Number)positions[i]).intValue();
				}

				return get(ps);
			}
		} else if (isAll) {
			// For count 1 or -1 without '1', every row tied with the best is kept. The first row
			// with no null key starts the list. A row strictly better in the first differing key
			// replaces the list, and a row equal in all keys is added. Example: keys 3, 1, 2, 1
			// with count 1 give rows 2 and 4.
			IntArray posArray = new IntArray(8);
			
			// 查找第1个非空行
			int i = 1;
			for (; i <= len; ++i) {
				int f;
				for (f = 0; f < fcount; ++f) {
					if (arrays[f].isNull(i)) {
						break;
					}
				}

				if (f == fcount) {
					posArray.addInt(i);
					break;
				}
			}

			if (count == 1) {
				for (++i; i <= len; ++i) {
					int f;
					for (f = 0; f < fcount; ++f) {
						if (arrays[f].isNull(i)) {
							break;
						}

						int cmp = arrays[f].memberCompare(i, posArray.getInt(1));
						if (cmp < 0) {
							posArray.clear();
							posArray.addInt(i);
							break;
						} else if (cmp > 0) {
							break;
						}
					}

					if (f == fcount) {
						posArray.addInt(i);
					}
				}
			} else {
				for (++i; i <= len; ++i) {
					int f;
					for (f = 0; f < fcount; ++f) {
						if (arrays[f].isNull(i)) {
							break;
						}

						int cmp = arrays[f].memberCompare(i, posArray.getInt(1));
						// For count -1 the comparison is reversed, keeping the largest rows.
						if (cmp > 0) {
							posArray.clear();
							posArray.addInt(i);
							break;
						} else if (cmp < 0) {
							break;
						}
					}

					if (f == fcount) {
						posArray.addInt(i);
					}
				}
			}

			if (getPos) {
				return new Sequence(posArray);
			} else {
				return get(posArray);
			}
		} else {
			// With '1' only one position is tracked, so among tied rows the first wins. If no row
			// has all keys non-null, pos stays 0.
			int pos = 0;

			// 查找第1个非空行
			int i = 1;
			for (; i <= len; ++i) {
				int f;
				for (f = 0; f < fcount; ++f) {
					if (arrays[f].isNull(i)) {
						break;
					}
				}

				if (f == fcount) {
					pos = i;
					break;
				}
			}

			if (count == 1) {
				for (++i; i <= len; ++i) {
					int f;
					for (f = 0; f < fcount; ++f) {
						if (arrays[f].isNull(i)) {
							break;
						}
						
						int cmp = arrays[f].memberCompare(i, pos);
						if (cmp < 0) {
							pos = i;
							break;
						} else if (cmp > 0) {
							break;
						}
					}
				}
			} else {
				for (++i; i <= len; ++i) {
					int f;
					for (f = 0; f < fcount; ++f) {
						if (arrays[f].isNull(i)) {
							break;
						}
						
						int cmp = arrays[f].memberCompare(i, pos);
						if (cmp > 0) {
							pos = i;
							break;
						} else if (cmp < 0) {
							break;
						}
					}
				}
			}

			if (getPos) {
				return ObjectCache.getInteger(pos);
			} else {
				return get(pos);
			}
		}
	}
	
	public void trimToSize() {
		// Shrinks each column's storage when the table has rows.
		if (length() > 0) {
			for (IArray array : colDatas) {
				array.trimToSize();
			}
		}
	}

	public Object switchFk(Function function, String []fkNames, String[] timeNames, 
			Object []codes, Expression []exps, Expression []timeExps, String opt, Context ctx) {
		// Each code must be a Sequence, a ClusterMemoryTable or null. Any ClusterMemoryTable sends
		// all codes to SwitchRemote; otherwise Switch gets the sequences, with null codes left as
		// null entries.
		int count = codes.length;
		Sequence []seqs = new Sequence[count];
		boolean hasClusterTable = false;
		
		for (int i = 0; i < count; ++i) {
			if (codes[i] instanceof Sequence) {
				seqs[i] = (Sequence)codes[i];
			} else if (codes[i] instanceof ClusterMemoryTable) {
				hasClusterTable = true;
			} else if (codes[i] != null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("switch" + mm.getMessage("function.paramTypeError"));
			}
		}

		Object o;
		if (hasClusterTable) {
			o = new SwitchRemote(function, fkNames, codes, exps, opt);
		} else {
			o = new Switch(function, fkNames, timeNames, seqs, exps, timeExps, opt);
		}
		
		// The operation's result, cast to PureTable, replaces this table's structure and columns
		// in place. A null or empty result clears this table instead. Either way the method
		// returns this table.
		PureTable result = (PureTable)((Operation)o).process(this, ctx);
		if (result == null || result.length() == 0) {
			clear();
		} else {
			ds = result.ds;
			colDatas = result.colDatas;
		}
		
		return this;
	}
	
	public void switchFk(String fkName, Sequence code, Expression exp, String opt, Context ctx) {
		// Wraps the single key, code and expression into one-element arrays and runs the general
		// switch without a function or time keys.
		String []fkNames = new String[]{fkName};
		Object []codes = new Object[]{code};
		Expression []exps = new Expression[]{exp};
		PureTable result = (PureTable)switchFk(null, fkNames, null, codes, exps, null, opt, ctx);
		if (result == null || result.length() == 0) {
			clear();
		} else {
			ds = result.ds;
			colDatas = result.colDatas;
		}
	}
	
	public void setMems(IArray mems) {
		// A non-null mems makes checkModifiable refuse delete, clear with rows, and insert(pos,
		// val). add, addAll, append and newLast add views to it as rows are appended.
		this.mems = mems;
	}
	
	public void shift(int pos, int move) {
		// Always refused with pdm.unsupportedMethod.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "shift"));
	}
	
	public BaseRecord insert(int pos) {
		// Inserting an empty record is refused; rows are inserted by value through insert(pos,
		// val) or modify.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}
	
	public void insert(int pos, Object val) {
		// As in add, the record must use this very ds, and each field value is inserted at pos in
		// its column. The checkModifiable call guarantees mems is null, so no row views need
		// updating.
		checkModifiable();
		
		if (val instanceof BaseRecord && ((BaseRecord) val).dataStruct() == ds) {
			Object []values = ((BaseRecord) val).getFieldValues();
			int len = values.length;
			for (int i = 0; i < len; ++i) {
				colDatas[i].insert(pos, values[i]);
			}

			return;
		}

		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}
	
	public Sequence modify(int pos, Sequence src, boolean isInsert, String opt) {
		// Only inserting a compatible PureTable is supported. pos 0 appends at the end, and a
		// negative pos counts from the end. Example: with 4 rows, -1 becomes 4, while -6 becomes
		// -1 and is reported using the original -6.
		if (isInsert && src instanceof PureTable) {
			PureTable table = (PureTable) src;
			if (!table.ds.isCompatible(ds)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
			}
			
			if (pos == 0) {
				pos = length() + 1;
			} else if (pos < 0) {
				pos += length() + 1;
				if (pos < 1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(pos - length() - 1 + mm.getMessage("engine.indexOutofBound"));
				}
			}
			
			int fcount = colDatas.length;
			for (int f = 0; f < fcount; ++f) {
				colDatas[f].insertAll(pos, table.colDatas[f]);
			}
			
			return this;
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}
	
	public void set(int pos, Object val) {
		// Overwrites row pos with the record's values; the record must use this very ds.
		if (val instanceof BaseRecord && ((BaseRecord) val).dataStruct() == ds) {
			Object []values = ((BaseRecord) val).getFieldValues();
			int len = values.length;
			for (int i = 0; i < len; ++i) {
				colDatas[i].set(pos, values[i]);
			}

			return;
		}

		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "set"));
	}

	public BaseRecord newLast() {
		// A new row without values is refused.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "newLast"));
	}
	
	public BaseRecord newLast(Object[] initVals) {
		// Appends one value per column in field order and returns the new row's PureRecord. When
		// mems is absent, it is built for every row and stored, so checkModifiable then refuses
		// deletes and inserts until reset is called.
		int len = initVals.length;
		for (int i = 0; i < len; ++i) {
			colDatas[i].add(initVals[i]);
		}

		if (mems != null) {
			PureRecord r = new PureRecord(this, mems.size() + 1);
			mems.add(r);
			return r;
		} else {
			int size = colDatas[0].size();
			ObjectArray array = new ObjectArray(size);
			
			for (int i = 1; i <= size; ++i) {
				PureRecord r = new PureRecord(this, i);
				array.add(r);
			}
			
			mems = array;
			return (PureRecord) mems.get(size);
		}
	}

	public void newLast(IArray[] initVals, int row) {
		// Copies row `row` of each source array onto the end of the matching column; a view is
		// added only when mems already exists.
		int len = initVals.length;
		for (int i = 0; i < len; ++i) {
			colDatas[i].add(initVals[i], row);
		}

		if (mems != null) {
			PureRecord r = new PureRecord(this, mems.size() + 1);
			mems.add(r);
		}
	}
	
	public void alter(String[] fields) {
		// Keeps, reorders or adds fields by name. A name found in the old structure takes that
		// column array and the stored name; a new name leaves its slot null. An empty table ends
		// with colDatas null.
		DataStruct oldDs = ds;
		int newCount = fields.length;
		IArray[] arrays = null;

		if (length() > 0) {
			arrays = new IArray[newCount];
			for (int i = 0; i < newCount; ++i) {
				int index = oldDs.getFieldIndex(fields[i]);
				if (index != -1) {
					fields[i] = oldDs.getFieldName(index);
					arrays[i] = colDatas[index];
				}
			}
		}

		DataStruct newDs = oldDs.create(fields);
		colDatas = arrays;
		ds = newDs;
	}

	public void alter(String[] fields, String[] oldFields) {
		// oldFields[i], when given, names the existing field that becomes fields[i]; a null entry
		// means the field keeps its name. Column arrays move over without copying.
		if (fields == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("alter" + mm.getMessage("function.paramValNull"));
		}

		DataStruct oldDs = ds;
		int newCount = fields.length;
		IArray[] arrays = null;
		
		if (length() > 0) {
			arrays = new IArray[newCount];
			if (oldFields == null) {
				for (int i = 0; i < newCount; ++i) {
					int index = oldDs.getFieldIndex(fields[i]);
					arrays[i] = colDatas[index];
				}
			} else {
				for (int i = 0; i < newCount; ++i) {
					if (oldFields[i] == null) {
						int index = oldDs.getFieldIndex(fields[i]);
						arrays[i] = colDatas[index];
					} else {
						int index = oldDs.getFieldIndex(oldFields[i]);
						arrays[i] = colDatas[index];
					}
				}
			}
		}

		DataStruct newDs = oldDs.create(fields);
		colDatas = arrays;
		ds = newDs;
	}
	
	public Sequence insert(int pos, int count, String opt) {
		// Row-count and field-list insert forms are refused; rows can be added at a position only
		// through insert(pos, val) and modify.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}

	public void insert(int pos, Object[] values, String[] fields) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}

	public BaseRecord insert(int pos, Expression[] exps, String[] fields, Context ctx) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.unsupportedMethod", "insert"));
	}
	
	/**
	 * 根据布尔数组过滤数据，产生新例表
	 * @param signArray IArray 布尔数组
	 * @return 过滤后的例表
	 */
	public PureTable select(IArray signArray) {
		// A table with no columns gives an empty PureTable of the same ds; otherwise each column
		// is masked by the same boolean array.
		if (colDatas == null || colDatas[0] == null) {
			return new PureTable(ds);
		}
		
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int i = 0; i < fcount; ++i) {
			resultDatas[i] = colDatas[i].select(signArray);
		}
		
		return new PureTable(ds, resultDatas);
	}
	
	/**
	 * 例表转为按行存储的序表
	 * @return 序表
	 */
	public Table toRowTable() {
		// Builds a row-based Table with a duplicated data structure and one Record per row; the
		// records receive the column values but not the arrays.
		DataStruct ds = this.ds.dup();		
		int len = length();
		
		if (len == 0) {
			return new Table(ds);
		} else {
			IArray []colDatas = this.colDatas;
			int fcount = colDatas.length;
			Table result = new Table(ds, len);
			IArray mems = result.getMems();
			
			for (int i = 1; i <= len; ++i) {
				Record r = new Record(ds);
				mems.push(r);
				
				for (int f = 0; f < fcount; ++f) {
					r.setNormalFieldValue(f, colDatas[f].get(i));
				}
			}
			
			return result;
		}		
	}
	
	public IndexTable newIndexTable() {
		// The capacity defaults to the row count.
		return newIndexTable(length());
	}
	
	public IndexTable newIndexTable(int capacity) {
		// One time key gives a TimeIndexTable over the key fields. Otherwise a single key gives a
		// HashIndexTable and several keys a HashArrayIndexTable. No primary key raises ds.lessKey.
		int []pkIndex = ds.getPKIndex();
		if (pkIndex == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}
		
		if (ds.getTimeKeyCount() == 1) {
			return new TimeIndexTable(this, pkIndex, capacity);
		}
		
		if (pkIndex.length == 1) {
			HashIndexTable it = new HashIndexTable(capacity);
			it.create(this, pkIndex[0]);
			return it;
		} else {
			HashArrayIndexTable it = new HashArrayIndexTable(capacity);
			it.create(this, pkIndex);
			return it;
		}
	}
	
	public IndexTable newIndexTable(Expression exp, Context ctx) {
		return newIndexTable(exp, ctx, length());
	}
	
	public IndexTable newIndexTable(Expression exp, Context ctx, int capacity) {
		// A null expression falls back to the primary key index; otherwise a hash index is built
		// over the expression values.
		if (exp == null) {
			return newIndexTable(capacity);
		}

		HashIndexTable it = new HashIndexTable(capacity);
		it.create(this, exp, ctx);
		return it;
	}
	
	public IndexTable newIndexTable(int []fields, int capacity, String opt) {
		// One field uses a SeqIndexTable when ds.isSeqKey() holds or opt has 'n', and a hash index
		// otherwise. Several fields use a TimeIndexTable when ds has one time key, and a
		// HashArrayIndexTable otherwise. opt is passed on to the hash indexes.
		if (fields.length == 1) {
			if (ds.isSeqKey() || (opt != null && opt.indexOf('n') != -1)) {  
				return new SeqIndexTable(this, fields[0]);
			} else {
				HashIndexTable it = new HashIndexTable(capacity, opt);
				it.create(this, fields[0]);
				return it;
			}
		} else {
			if (ds.getTimeKeyCount() == 1) {
				return new TimeIndexTable(this, fields, capacity);
			}
			
			HashArrayIndexTable it = new HashArrayIndexTable(capacity, opt);
			it.create(this, fields);
			return it;
		}
	}
	
	public IndexTable newIndexTable(Expression []exps, Context ctx) {
		return newIndexTable(exps, ctx, length());
	}
	
	public IndexTable newIndexTable(Expression []exps, Context ctx, int capacity) {
		// A null list gives the primary key index, and one expression uses the single-expression
		// form. With one time key, expressions that match the primary key fields still get a
		// TimeIndexTable.
		if (exps == null) {
			return newIndexTable(capacity);
		}
		
		if (exps.length == 1) {
			return newIndexTable(exps[0], ctx, capacity);
		}

		if (ds.getTimeKeyCount() == 1) {
			int []pkIndex = ds.getPKIndex();
			if (ds.isSameFields(exps, pkIndex)) {
				return new TimeIndexTable(this, pkIndex, capacity);
			}
		}
		
		HashArrayIndexTable it = new HashArrayIndexTable(capacity);
		it.create(this, exps, ctx);
		return it;
	}

	public IndexTable newMergeIndexTable(Expression []exps, Context ctx) {
		// Without expressions the primary key columns are used directly; otherwise each expression
		// is evaluated for all rows with this table as Current.
		IArray []arrays;
		if (exps == null) {
			arrays = getPKArrays();
		} else {
			int count = exps.length;
			arrays = new IArray[count];
			
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(this);
			stack.push(current);

			try {
				for (int i = 0; i < count; ++i) {
					arrays[i] = exps[i].calculateAll(ctx);
				}
			} finally {
				stack.pop();
			}
		}
		
		return new MergeIndexTable(this, arrays);
	}

	public void finishGather1(Node[] gathers) {
		// Aggregate columns follow the key columns, so gather i belongs to column pkCount + i.
		// Example: 2 key fields and 3 gathers map to columns 2, 3 and 4. Only gathers reporting
		// needFinish1 replace their column.
		if (gathers == null || length() == 0) {
			return;
		}
		
		for (int i = 0, valCount = gathers.length, f = ds.getPKCount(); i < valCount; ++i, ++f) {
			if (gathers[i].needFinish1()) {
				colDatas[f] = gathers[i].finish1(colDatas[f]);
			}
		}
	}

	public void finishGather(Node[] gathers) {
		// Uses the same column mapping as finishGather1, for the final finish step.
		if (gathers == null || length() == 0) {
			return;
		}
		
		for (int i = 0, valCount = gathers.length, f = ds.getPKCount(); i < valCount; ++i, ++f) {
			if (gathers[i].needFinish()) {
				colDatas[f] = gathers[i].finish(colDatas[f]);
			}
		}
	}

	public Sequence sort(Expression exp, String loc, String opt, Context ctx) {
		// A loc, or any of 'u', 'n' or '0', uses the inherited sort. 'z' sorts descending, and 'v'
		// returns a PureTable instead of row views. Row numbers 1..len are sorted by
		// MultithreadUtil.sort with ArrayMemberComparator over the computed values, and the result
		// is gathered from them.
		boolean isTable = false;
		boolean isDesc = false;

		if (opt != null) {
			if (loc != null || opt.indexOf('u') != -1 ||
					opt.indexOf('n') != -1 || opt.indexOf('0') != -1) {
				return super.sort(exp, loc, opt, ctx);
			}
			
			if (opt.indexOf('z') != -1) {
				isDesc = true;
			}
			
			if (opt.indexOf('v') != -1) {
				isTable = true;
			}
		}

		if (length() == 0) {
			if (isTable) {
				return this;
			} else {
				return new Sequence(0);
			}
		}

		IArray valArray;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);

		try {
			valArray = exp.calculateAll(ctx);
		} finally {
			stack.pop();
		}

		Comparator<Object> o = new ArrayMemberComparator(valArray);
		if (isDesc) {
			o = new DescComparator(o);
		}

		int len = valArray.size();
		Integer[] positions = new Integer[len];
		for (int i = 0; i < len; ++i) {
			positions[i] = ObjectCache.getInteger(i + 1);
		}

		MultithreadUtil.sort(positions, 0, len, o);
		
		if (isTable) {
			int []index = new int[len];
			for (int i = 0; i < len; ++i) {
				index[i] = positions[i];
			}
			
			int fcount = colDatas.length;
			IArray []resultDatas = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				resultDatas[f] = colDatas[f].get(index);
			}
			return new PureTable(ds, resultDatas);
		} else {
			IArray mems = getMems();
			IArray resultArray = new ObjectArray(len);
	
			for (int i = 0; i < len; ++i) {
				resultArray.push(mems.get(positions[i]));
			}
	
			return new Sequence(resultArray);
		}
	}
	
	public void sortFields(int []colIndex) {
		// Sorts this table in place by the listed 0-based field indexes, compared in the order
		// given. The sorted positions are computed once and each column is replaced by its
		// gathered copy, so all columns move together.
		if (length() == 0) {
			return;
		}
		
		int fcount = colIndex.length;
		IArray []arrays = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			arrays[f] = colDatas[colIndex[f]];
		}
		
		Comparator<Object> comparator = new ArraysMemberComparator(arrays);
		int len = arrays[0].size();
		Integer[] positions = new Integer[len];
		for (int i = 0; i < len; ++i) {
			positions[i] = ObjectCache.getInteger(i + 1);
		}

		MultithreadUtil.sort(positions, 0, len, comparator);
		
		int []index = new int[len];
		for (int i = 0; i < len; ++i) {
			index[i] = positions[i];
		}
		
		for (int i = 0; i < colDatas.length; ++i) {
			colDatas[i] = colDatas[i].get(index);
		}
	}
	
	public ICursor cursor() {
		// Cursors read this table through PureMemoryCursor, over all rows or from start to end.
		return new PureMemoryCursor(this);
	}
	
	public ICursor cursor(int start, int end) {
		return new PureMemoryCursor(this, start, end);
	}
	
	public Sequence memory(String option) {
		// 'o' wraps this table itself. Otherwise the table from derive("o") is wrapped; it has its
		// own copy of the data structure but the same column arrays.
		PureTable srcTable = this;
		if (option != null && option.indexOf('o') != -1) {
			return new PureMemoryTable(srcTable);
		} else {
			PureTable table = (PureTable) srcTable.derive("o");
			return new PureMemoryTable(table);
		}
	}

	public Sequence Join(Expression[][] exps, Sequence[] codes, Expression[][] dataExps, Expression[][] newExps, String[][] newNames, String opt, Context ctx) {
		// Runs the column-oriented Join operation over this table with no function.
		Join join = new Join(null, exps, codes, dataExps, newExps, newNames, opt);
		return join.process(this, ctx);
	}
	
	public void run(Expression[] assignExps, Expression[] exps, Context ctx) {
		// The column fast path needs every target to be a field of this table. An empty list, a
		// null target, or a target that is not a field of ds sends the whole call to the inherited
		// run.
		if (assignExps == null || assignExps.length == 0) {
			super.run(assignExps, exps, ctx);
			return;
		}
		
		int colCount = assignExps.length;
		int []fields = new int[colCount];
		
		for (int i = 0; i < colCount; ++i) {
			if (assignExps[i] == null) {
				super.run(assignExps, exps, ctx);
				return;
			} else {
				fields[i] = assignExps[i].getFieldIndex(ds);
				if (fields[i] < 0) {
					super.run(assignExps, exps, ctx);
					return;
				}
			}
		}
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		
		try {
			// Assignments run one after another, and each new column is in place before the next
			// expression runs, so later expressions see earlier results. A ConstArray becomes a
			// real array and a temporary array is adopted. An array owned elsewhere is copied into
			// the old column when the classes match, changing it for every table sharing it, and
			// is duplicated otherwise. Assigning a column to itself changes nothing.
			for (int i = 0; i < colCount; ++i) {
				IArray array = exps[i].calculateAll(ctx);
				if (array instanceof ConstArray) {
					colDatas[fields[i]] = array.toPureArray();
				} else if (array.isTemporary()) {
					array.setTemporary(false);
					colDatas[fields[i]] = array;
				} else {
					IArray oldArray = colDatas[fields[i]];
					if (oldArray != array) {
						if (oldArray.getClass() == array.getClass()) {
							oldArray.clear();
							oldArray.addAll(array);
						} else {
							colDatas[fields[i]] = array.dup();
						}
					}
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	public void run(Expression[] assignExps, Expression[] exps, 
			String option, Context ctx) {
		// 'm' hands the assignment to MultithreadUtil.run.
		if (option != null && option.indexOf('m') != -1) {
			MultithreadUtil.run(this, assignExps, exps, ctx);
		} else {
			run(assignExps, exps, ctx);
		}
	}
	
	/**
	 * 取列存例表的子集
	 * @param start 起始位置
	 * @param end 结束位置
	 * @return 子集例表
	 */
	public PureTable getSubset(int start, int end) {
		// start and end are inclusive bounds, and each typed column is wrapped in the matching
		// subset class. A ConstArray is rebuilt with its value and end - start + 1 rows, so start
		// 3 and end 7 give 5 rows. Any other array type raises a RuntimeException.
		IArray[] colDatas = getColDatas();
		int fcount = colDatas.length;
		IArray []resultDatas = new IArray[fcount];
		for (int f = 0; f < fcount; ++f) {
			if (colDatas[f] instanceof LongArray) {
				resultDatas[f] = new LongArraySubset((LongArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof DoubleArray) {
				resultDatas[f] = new DoubleArraySubset((DoubleArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof IntArray) {
				resultDatas[f] = new IntArraySubset((IntArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof ConstArray) {
				resultDatas[f] = new ConstArray(((ConstArray) colDatas[f]).getData(), end - start + 1); 
			} else if (colDatas[f] instanceof BoolArray) {
				resultDatas[f] = new BoolArraySubset((BoolArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof DateArray) {
				resultDatas[f] = new DateArraySubset((DateArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof StringArray) {
				resultDatas[f] = new StringArraySubset((StringArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof ObjectArray) {
				resultDatas[f] = new ObjectArraySubset((ObjectArray) colDatas[f], start, end);
			} else if (colDatas[f] instanceof SerialBytesArray) {
				resultDatas[f] = new SerialBytesArraySubset((SerialBytesArray) colDatas[f], start, end);
			} else {
				throw new RuntimeException();
			}
		}
		
		return new PureTable(ds, resultDatas);
	}
}
