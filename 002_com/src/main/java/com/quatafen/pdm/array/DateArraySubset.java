/*
 * Presents members first..last of a 1-based Date array owned elsewhere as positions 1..size() of a
 * window. Every member access adds shift (first - 1) to the caller's position, and the loops walk
 * i over the window while f walks the shared array from first in step. Operations that would grow,
 * shrink or serialize the window throw an RQException with "pdm.modifyError". set and sort write
 * straight into the shared array. Arithmetic, relation and selection methods build new DateArray,
 * LongArray, BoolArray or StringArray results with the usual 1-based layout.
 */
package com.quatafen.pdm.array;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.BoolArray;
import com.quatafen.array.ConstArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.NumberArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.array.StringArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.expression.Relation;
import com.quatafen.resources.EngineMessage;
import com.quatafen.thread.MultithreadUtil;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * 日期对象数组subset
 *
 */
public class DateArraySubset extends DateArray {
	private static final long serialVersionUID = 1L;

	/**
	 * Backing array, also held by whoever built the window; writes through set or sort land here,
	 * so every other holder of the same array sees them.
	 */
	private Date[] values;
	/**
	 * first and last are inclusive bounds in the shared array; length starts as last - first + 1
	 * and afterwards only setSize changes it.
	 */
	private int first, last, length;
	/**
	 * Offset from a 1-based window position to a shared-array slot: position i lives at values[i +
	 * shift]. With first = 3, shift is 2 and position 1 reads values[3].
	 */
	private int shift;

	/**
	 * Builds a window over datas[start..end] inclusive. The superclass gets the whole array with
	 * size end, and this class's own fields narrow access to the range: start = 3, end = 5 gives
	 * length 3 and shift 2.
	 */
	public DateArraySubset(Date[] datas, boolean[] signs, int start, int end) {
		super(datas, end);
		this.values = datas;
		this.first = start;
		this.last = end;
		this.length = end - start + 1;
		this.shift = start - 1;
	}

	/**
	 * Views positions start..end of array's backing data, which start and end index directly and
	 * are expected to lie inside. The superclass receives the full data and array's size, while
	 * values, first, last and shift confine this object's methods to the range.
	 */
	public DateArraySubset(DateArray array, int start, int end) {
		super(array.getDatas(), array.size());

		this.values = array.getDatas();
		this.first = start;
		this.last = end;
		this.length = end - start + 1;
		this.shift = start - 1;
	}

	/**
	 * 得到序列有效0位置的数组
	 * 
	 * @return Date[]
	 */
	public Date[] getDatas() {
		// Copies length + 1 slots beginning at values[shift], giving the 1-based layout: slot 0 is
		// whatever sits just before first and slots 1..length are the members. For start = 3, end
		// = 5 it copies values[2..5] into positions 0..3.
		int len = length + 1;
		Date[] newDatas = new Date[len];
		System.arraycopy(values, shift, newDatas, 0, len);
		return newDatas;
	}

	/**
	 * Orders two dates by millisecond time, with null below every date and two nulls equal;
	 * memberCompare, indexOfAll and the DateArray relation paths all depend on this ordering.
	 */
	public static int compare(Date d1, Date d2) {
		if (d1 == null) {
			return d2 == null ? 0 : -1;
		} else if (d2 == null) {
			return 1;
		} else {
			long t1 = d1.getTime();
			long t2 = d2.getTime();

			return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
		}
	}

	/**
	 * A null member compares as smaller than any time. In calcRelationDate and calcRelationsDate a
	 * null member therefore satisfies <, <= and !=, and fails ==, > and >=.
	 */
	private static int compareTime(Date d1, long t2) {
		if (d1 != null) {
			long t1 = d1.getTime();
			return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
		} else {
			return -1;
		}
	}

	/**
	 * Compares a member with any object. A null d2 ranks below every date and equals a null
	 * member. A Date d2 compares by time, with a null member lowest. Any other type raises an
	 * illegal-compare RQException naming both data types, even when d1 is null.
	 */
	private static int compareObject(Date d1, Object d2) {
		if (d2 == null) {
			return d1 == null ? 0 : 1;
		} else if (d2 instanceof Date) {
			if (d1 == null) {
				return -1;
			}

			long t1 = d1.getTime();
			long t2 = ((Date) d2).getTime();
			return t1 < t2 ? -1 : (t1 > t2 ? 1 : 0);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", d1, d2,
					mm.getMessage("DataType.Date"), Variant.getDataType(d2)));
		}
	}

	/**
	 * Localized name of the date type, also spliced into the error messages built below.
	 */
	public String getDataType() {
		MessageManager mm = EngineMessage.get();
		return mm.getMessage("DataType.Date");
	}

	public DateArray dup() {
		// The new DateArray has the same size and 1-based layout and its own storage, so later
		// changes to it never reach the shared array; toPureArray, reserve(false), combine and pos
		// all work on such a copy.
		int len = length + 1;
		Date[] newDatas = new Date[len];
		System.arraycopy(values, shift, newDatas, 0, len);
		return new DateArray(newDatas, length);
	}

	/**
	 * A window cannot be written to or rebuilt from a stream; this method, readExternal, serialize
	 * and fillRecord all throw the modify error.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public byte[] serialize() throws IOException {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 创建新的同类序列，不改变原序列
	 * 
	 * @param count
	 *            容量
	 * @return IArray
	 */
	public IArray newInstance(int count) {
		// Returns an empty, independent DateArray with capacity count, not a window.
		return new DateArray(count);
	}

	/**
	 * The size is tied to first and last in the shared array, so every add, insert and push
	 * variant throws the modify error.
	 */
	public void add(Object o) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void addAll(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void addAll(IArray array, int count) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void addAll(IArray array, int index, int count) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void addAll(Object[] array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void insert(int index, Object o) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void insertAll(int pos, IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void insertAll(int pos, Object[] array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void push(Date date) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void pushDate(Date date) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void pushNull() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void push(Object o) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void push(IArray array, int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void add(IArray array, int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * Goes through set(int, Object), so the value lands in the shared array and gets the same
	 * Date-or-null type check.
	 */
	public void set(int curIndex, IArray array, int index) {
		set(curIndex, array.get(index));
	}

	/**
	 * 取指定位置的对象
	 * 
	 * @param index
	 *            位置，1开始
	 * @return 对象
	 */
	public Object get(int index) {
		// index is a 1-based window position expected in 1..size(); shift turns it into the
		// shared-array slot.
		return values[index + shift];
	}

	public Date getDate(int index) {
		return values[index + shift];
	}
	
	/**
	 * Date members have no int or long form, so getInt and getLong throw.
	 */
	public int getInt(int index) {
		throw new RuntimeException();
	}

	public long getLong(int index) {
		throw new RuntimeException();
	}

	/**
	 * 取由indexArray指定的成员组成的序列
	 * 
	 * @param indexArray
	 *            排列
	 * @return IArray
	 */
	public IArray get(int[] indexArray) {
		// Each entry of indexArray is a 1-based window position; the chosen dates are pushed into
		// a new DateArray in the order given, so a repeated entry repeats its date.
		Date[] datas = this.values;
		int len = indexArray.length;
		DateArray result = new DateArray(len);
		int offset = this.shift;
		for (int i : indexArray) {
			result.pushDate(datas[i + offset]);
		}

		return result;
	}

	/**
	 * Gathers indexArray[start..end] inclusive into a new 1-based array. With doCheck, an entry of
	 * 0 or below leaves null in its slot instead of reading the shared array: entries {2, 0, 1}
	 * give [member 2, null, member 1]. Without doCheck every entry must be a valid position.
	 */
	public IArray get(int[] indexArray, int start, int end, boolean doCheck) {
		Date[] datas = this.values;
		int len = end - start + 1;
		Date[] resultDatas = new Date[len + 1];
		int offset = this.shift;

		if (doCheck) {
			for (int i = 1; start <= end; start++, i++) {
				int q = indexArray[start];
				if (q > 0) {
					resultDatas[i] = datas[q + offset];
				}
			}
		} else {
			for (int i = 1; start <= end; i++, start++) {
				resultDatas[i] = datas[indexArray[start] + offset];
			}
		}

		return new DateArray(resultDatas, len);
	}

	/**
	 * 取由indexArray指定的成员组成的序列
	 * 
	 * @param indexArray
	 *            排列
	 * @return 序列
	 */
	public IArray get(IArray indexArray) {
		// Each member of indexArray is read with getInt and taken as a 1-based window position.
		Date[] datas = this.values;
		int len = indexArray.size();
		DateArray result = new DateArray(len);
		int offset = this.shift;
		for (int i = 1; i <= len; ++i) {
			result.pushDate(datas[indexArray.getInt(i) + offset]);
		}

		return result;
	}

	/**
	 * 取从start到end的子序列
	 * 
	 * @param start
	 *            第一个元素的位置
	 * @param end
	 *            结束位置（不包含）
	 * @return IArray
	 */
	public IArray get(int start, int end) {
		// end is exclusive: get(2, 4) on a window with shift 2 copies values[4] and values[5] into
		// slots 1 and 2 of a new array of size 2.
		int newSize = end - start;
		Date[] newDatas = new Date[newSize + 1];
		System.arraycopy(values, start + shift, newDatas, 1, newSize);
		return new DateArray(newDatas, newSize);
	}

	/**
	 * Capacity belongs to the shared array, so ensureCapacity and trimToSize throw.
	 */
	public void ensureCapacity(int minCapacity) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void trimToSize() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 判断指定位置的成员是否是null或null值
	 * 
	 * @param index
	 *            位置，1开始
	 * @return bool
	 */
	public boolean isNull(int index) {
		return values[index + shift] == null;
	}

	/**
	 * 判断每个成员的值是否为true
	 * 
	 * @return BoolArray bit序列
	 */
	public BoolArray isTrue() {
		// A date counts as true exactly when it is non-null; the answer is a new BoolArray marked
		// temporary.
		int size = this.length;
		Date[] datas = this.values;
		boolean[] resultDatas = new boolean[size + 1];

		for (int i = 1, f = first; i <= size; i++, f++) {
			resultDatas[i] = datas[f] != null;
		}

		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * 判断每个成员的值是否为false
	 * 
	 * @return BoolArray bit序列
	 */
	public BoolArray isFalse() {
		// Mirror of isTrue(): true exactly where the member is null.
		int size = this.length;
		Date[] datas = this.values;
		boolean[] resultDatas = new boolean[size + 1];

		for (int i = 1, f = first; i <= size; i++, f++) {
			resultDatas[i] = datas[f] == null;
		}

		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	public boolean isTrue(int index) {
		return values[index + shift] != null;
	}

	public boolean isFalse(int index) {
		return values[index + shift] == null;
	}

	/**
	 * 返回序列的数据是否是临时的
	 * 
	 * @return true：是，false：不是
	 */
	public boolean isTemporary() {
		// Fixed at false for a window, so every isTemporary() branch in this class takes its
		// copying path and never overwrites the shared array.
		return false;
	}

	/**
	 * The temporary flag of a window cannot change, so setting it throws.
	 */
	public void setTemporary(boolean ifTemporary) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * Like the add family, every remove variant and reserve(start, end) throws because the
	 * window's bounds are fixed.
	 */
	public void removeLast() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void remove(int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void removeRange(int fromIndex, int toIndex) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void remove(int[] seqs) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public void reserve(int start, int end) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 获得序列的元素个数
	 * 
	 * @return 序列列的元素个数
	 */
	public int size() {
		return length;
	}

	/**
	 * 取不为false的元素个数
	 * 
	 * @return 不为false的元素个数
	 */
	public int count() {
		// Starts from size and subtracts one per null member: [d, null, d] gives 2.
		Date[] datas = this.values;
		int size = this.length;
		int count = size;

		for (int i = 1, f = first; i <= size; i++, f++) {
			if (datas[f] == null) {
				count--;
			}
		}

		return count;
	}

	/**
	 * Returns true at the first non-null member; an empty window returns false straight away.
	 */
	public boolean containTrue() {
		int size = this.length;
		if (size == 0) {
			return false;
		}

		Date[] datas = this.values;
		for (int i = 1, f = first; i <= size; i++, f++) {
			if (datas[f] != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first non-null member in window order, or null when all members are null or the
	 * window is empty.
	 */
	public Object ifn() {
		int size = this.length;
		Date[] datas = this.values;
		for (int i = 1, f = first; i <= size; i++, f++) {
			if (datas[f] != null) {
				return datas[f];
			}
		}

		return null;
	}

	/**
	 * Writes into the shared array, so the change also shows in the array the window came from.
	 * Null is stored as is; any non-Date value raises a type-mismatch RQException.
	 */
	public void set(int index, Object obj) {
		index += shift;
		if (obj instanceof Date) {
			values[index] = (Date) obj;
		} else if (obj == null) {
			values[index] = null;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("pdm.arrayTypeError",
					mm.getMessage("DataType.Date"), Variant.getDataType(obj)));
		}
	}

	public void clear() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 使用折半查找元素
	 * 
	 * @param elem
	 *            要查找的对象
	 * @return 对象的位置，1开始。未找到返回负数
	 */
	public int binarySearch(Object elem) {
		// The inherited search runs over shared slots first..last, and its answer is read as a
		// slot, negated on a miss; subtracting shift maps both cases to window positions. With
		// shift 2, a hit at slot 5 returns 3 and -4 returns -2.
		int idx = super.binarySearch(elem, this.first, this.last);
		if (idx < 0) {
			idx = -idx;
			return -(idx - shift);
		} else {
			return idx - shift;
		}
	}

	/**
	 * 使用折半查找元素
	 * 
	 * @param elem
	 *            要查找的对象
	 * @param start
	 *            起始位置，1开始
	 * @param end
	 *            结束位置
	 * @return 对象的位置，1开始。未找到返回负数
	 */
	public int binarySearch(Object elem, int start, int end) {
		// start and end are window positions, so shift is added before the inherited search and
		// removed from its answer as in the overload above.
		int idx = super.binarySearch(elem, start + shift, end + shift);
		if (idx < 0) {
			idx = -idx;
			return -(idx - shift);
		} else {
			return idx - shift;
		}
	}

	/**
	 * 判断序列是否包含指定的对象
	 * 
	 * @param elem
	 *            对象
	 * @return true：包含，false：不包含
	 */
	public boolean contains(Object elem) {
		// Dates match by millisecond time, not by identity; null looks for a null member, and any
		// other type is never contained.
		if (elem instanceof Date) {
			long v = ((Date) elem).getTime();
			Date[] datas = this.values;
			int size = this.length;

			for (int i = 1, f = first; i <= size; i++, f++) {
				if (datas[f] != null && datas[f].getTime() == v) {
					return true;
				}
			}

			return false;
		} else if (elem == null) {
			int size = this.length;
			Date[] datas = this.values;

			for (int i = 1, f = first; i <= size; i++, f++) {
				if (datas[f] == null) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * Narrows result in place: each position still true is cleared when array's member there is
	 * absent from this window. With isSorted the window must be in ascending order for
	 * binarySearch, and any answer below 1 counts as absent.
	 */
	public void contains(boolean isSorted, IArray array, BoolArray result) {
		int resultSize = result.size();
		if (isSorted) {
			for (int i = 1; i <= resultSize; ++i) {
				if (result.isTrue(i)) {
					if (binarySearch(array.get(i)) < 1) {
						result.set(i, false);
					}
				}
			}
		} else {
			for (int i = 1; i <= resultSize; ++i) {
				if (result.isTrue(i) && !contains(array.get(i))) {
					result.set(i, false);
				}
			}
		}
	}

	/**
	 * 判断序列是否包含指定的对象，elem可能不是日期
	 * 
	 * @param elem
	 *            对象
	 * @return true：包含，false：不包含
	 */
	public boolean objectContains(Object elem) {
		// Matches by reference only, so a different Date object with the same time is not found;
		// contains is the time-based test.
		Object[] datas = this.values;
		int offset = this.shift;
		int size = this.length;
		for (int i = 1; i <= size; ++i) {
			if (datas[i + offset] == elem) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Scans window positions from start up to size() and returns the first match, or 0 when none
	 * matches or elem is neither a Date nor null; dates match by time.
	 */
	public int firstIndexOf(Object elem, int start) {
		int offset = this.shift;
		int i;
		if (elem instanceof Date) {
			long v = ((Date) elem).getTime();
			Date[] datas = this.values;
			int size = this.length;
			for (i = start; i <= size; ++i) {
				if (datas[i + offset] != null && datas[i + offset].getTime() == v) {
					return i;
				}
			}
			
			return 0;
		} else if (elem == null) {
			int size = this.length;
			Date[] datas = this.values;
			for (i = start; i <= size; ++i) {
				if (datas[i + offset] == null) {
					return i;
				}
			}
			
			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * Scans window positions from start down to 1; start must not exceed size().
	 */
	public int lastIndexOf(Object elem, int start) {
		int offset = this.shift;
		int i;
		if (elem instanceof Date) {
			// 日期型比较时按毫秒
			long v = ((Date) elem).getTime();
			Date[] datas = this.values;
			for (i = start; i > 0; --i) {
				if (datas[i + offset] != null && datas[i + offset].getTime() == v) {
					return i;
				}
			}
			
			return 0;
		} else if (elem == null) {
			Date[] datas = this.values;
			for (i = start; i > 0; --i) {
				if (datas[i + offset] == null) {
					return i;
				}
			}

			return 0;
		} else {
			return 0;
		}
	}

	/**
	 * 取等于指定对象的成员的位置列表
	 * 
	 * @param elem
	 *            对象
	 * @param start
	 *            位置，1开始
	 * @param isSorted
	 *            序列是否已经排序
	 * @param isFromHead
	 *            从头还是从尾查找
	 * @return
	 */
	public IntArray indexOfAll(Object elem, int start, boolean isSorted,
			boolean isFromHead) {
		// Collects window positions whose member equals elem: from head over start..size() in
		// ascending order, from tail over start down to 1 in descending order.
		int size = this.length;
		Date[] datas = this.values;
		int offset = this.shift;

		if (elem == null) {
			IntArray result = new IntArray(7);
			if (isSorted) {
				int i;
				// In data sorted with nulls lowest the nulls form a leading run, so the head scan
				// stops at the first non-null member; the tail scan has no such stop and checks
				// every position down to 1.
				if (isFromHead) {
					for (i = start; i <= size; ++i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						} else {
							break;
						}
					}
				} else {
					for (i = start; i > 0; --i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				}
			} else {
				int i;
				if (isFromHead) {
					for (i = start; i <= size; ++i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				} else {
					for (i = start; i > 0; --i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				}
			}

			return result;
		} else if (elem instanceof Date) {
			Date date = (Date) elem;
			if (isSorted) {
				// These locals shadow the first and last fields for the rest of this branch, so
				// here they hold window positions of the matching run, not shared-array bounds.
				int end, index, first, last;
				// From head the search window is start..size(); from tail it becomes 1..start,
				// with start reset to 1 so the widening loops below stay inside it.
				if (isFromHead) {
					end = size;
				} else {
					end = start;
					start = 1;
				}

				// binarySearch lands on one matching position and the two loops widen it to the
				// whole run of equal dates: members [d1, d2, d2, d2, d3] with a hit at 3 widen to
				// 2..4, giving 2,3,4 from head or 4,3,2 from tail.
				index = binarySearch(date, start, end);
				// A miss returns an empty list.
				if (index < 1) {
					return new IntArray(1);
				}

				first = index;
				while (first > start && compare(datas[first - 1 + offset], date) == 0) {
					--first;
				}

				last = index;
				while (last < end && compare(datas[last + 1 + offset], date) == 0) {
					++last;
				}

				IntArray result = new IntArray(last - first + 1);
				if (isFromHead) {
					for (; first <= last; ++first) {
						result.pushInt(first);
					}
				} else {
					for (; last >= first; --last) {
						result.pushInt(last);
					}
				}

				return result;
			} else {
				// Unsorted data needs a full scan; compare never reports a null member equal to a
				// date.
				IntArray result = new IntArray(7);

				int i;
				if (isFromHead) {
					for (i = start; i <= size; ++i) {
						if (compare(datas[i + offset], date) == 0) {
							result.addInt(i);
						}
					}
				} else {
					for (i = start; i > 0; --i) {
						if (compare(datas[i + offset], date) == 0) {
							result.addInt(i);
						}
					}
				}

				return result;
			}
		} else {
			return new IntArray(1);
		}
	}

	/**
	 * Dates have no absolute value; the message joins the data type with the illegal-abs text.
	 */
	public IArray abs() {
		MessageManager mm = EngineMessage.get();
		throw new RuntimeException(getDataType() + mm.getMessage("Variant2.illAbs"));
	}

	/**
	 * 取否定序列，新序列的每个成员与原序列的对应成员符号相反
	 * 
	 * @return IArray
	 */
	public IArray negate() {
		// Each non-null date goes through Variant.negate and is cast back to Date; nulls stay
		// null. With isTemporary() false here, the copy branch runs and yields a new temporary
		// DateArray.
		int size = this.length;
		Date[] datas = this.values;

		if (this.isTemporary()) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					datas[f] = (Date)Variant.negate(datas[f]);
				}
			}

			return this;
		} else {
			Date[] newDatas = new Date[size + 1];
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					newDatas[i] = (Date)Variant.negate(datas[f]);
				}
			}

			DateArray result = new DateArray(newDatas, size);
			result.setTemporary(true);
			return result;
		}
	}

	/**
	 * 返回成员取反后组成的序列
	 * 
	 * @return IArray
	 */
	public IArray not() {
		// Null members become true and dates become false, matching isFalse().
		Date[] datas = this.values;
		int size = this.length;
		boolean[] newDatas = new boolean[size + 1];

		for (int i = 1, f = first; i <= size; i++, f++) {
			newDatas[i] = datas[f] == null;// 为null的位置取 not 结果为true
		}

		IArray result = new BoolArray(newDatas, size);
		result.setTemporary(true);
		return result;
	}

	public boolean isNumberArray() {
		return false;
	}

	/**
	 * 当前序列的每个成员加上参数指定的序列的相应成员形成的序列
	 * 
	 * @param array
	 *            IArray
	 * @return IArray
	 */
	public IArray memberAdd(IArray array) {
		// A ConstArray is reduced to its single value; number and object arrays add a day count
		// per position; any other array type raises an illegal-add RQException.
		if (array instanceof ConstArray) {
			return memberAdd(array.get(1));
		} else if (array instanceof NumberArray) {
			return memberAdd((NumberArray) array);
		} else if (array instanceof ObjectArray) {
			return memberAdd((ObjectArray) array);
		} 
		
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ array.getDataType() + mm.getMessage("Variant2.illAdd"));
	}

	/**
	 * 当前序列的每个成员加上参数指定的对象后形成的新序列
	 * 
	 * @param value
	 *            对象
	 * @return IArray
	 */
	public IArray memberAdd(Object value) {
		// A number is truncated by intValue to whole days and applied with Variant.dayElapse
		// through one Calendar reused for the whole pass, so adding 2.7 passes 2. Null returns the
		// window itself and any other type throws.
		if (value instanceof Number) {
			int v = ((Number)value).intValue();
			int size = this.length;
			Date[] datas = this.values;

			Calendar calendar=Calendar.getInstance();
			if (this.isTemporary()) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						datas[f] = Variant.dayElapse(calendar, datas[f], v);
					}
				}

				return this;
			} else {
				// Copy path: null dates stay null in the new array and the window is left
				// unchanged.
				Date[] newDatas = new Date[size + 1];
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						newDatas[i] = Variant.dayElapse(calendar, datas[f], v);
					}
				}

				IArray result = new DateArray(newDatas, size);
				result.setTemporary(true);
				return result;
			}
		} else if (value == null) {
			return this;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with")
					+ Variant.getDataType(value) + mm.getMessage("Variant2.illAdd"));
		}
	}
	
	/**
	 * Day counts come from array.getInt(i) per position; a null count keeps the date as it was, a
	 * null date stays null. array must have at least size() members.
	 */
	protected IArray memberAdd(NumberArray array) {
		int size = this.length;
		Date[] datas = this.values;

		Calendar calendar=Calendar.getInstance();
		if (this.isTemporary()) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null && !array.isNull(i)) {
					datas[f] = Variant.dayElapse(calendar, datas[f], array.getInt(i));
				}
			}

			return this;
		} else {
			Date[] newDatas = new Date[size + 1];
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					if (!array.isNull(i)) {
						newDatas[i] = Variant.dayElapse(calendar, datas[f], array.getInt(i));
					} else {
						newDatas[i] = datas[f];
					}
				}
			}

			IArray result = new DateArray(newDatas, size);
			result.setTemporary(true);
			return result;
		}
	}

	/**
	 * The object array must report itself numeric or an illegal-add RQException is raised before
	 * any work; after that the per-position rules match the NumberArray overload.
	 */
	protected IArray memberAdd(ObjectArray array) {
		if (!array.isNumberArray()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with")
					+ array.getDataType() + mm.getMessage("Variant2.illAdd"));
		}
		
		int size = this.length;
		Date[] datas = this.values;

		Calendar calendar=Calendar.getInstance();
		if (this.isTemporary()) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null && !array.isNull(i)) {
					datas[f] = Variant.dayElapse(calendar, datas[f], array.getInt(i));
				}
			}

			return this;
		} else {
			Date[] newDatas = new Date[size + 1];
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					if (!array.isNull(i)) {
						newDatas[i] = Variant.dayElapse(calendar, datas[f], array.getInt(i));
					} else {
						newDatas[i] = datas[f];
					}
				}
			}

			IArray result = new DateArray(newDatas, size);
			result.setTemporary(true);
			return result;
		}
	}
	
	/**
	 * 当前序列的每个成员减去参数指定的序列的相应成员形成的序列
	 * 
	 * @param array
	 *            IArray
	 * @return IArray
	 */
	public IArray memberSubtract(IArray array) {
		// Checks run in order: a DateArray yields day intervals; a numeric array, including a
		// numeric ObjectArray since this test comes before the ObjectArray branch, moves dates
		// back by whole days; a remaining ObjectArray is taken as dates. Anything else throws
		// illegal-subtract.
		if (array instanceof ConstArray) {
			return subtractValue(array.get(1));
		} else if (array instanceof DateArray) {
			return subtractDateArray((DateArray) array);
		} else if (array.isNumberArray()) {
			int size = this.length;
			Date[] datas = this.values;

			Calendar calendar=Calendar.getInstance();
			if (this.isTemporary()) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (datas[f] != null && !array.isNull(i)) {
						// The offset is negated so dayElapse moves the date backwards; a null
						// offset keeps the date.
						datas[f] = Variant.dayElapse(calendar, datas[f], -array.getInt(i));
					}
				}

				return this;
			} else {
				Date[] newDatas = new Date[size + 1];
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						if (!array.isNull(i)) {
							newDatas[i] = Variant.dayElapse(calendar, datas[f], -array.getInt(i));
						} else {
							newDatas[i] = datas[f];
						}
					}
				}

				IArray result = new DateArray(newDatas, size);
				result.setTemporary(true);
				return result;
			}
		} else if (array instanceof ObjectArray) {
			return subtractObjectArray((ObjectArray) array);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with")
					+ array.getDataType() + mm.getMessage("Variant2.illSubtract"));
		}
	}

	/**
	 * Null and a numeric zero both return the window itself without copying. A number moves every
	 * date back by intValue days into a new DateArray; a Date yields a LongArray of
	 * Variant.dayInterval(value, member) per position; other types throw.
	 */
	private IArray subtractValue(Object value) {
		if (value == null) {
			return this;
		} else {
			int size = this.length;
			Date[] datas = this.values;

			if (value instanceof Number) {
				int n = ((Number) value).intValue();
				if (n == 0) {
					return this;
				}

				Calendar calendar=Calendar.getInstance();
				if (this.isTemporary()) {
					for (int i = 1, f = first; i <= size; ++i, ++f) {
						if (datas[f] != null) {
							datas[f] = Variant.dayElapse(calendar, datas[f], -n);
						}
					}

					return this;
				} else {
					Date[] resultDatas = new Date[size + 1];
					for (int i = 1, f = first; i <= size; ++i, ++f) {
						if (datas[f] != null) {
							resultDatas[i] = Variant.dayElapse(calendar, datas[f], -n);
						}
					}

					return new DateArray(resultDatas, size);
				}
			} else if (value instanceof Date) {
				Date date = (Date) value;
				long[] resultDatas = new long[size + 1];
				// resultSigns is created at the first null member and marks positions that got no
				// interval; with no null member it stays null when handed to LongArray.
				boolean[] resultSigns = null;

				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						resultDatas[i] = Variant.dayInterval(date, datas[f]);
					} else {
						if (resultSigns == null) {
							resultSigns = new boolean[size + 1];
						}

						resultSigns[i] = true;
					}
				}

				LongArray result = new LongArray(resultDatas, resultSigns, size);
				result.setTemporary(true);
				return result;
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException(getDataType() + mm.getMessage("Variant2.with")
						+ Variant.getDataType(value) + mm.getMessage("Variant2.illSubtract"));
			}
		}
	}

	/**
	 * Positions where either side is null get no interval and are marked in the lazily created
	 * resultSigns; the others hold Variant.dayInterval(other member, this member).
	 */
	private LongArray subtractDateArray(DateArray array) {
		int size = this.length;
		Date[] d1 = this.values;
		long[] resultDatas = new long[size + 1];
		boolean[] resultSigns = null;

		for (int i = 1, f = first; i <= size; ++i, ++f) {
			if (d1[f] != null && array.getDate(i) != null) {
				resultDatas[i] = Variant.dayInterval(array.getDate(i), d1[f]);
			} else {
				if (resultSigns == null) {
					resultSigns = new boolean[size + 1];
				}

				resultSigns[i] = true;
			}
		}

		LongArray result = new LongArray(resultDatas, resultSigns, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * Same rules as subtractDateArray, except that a non-null, non-Date member opposite a non-null
	 * date raises illegal-subtract at that position, after earlier positions are already filled;
	 * opposite a null date it is only marked.
	 */
	private LongArray subtractObjectArray(ObjectArray array) {
		int size = this.length;
		Date[] datas = this.values;
		long[] resultDatas = new long[size + 1];
		boolean[] resultSigns = null;

		for (int i = 1, f = first; i <= size; ++i, ++f) {
			if (datas[f] != null && array.get(i) != null) {
				if (array.get(i) instanceof Date) {
					resultDatas[i] = Variant.dayInterval((Date) array.get(i), datas[f]);
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException(getDataType() + mm.getMessage("Variant2.with")
							+ Variant.getDataType(array.get(i)) + mm.getMessage("Variant2.illSubtract"));
				}
			} else {
				if (resultSigns == null) {
					resultSigns = new boolean[size + 1];
				}

				resultSigns[i] = true;
			}
		}

		LongArray result = new LongArray(resultDatas, resultSigns, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * Dates cannot be multiplied, and mod and integer division are refused the same way; each of
	 * these throws.
	 */
	public IArray memberMultiply(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ array.getDataType() + mm.getMessage("Variant2.illMultiply"));
	}

	public IArray memberMultiply(Object value) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ Variant.getDataType(value) + mm.getMessage("Variant2.illMultiply"));
	}

	/**
	 * 当前序列的每个成员除以参数指定的序列的相应成员形成的序列，只支持字符串序列，结果为连接后的串
	 * 
	 * @param array
	 *            IArray
	 * @return IArray
	 */
	public IArray memberDivide(IArray array) {
		if (array instanceof StringArray) {
			return divideStringArray((StringArray) array);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with")
					+ array.getDataType() + mm.getMessage("Variant2.illDivide"));
		}
	}

	/**
	 * Joins each date's toString with the string at the same position. A null on one side yields
	 * only the other part and two nulls leave the slot null: a null date with "x" gives "x".
	 */
	private StringArray divideStringArray(StringArray array) {
		int size = this.length;
		Date[] d1 = this.values;
		String[] resultDatas = new String[size + 1];

		for (int i = 1, f = first; i <= size; ++i, ++f) {
			if (array.getString(i) != null) {
				if (d1[f] != null) {
					resultDatas[i] = d1[f] + array.getString(i);
				} else {
					resultDatas[i] = array.getString(i);
				}
			} else {
				if (d1[f] != null) {
					resultDatas[i] = d1[f].toString();
				}
			}
		}

		StringArray result = new StringArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	public IArray memberMod(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ array.getDataType() + mm.getMessage("Variant2.illMod"));
	}

	public IArray memberIntDivide(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ array.getDataType() + mm.getMessage("Variant2.illDivide"));
	}

	/**
	 * 判断序列中的每个成员与参数指定的序列的相应成员的关系是否成立
	 * 
	 * @param array
	 *            IArray 比较序列
	 * @param relation
	 *            关系运算符的类型 1：等于，2：大于，3：大于等于，4：小于，
	 *            5：小于等于，6：不等于，7：且，8：或
	 * @return BoolArray
	 */
	public BoolArray calcRelation(IArray array, int relation) {
		// Date, constant, object and string operands are handled here; boolean, numeric and any
		// other arrays are asked to evaluate against this window with
		// Relation.getInverseRelation(relation), so the work is done from their side.
		if (array instanceof DateArray) {
			return calcRelationDateArray((DateArray) array, relation);
		} else if (array instanceof ConstArray) {
			return calcRelation(array.get(1), relation);
		} else if (array instanceof ObjectArray) {
			return calcRelation((ObjectArray) array, relation);
		} else if (array instanceof BoolArray) {
			return ((BoolArray) array).calcRelation(this,
					Relation.getInverseRelation(relation));
		} else if (array instanceof IntArray) {
			return ((IntArray) array).calcRelation(this,
					Relation.getInverseRelation(relation));
		} else if (array instanceof LongArray) {
			return ((LongArray) array).calcRelation(this,
					Relation.getInverseRelation(relation));
		} else if (array instanceof DoubleArray) {
			return ((DoubleArray) array).calcRelation(this,
					Relation.getInverseRelation(relation));
		} else if (array instanceof StringArray) {
			return calcRelation((StringArray) array, relation);
		} else {
			return array.calcRelation(this, Relation.getInverseRelation(relation));
		}
	}

	/**
	 * 判断序列中的每个成员与常量值的关系是否成立
	 * 
	 * @param value
	 *            常量值
	 * @param relation
	 *            关系运算符的类型 1：等于，2：大于，3：大于等于，4：小于，
	 *            5：小于等于，6：不等于，7：且，8：或
	 * @return IArray
	 */
	public BoolArray calcRelation(Object value, int relation) {
		// A constant date compares by time; null goes to ArrayUtil.calcRelationNull with the
		// shared array and its first..last bounds. Any other constant only supports and (7) and or
		// (8), where its Variant.isTrue value combines with member non-nullness.
		if (value instanceof Date) {
			return calcRelationDate((Date) value, relation);
		} else if (value == null) {
			return ArrayUtil.calcRelationNull(values, first, last, length, relation);
		} else {
			boolean b = Variant.isTrue(value);
			int size = this.length;
			Date[] datas = this.values;

			if (relation == 7) {
				BoolArray result;
				if (!b) {
					// 参数值为假时“且”的结果全为false
					result = new BoolArray(false, size);
				} else {
					boolean[] resultDatas = new boolean[size + 1];
					for (int i = 1, f = first; i <= size; i++, f++) {
						resultDatas[i] = datas[f] != null;
					}

					result = new BoolArray(resultDatas, size);
				}

				result.setTemporary(true);
				return result;
			} else if (relation == 8) {
				BoolArray result;
				if (b) {
					// 参数值为真时“或”的结果全为true
					result = new BoolArray(true, size);
				} else {
					boolean[] resultDatas = new boolean[size + 1];
					for (int i = 1, f = first; i <= size; i++, f++) {
						resultDatas[i] = datas[f] != null;
					}

					result = new BoolArray(resultDatas, size);
				}

				result.setTemporary(true);
				return result;
			} else {
				// 日期不能与非日期值比较大小
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Variant2.illCompare", get(1),
						value, getDataType(), Variant.getDataType(value)));
			}
		}
	}

	/**
	 * Codes 1..6 apply the compareTime rule to each member; code 7 is true exactly where the
	 * member is non-null.
	 */
	private BoolArray calcRelationDate(Date value, int relation) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = new boolean[size + 1];
		long time = value.getTime();

		if (relation == 1) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) == 0;
			}
		} else if (relation == 2) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) > 0;
			}
		} else if (relation == 3) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) >= 0;
			}
		} else if (relation == 4) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) < 0;
			}
		} else if (relation == 5) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) <= 0;
			}
		} else if (relation == 6) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareTime(d1[f], time) != 0;
			}
		} else if (relation == 7) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null;
			}
		} else {
			// 或
			for (int i = 1; i <= size; ++i) {
				// Any code other than 1..7 lands here; the value is a non-null date, so every
				// position is true.
				resultDatas[i] = true;
			}
		}

		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * Members are compared with compare, so null ranks lowest on either side and two nulls are
	 * equal: null == null holds and null < date holds. Codes 7 and 8 test non-nullness of both
	 * sides, and any code outside 1..7 takes the or branch.
	 */
	private BoolArray calcRelationDateArray(DateArray array, int relation) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = new boolean[size + 1];

		if (relation == 1) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) == 0;
			}
		} else if (relation == 2) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) > 0;
			}
		} else if (relation == 3) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) >= 0;
			}
		} else if (relation == 4) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) < 0;
			}
		} else if (relation == 5) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) <= 0;
			}
		} else if (relation == 6) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compare(d1[f], array.getDate(i)) != 0;
			}
		} else if (relation == 7) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null && array.getDate(i) != null;
			}
		} else {
			// 或
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null || array.getDate(i) != null;
			}
		}

		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * Only and (7) and or (8) are defined against strings, each built on non-nullness of both
	 * sides; other relations throw, quoting the first member of each array.
	 */
	protected BoolArray calcRelation(StringArray array, int relation) {
		int size = this.length;
		Date[] d1 = this.values;

		if (relation == 7) {
			boolean[] resultDatas = new boolean[size + 1];
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null && array.getString(i) != null;
			}

			BoolArray result = new BoolArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		} else if (relation == 8) {
			boolean[] resultDatas = new boolean[size + 1];
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null || array.getString(i) != null;
			}

			BoolArray result = new BoolArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1),
					array.get(1), getDataType(), array.getDataType()));
		}
	}

	/**
	 * Comparison codes go through compareObject, so a non-Date, non-null member in array throws at
	 * its position; and/or combine member non-nullness with Variant.isTrue of the object.
	 */
	protected BoolArray calcRelation(ObjectArray array, int relation) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = new boolean[size + 1];

		if (relation == 1) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) == 0;
			}
		} else if (relation == 2) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) > 0;
			}
		} else if (relation == 3) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) >= 0;
			}
		} else if (relation == 4) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) < 0;
			}
		} else if (relation == 5) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) <= 0;
			}
		} else if (relation == 6) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = compareObject(d1[f], array.get(i)) != 0;
			}
		} else if (relation == 7) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null && Variant.isTrue(array.get(i));
			}
		} else {
			// 或
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null || Variant.isTrue(array.get(i));
			}
		}

		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * 比较两个序列是否相同，相同返回0，不同返回差别
	 * 
	 * @param array
	 *            另一个序列
	 * @return 差别
	 */
	public int compareTo(IArray array) {
		// Compares up to the shorter length and returns the first non-zero member comparison; if
		// every shared position ties, the lengths decide. Three members against five with equal
		// first three give -1.
		int size1 = this.length;
		int size2 = array.size();
		Date[] d1 = this.values;
		int size = size1, result = 0;

		if (size1 < size2) {
			result = -1;
		} else if (size1 > size2) {
			result = 1;
			size = size2;
		}

		if (array instanceof DateArray) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				int cmp = compareObject(d1[f], array.get(i));
				if (cmp != 0) {
					return cmp;
				}
			}
		} else if (array instanceof ConstArray) {
			Object value = array.get(1);
			if (value instanceof Date) {
				Date d2 = (Date) value;
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					int cmp = compare(d1[f], d2);
					if (cmp != 0) {
						return cmp;
					}
				}
			} else if (value == null) {
				// 与null比较，有一个位置不为null则当前序列大
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (d1[f] != null) {
						return 1;
					}
				}
			} else {
				// A non-date, non-null constant cannot be ordered against dates.
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
						getDataType(), array.getDataType()));
			}
		} else if (array instanceof ObjectArray) {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				int cmp = compareObject(d1[f], array.get(i));
				if (cmp != 0) {
					return cmp;
				}
			}
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1),
					array.get(1), getDataType(), array.getDataType()));
		}

		return result;
	}

	public int memberCompare(int index1, int index2) {
		// Both positions are window-based; compare puts null below every date.
		return compare(values[index1 + shift], values[index2 + shift]);
	}

	/**
	 * Two nulls are equal, a null and a date are not, and two dates are equal when their
	 * millisecond times match.
	 */
	public boolean isMemberEquals(int index1, int index2) {
		index1 += shift;
		index2 += shift;
		if (values[index1] == null) {
			return values[index2] == null;
		} else if (values[index2] == null) {
			return false;
		} else {
			return values[index1].getTime() == values[index2].getTime();
		}
	}

	/**
	 * Uses Date.equals on the other value, so a null member never equals a date and a non-Date
	 * value is never equal.
	 */
	public boolean isEquals(int curIndex, IArray array, int index) {
		curIndex += shift;
		Object value = array.get(index);
		if (value instanceof Date) {
			return ((Date) value).equals(values[curIndex]);
		} else if (value == null) {
			return values[curIndex] == null;
		} else {
			return false;
		}
	}

	/**
	 * 判断指定位置和指定对象是否相等
	 * 
	 * @param curIndex
	 *            数组中的位置，1开始
	 * @param value
	 *            对象
	 * @return true：相等，false：不等
	 */
	public boolean isEquals(int curIndex, Object value) {
		curIndex += shift;
		if (value instanceof Date) {
			return ((Date) value).equals(values[curIndex]);
		} else if (value == null) {
			return values[curIndex] == null;
		} else {
			return false;
		}
	}
	
	public int compareTo(int curIndex, IArray array, int index) {
		curIndex += shift;
		return compareObject(values[curIndex], array.get(index));
	}

	public int compareTo(int curIndex, Object value) {
		curIndex += shift;
		return compareObject(values[curIndex], value);
	}

	/**
	 * 计算序列指定位置的元素的哈希值
	 * 
	 * @param index
	 *            1开始的位置
	 * @return
	 */
	public int hashCode(int index) {
		// Date.hashCode is derived from the time, so members equal under isMemberEquals hash
		// alike; a null member hashes to 0.
		index += shift;
		if (values[index] != null) {
			return values[index].hashCode();
		} else {
			return 0;
		}
	}

	/**
	 * Dates have no sum or average; both return null instead of throwing.
	 */
	public Object sum() {
		return null;
	}

	public Object average() {
		return null;
	}

	/**
	 * 取序列成员的最大值
	 * 
	 * @return Object
	 */
	public Object max() {
		// The first loop takes the first non-null member and the second continues after it. If
		// every member is null the first loop ends at i = size + 1, the second starts past size,
		// and null is returned. On ties the earliest position wins.
		int size = this.length;
		if (size == 0) {
			return null;
		}

		Date[] datas = this.values;
		Date max = null;
		int i, offset = this.shift;

		for (i = 1; i <= size; ++i) {
			if (datas[i + offset] != null) {
				max = datas[i + offset];
				break;
			}
		}

		for (++i; i <= size; ++i) {
			if (datas[i + offset] != null && max.getTime() < datas[i + offset].getTime()) {
				max = datas[i + offset];
			}
		}

		return max;
	}

	/**
	 * 取序列成员的最小值
	 * 
	 * @return Object
	 */
	public Object min() {
		// Same two-loop scan as max with the comparison reversed; all-null windows return null.
		int size = this.length;
		if (size == 0) {
			return null;
		}

		Date[] datas = this.values;
		Date min = null;
		int i, offset = this.shift;

		for (i = 1; i <= size; ++i) {
			if (datas[i + offset] != null) {
				min = datas[i + offset];
				break;
			}
		}

		for (++i; i <= size; ++i) {
			if (datas[i + offset] != null && min.getTime() > datas[i + offset].getTime()) {
				min = datas[i + offset];
			}
		}

		return min;
	}
	
	/**
	 * 把当前序列的每个成员跟参数指定的序列的相应成员进行比较
	 * @param array 比较序列
	 * @param relation 1：等于，2：大于，3：大于等于，4：小于，5：小于等于，6：不等于
	 * @param result 结果序列
	 * @param isAnd true：取和result的交，false：取和result的并
	 */
	public void calcRelations(IArray array, int relation, BoolArray result, boolean isAnd) {
		// Updates result in place: with isAnd a true position turns false when the relation fails,
		// otherwise a false position turns true when it holds; positions already at that value are
		// not tested. Only date, constant and object arrays are accepted.
		if (array instanceof DateArray) {
			calcRelationsDateArray((DateArray) array, relation, result, isAnd);
		} else if (array instanceof ConstArray) {
			calcRelations(array.get(1), relation, result, isAnd);
		} else if (array instanceof ObjectArray) {
			calcRelations((ObjectArray) array, relation, result, isAnd);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1),
					array.get(1), getDataType(), array.getDataType()));
		}
	}
	
	public void calcRelations(Object value, int relation, BoolArray result, boolean isAnd) {
		if (value instanceof Date) {
			calcRelationsDate((Date) value, relation, result, isAnd);
		} else if (value == null) {
			// Passes getDatas(), a new 1-based copy of the members, rather than the shared array
			// and its bounds.
			ArrayUtil.calcRelationsNull(getDatas(), length, relation, result, isAnd);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
					getDataType(), Variant.getDataType(value)));
		}
	}
	
	/**
	 * Only codes 1..6 are accepted; any other, and/or included, throws a RuntimeException. Null
	 * members follow the compareTime rule, so under isAnd with relation 2 a null member clears its
	 * position.
	 */
	private void calcRelationsDate(Date value, int relation, BoolArray result, boolean isAnd) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = result.getDatas();
		long time = value.getTime();

		if (isAnd) {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareTime(d1[f], time) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareTime(d1[f], time) != 0) {
						resultDatas[i] = true;
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Uses compare, so nulls rank below all dates and two nulls are equal; codes outside 1..6
	 * throw.
	 */
	private void calcRelationsDateArray(DateArray array, int relation,
			BoolArray result, boolean isAnd) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = result.getDatas();
		if (isAnd) {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getDate(i)) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getDate(i)) != 0) {
						resultDatas[i] = true;
					}
				}
			}else {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Uses compareObject, so a non-Date member in array throws at its position, with result
	 * already updated for the positions before it.
	 */
	protected void calcRelations(ObjectArray array, int relation, BoolArray result, boolean isAnd) {
		int size = this.length;
		Date[] d1 = this.values;
		boolean[] resultDatas = result.getDatas();

		if (isAnd) {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareObject(d1[f], array.get(i)) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			if (relation == 1) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 2) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 3) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 4) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 5) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == 6) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareObject(d1[f], array.get(i)) != 0) {
						resultDatas[i] = true;
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * Bitwise operations have no meaning for dates; and, or, xor and not all throw a
	 * parameter-type error.
	 */
	public IArray bitwiseAnd(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("and" + mm.getMessage("function.paramTypeError"));
	}

	public IArray bitwiseOr(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("or" + mm.getMessage("function.paramTypeError"));
	}

	public IArray bitwiseXOr(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("xor" + mm.getMessage("function.paramTypeError"));
	}

	public IArray bitwiseNot() {
		MessageManager mm = EngineMessage.get();
		throw new RQException("not" + mm.getMessage("function.paramTypeError"));
	}
	
	/**
	 * 根据指定的序列选出当前序列的对应成员组成新序列，元素值为true才选择
	 * @param signArray 布尔序列
	 * @return IArray 结果序列
	 */
	public IArray select(IArray signArray) {
		// Length comes from signArray, which must not be longer than this window; members whose
		// sign is true are packed into a new DateArray. With a BoolArray that has signs, a
		// position marked in signs is skipped even if its value is true: values [true, false,
		// true] over [a, b, c] give [a, c].
		int size = signArray.size();
		Date[] d1 = this.values;
		Date[] resultDatas = new Date[size + 1];
		int count = 0;

		if (signArray instanceof BoolArray) {
			BoolArray array = (BoolArray)signArray;
			boolean[] d2 = array.getDatas();
			boolean[] s2 = array.getSigns();

			if (s2 == null) {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (d2[i]) {
						++count;
						resultDatas[count] = d1[f];
					}
				}
			} else {
				for (int i = 1, f = first; i <= size; ++i, ++f) {
					if (!s2[i] && d2[i]) {
						++count;
						resultDatas[count] = d1[f];
					}
				}
			}
		} else {
			for (int i = 1, f = first; i <= size; ++i, ++f) {
				if (signArray.isTrue(i)) {
					++count;
					resultDatas[count] = d1[f];
				}
			}
		}

		return new DateArray(resultDatas, count);
	}

	/**
	 * 根据指定的序列选出当前序列从start到end的对应成员组成新序列，元素值为true才选择
	 * @param start 起始位置
	 * @param end 结束位置（不包含）
	 * @param signArray 布尔序列
	 * @return IArray 结果序列
	 */
	public IArray select(int start, int end, IArray signArray) {
		// end is exclusive and positions index both signArray and this window; the result holds
		// end - start + 1 slots, room for slot 0 plus every position in range.
		Date[] d1 = this.values;
		Date[] resultDatas = new Date[end - start + 1];
		int count = 0;
		int offset = shift;

		if (signArray instanceof BoolArray) {
			BoolArray array = (BoolArray)signArray;
			boolean[] d2 = array.getDatas();
			boolean[] s2 = array.getSigns();
			if (s2 == null) {
				for (int i = start; i < end; ++i) {
					if (d2[i]) {
						++count;
						resultDatas[count] = d1[i + offset];
					}
				}
			} else {
				for (int i = start; i < end; ++i) {
					if (!s2[i] && d2[i]) {
						++count;
						resultDatas[count] = d1[i + offset];
					}
				}
			}
		} else {
			for (int i = start; i < end; ++i) {
				if (signArray.isTrue(i)) {
					++count;
					resultDatas[count] = d1[i + offset];
				}
			}
		}

		return new DateArray(resultDatas, count);
	}
	
	/**
	 * Adding to a single position of a date window is refused with an illegal-add error.
	 */
	public IArray memberAdd(int curIndex, IArray array, int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with")
				+ array.getDataType() + mm.getMessage("Variant2.illAdd"));
	}
	
	/**
	 * 把序列成员复制到新的对象数组中
	 */
	public Object[] toArray() {
		// 0-based copy of exactly size() members from first, with no leading slot.
		Object[] result = new Object[length];
		System.arraycopy(values, first, result, 0, length);
		return result;
	}
	
	/**
	 * result must have room for size() elements from index 0.
	 */
	public void toArray(Object[] result) {
		System.arraycopy(values, first, result, 0, length);
	}

	public IArray split(int pos) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	public IArray split(int from, int to) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 给序列排序，结果直接改变序列
	 */
	public void sort() {
		// Sorts shared slots first..last in place, passing last + 1 as the end bound, so the array
		// the window came from sees the new order in that range.
		MultithreadUtil.sort(values, first, last + 1);
	}

	/**
	 * 给序列排序，结果直接改变序列
	 * 
	 * @param comparator
	 *            比较器
	 */
	public void sort(Comparator<Object> comparator) {
		// Same in-place sort of the shared range, ordered by comparator.
		MultithreadUtil.sort(values, first, last + 1, comparator);
	}

	/**
	 * 是否包含记录
	 * 
	 * @return false
	 */
	public boolean hasRecord() {
		return false;
	}

	/**
	 * 判断当前序列是否是有序的非空序列
	 * @param isPure true：判断是否是自然数序列，false：判断是否是绑定了有序字段，首成员非空的序列
	 * @return false
	 */
	public boolean isPmt(boolean isPure) {
		return false;
	}

	/**
	 * 将当前序列倒转成一个新序列，当前序列不改变
	 * @return IArray
	 */
	public IArray rvs() {
		// Result position i holds window position size - i + 1; the window itself is unchanged.
		int size = this.length;
		Date[] datas = this.values;
		Date[] resultDatas = new Date[size + 1];

		int offset = this.shift;
		for (int i = 1, q = size; i <= size; ++i, --q) {
			resultDatas[i] = datas[q + offset];
		}

		return new DateArray(resultDatas, size);
	}

	public IntArray ptop(int count, boolean isAll, boolean isLast, boolean ignoreNull) {
		throw new RuntimeException();
	}

	/**
	 * 设置序列的大小
	 * @param size 
	 */
	public void setSize(int size) {
		// Only length changes; first, last and shift keep their values.
		length = size;
	}

	/**
	 * 把本序列转换为对象序列 
	 */	
	public ObjectArray toObjectArray() {
		// 1-based copy into an ObjectArray, with slot 0 left null.
		Object[] resultDatas = new Object[length + 1];
		System.arraycopy(values, first, resultDatas, 1, length);
		return new ObjectArray(resultDatas, length);
	}
	
	/**
	 * 返回复制出的序列
	 * @return
	 */
	public IArray toPureArray() {
		return dup();
	}
	
	/**
	 * 对序列取子序列，如果引用原序列则返回当前序列，否则复制有效成员到一个新的序列
	 * @param refOrigin 是否引用原序列
	 * @return IArray
	 */
	public IArray reserve(boolean refOrigin) {
		// With refOrigin the window itself is returned and still shares storage; otherwise dup()
		// gives an independent copy.
		if (refOrigin) {
			return this;
		} else {
			return dup();
		}
	}
	
	/**
	 * combine runs on a copy from dup(), so whatever it does to its receiver never reaches the
	 * shared array.
	 */
	public IArray combine(IArray signArray, IArray other) {
		return dup().combine(signArray, other);
	}
	
	public IArray combine(IArray signArray, Object value) {
		return dup().combine(signArray, value);
	}
	
	/**
	 * 在复制出的序列上查找指定序列的位置
	 * @param array 要查找的序列
	 * @param opt 选项
	 * @return Object
	 */
	public Object pos(IArray array, String opt) {
		// Searches on a copy from dup() rather than on the window.
		return ArrayUtil.pos(dup(), array, opt);
	}
	
	/**
	 * Bit counting is not defined for dates and throws a parameter-type error.
	 */
	public int bit1() {
		MessageManager mm = EngineMessage.get();
		throw new RQException("bit1" + mm.getMessage("function.paramTypeError"));
	}
}
