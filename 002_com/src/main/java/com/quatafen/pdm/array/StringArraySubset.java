/*
 * Presents positions start..end (inclusive) of a String array as a 1-based StringArray, mapping
 * view position i to data[i + start - 1] without copying the members. Lookups, searches,
 * comparisons, relation tests, truth tests and element-wise concatenation read the backing slice
 * and build new StringArray, BoolArray, IntArray or ObjectArray results. Methods that add, insert,
 * remove, resize, split, clear or serialize throw an RQException with the pdm.modifyError message.
 * set, sort and setSize do act: set and sort write into the shared backing array, and setSize
 * changes only the member count. Nulls count as false and compare below any string.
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
import java.util.Comparator;

/**
 * 字符串数组，子集
 * 本类的对象是不可修改的
 */
public class StringArraySubset extends StringArray {
	private static final long serialVersionUID = 1L;

	/**
	 * Backing array shared with the source; members of this view sit at indexes start..end.
	 */
	private String []data;
	/**
	 * Index in data of the view's first member, which is view position 1.
	 */
	private int start;
	/**
	 * Index in data of the view's last member, inclusive.
	 */
	private int end;
	/**
	 * Member count of the view, end - start + 1; size() returns it.
	 */
	private int length;
	/**
	 * Added to a 1-based view position to get the data index: with start 5, position 1 reads
	 * data[5] and position 3 reads data[7].
	 */
	private int indexOffset;
	
	/**
	 * 由数据数组构造子集
	 * @param datas 数据数组
	 * @param signs 未使用
	 * @param start 开始位置
	 * @param end 结束位置（包含）
	 */
	public StringArraySubset(String []datas, boolean [] signs, int start, int end) {
		// The superclass receives the whole backing array with end as its size, while the
		// overridden members below locate their members through start, end, length and
		// indexOffset.
		super(datas, end);
		this.data = datas;
		this.start = start;
		this.end = end;
		// Inclusive bounds: start 3 and end 7 give length 5; start equal to end gives a single
		// member.
		this.length = end - start + 1;
		// With start 3 the offset is 2, so position 1 maps to data[3] and position 5 to data[7].
		indexOffset = start - 1;
	}
	
	/**
	 * 字符串数组子集
	 * @param array  原字符串数组
	 * @param start  开始位置
	 * @param end 结束位置（包含）
	 */
	public StringArraySubset(StringArray array, int start, int end) {
		// Builds the view over the array returned by array.getDatas(); start and end are indexes
		// into that array, not counts.
		super(array.getDatas(),array.size());
		
		// start and end refer to this array's indexes, so they use the same 1-based layout as the
		// source.
		this.data = array.getDatas();
		this.start = start;
		this.end = end;
		this.length = end - start + 1;
		indexOffset = start - 1;
	}
	
	/**
	 * 取数据值
	 * @return String[]
	 */
	public String[] getDatas() {
		// Returns a fresh 1-based copy whose slot 0 stays null: a view of data[4..6] yields an
		// array of 4 with members in slots 1..3.
		int len = length+1;
		String []newDatas = new String[len];
		// Copying from index start puts view position 1 into slot 1; later writes to the copy do
		// not reach the backing array.
		System.arraycopy(data, start, newDatas, 1, length);
		return newDatas;
	}
	
	/**
	 * 比较字符串
	 * @param d1
	 * @param d2
	 * @return
	 */
	public static int compare(String d1, String d2) {
		// Null sorts before any string and equals only another null; the result is always -1, 0 or
		// 1.
		if (d1 == null) {
			return d2 == null ? 0 : -1;
		}
		
		if (d2 == null) {
			return 1;
		}
				
		// String.compareTo orders by UTF-16 char values and its arbitrary magnitude is folded to
		// -1, 0 or 1.
		int cmp = d1.compareTo(d2);
		return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
	}
	
	/**
	 * 比较大小，如果对象不能比较则抛出异常
	 * @param d1 String
	 * @param d2 Object
	 * @return int
	 */
	private static int compareWithObject(String d1, Object d2) {
		// A String right side is compared as text; a null left side counts as smaller, e.g. (null,
		// "a") gives -1.
		if (d2 instanceof String) {
			if (d1 == null) {
				return -1;
			} else {
				int cmp = d1.compareTo((String) d2);
				return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
			}
		} else if (d2 == null) {
			// A null right side equals a null left side and is smaller than any string.
			return d1 == null ? 0 : 1;
		} else {
			// Any other type, such as a number or date, cannot be ordered against a string, so the
			// comparison fails with an RQException naming both types.
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", d1, d2,
					mm.getMessage("DataType.String"),
					Variant.getDataType(d2)));
		}
	}
	
	/**
	 * 取数组的数据类型
	 * @return String 
	 */
	public String getDataType() {
		// Localized name of the string type, also used to build error messages in this class.
		MessageManager mm = EngineMessage.get();
		return mm.getMessage("DataType.String");
	}
	
	/**
	 * 复制数组
	 * @return IArray
	 */
	public IArray dup() {
		// Copies the view's members into a new 1-based array sized length + 1.
		int len = length + 1;
		String []newDatas = new String[len];
		System.arraycopy(data, start, newDatas, 1, length);
		// The copy is an ordinary StringArray, detached from the shared backing array, so it
		// accepts the changes this view rejects.
		return new StringArray(newDatas,length);
	}
	
	/**
	 * 序列化
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// A view cannot be written out; dup() yields a StringArray holding the same members.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 反序列化
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reading into a view is likewise refused with the same modify error.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	
	/**
	 * 将对象序列化到字节数组
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] serialize() throws IOException {
		// Byte serialization is refused the same way as writeExternal.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * Filling from bytes would change contents, so it throws the modify error.
	 */
	public void fillRecord(byte[] buf) throws IOException,
			ClassNotFoundException {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 创建一个新对象，类型与本对象一样
	 * @param count 对象容量
	 * @return IArray
	 * @see com.quatafen.array.IArray#newInstance(int)
	 */
	public IArray newInstance(int count) {
		// New instances are plain StringArrays, not views, so callers that build results from the
		// same type get a growable array.
		return new StringArray(count);
	}
	
	/**
	 * 向数组尾部插入一个数据
	 * @param o Object 同getData()返回的数组元素的数据类型
	 */
	public void add(Object o) {
		// This and each following add, insert, push and remove variant throw the same
		// pdm.modifyError message, since the view's size is fixed.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向尾部添加另一个数组
	 * @param array IArray
	 * @see com.quatafen.array.IArray#addAll(IArray)
	 */
	public void addAll(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 向尾部添加另一个数组
	 * @param array IArray
	 * @param count 要添加的数量
	 * @see com.quatafen.array.IArray#addAll(IArray, int)
	 */
	public void addAll(IArray array, int count) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向尾部添加另一个数组
	 * @param array IArray
	 * @param index 添加的开始位置
	 * @param count 要添加的数量
	 * @see com.quatafen.array.IArray#addAll(IArray, int, int)
	 */
	public void addAll(IArray array, int index, int count) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组尾部插入一批数据
	 * @param array Object[]
	 */
	public void addAll(Object[] array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 向数组的指定位置插入一个数据
	 * @param index int 要插入的位置，取值范围：1~数组成员数加1
	 * @param o Object 同getData()返回的数组元素的数据类型
	 */
	public void insert(int index, Object o) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数据中的指定位置插入一个数组
	 * @param pos 要插入的位置，取值范围：1~数组成员数加1
	 * @param array 要插入的数组
	 * @see com.quatafen.array.IArray#insertAll(int, IArray)
	 */
	public void insertAll(int pos, IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组的指定位置插入一批数据
	 * @param pos int 要插入的位置，取值范围：1~数组成员数加1
	 * @param array Object[] 同getData()返回的数组元素的数据类型
	 */
	public void insertAll(int pos, Object[] array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组尾部插入一个数据
	 * @param str String
	 */
	public void push(String str) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组尾部插入一个数据
	 * @param str String
	 */
	public void pushString(String str) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组尾部插入一个数据
	 * @param o Object
	 */
	public void push(Object o) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 向数组尾部插入一个null
	 */
	public void pushNull() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 将另一个数组指定位置的数据加入本数组
	 * @param array IArray
	 * @param index int
	 * @see com.quatafen.array.IArray#push(IArray, int)
	 */
	public void push(IArray array, int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 将另一个数组指定位置的数据加入本数组
	 * @param array IArray
	 * @param index int
	 * @see com.quatafen.array.IArray#add(IArray, int)
	 */
	public void add(IArray array, int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 替换指定位置的元素
	 * @param curIndex 当前数组的位置
	 * @param array 其他数组
	 * @param index 其他数据的位置
	 */
	public void set(int curIndex, IArray array, int index) {
		set(curIndex, array.get(index));
	}
	
	/**
	 * 取指定位置的数据
	 * @param index int 位置，从1开始
	 * @return Object 
	 */
	public Object get(int index) {
		// Position 1 maps to data[start]; no check against length is made, so positions outside
		// 1..length read neighbouring slots of the backing array or fail with an index exception.
		return data[index + indexOffset];
	}
	
	/**
	 * 取String值
	 * @param index int 位置，从1开始
	 * @return String 
	 */
	public String getString(int index) {
		// Same mapping as get, typed as String.
		return data[index + indexOffset];
	}
	
	/**
	 * 取int值，不支持
	 * @param index int 位置，从1开始
	 * @return int 
	 */
	public int getInt(int index) {
		// Strings have no int form here; an unchecked RuntimeException with no message is thrown.
		throw new RuntimeException();
	}
	
	/**
	 * 取long值，不支持
	 * @param index int 位置，从1开始
	 * @return long 
	 */
	public long getLong(int index) {
		// Same as getInt: no long form for strings.
		throw new RuntimeException();
	}
	
	/**
	 * 根据数组中指定的位置，取本数组中的数据，组成一个新的数组
	 * @param indexArray int[] 从1开始
	 * @return IArray 
	 */
	public IArray get(int[] indexArray) {
		// Each entry of indexArray is a view position; the result holds the picked members in
		// indexArray order.
		String []datas = data;
		int len = indexArray.length;
		StringArray result = new StringArray(len);
		int offset = indexOffset;
		for (int i : indexArray) {
			// Duplicates in indexArray are copied once per occurrence, e.g. {2,2,1} yields member
			// 2, member 2, member 1.
			result.pushString(datas[i + offset]);
		}
		return result;
	}
	
	/**
	 * 根据数组中指定的位置，取本数组中的数据，组成一个新的数组
	 * @param indexArray int[] 从1开始
	 * @param start indexArray的开始位置
	 * @param end indexArray的结束位置（包含）
	 * @param doCheck 为true时位置小于1的成员取空值
	 * @return IArray 
	 */
	public IArray get(int []indexArray, int start, int end, boolean doCheck) {
		String []datas = data;
		// Only indexArray[start..end] is read, so the result has end - start + 1 slots plus the
		// unused slot 0.
		int len = end - start + 1;
		String []resultDatas = new String[len + 1];
		int offset = indexOffset;

		// With doCheck, positions of 0 or less leave the result slot null instead of reading data.
		if (doCheck) {
			for (int i = 1; start <= end; start++, i++) {
				int q = indexArray[start];
				// Example: indexArray segment {3, 0, 1} gives member 3, null, member 1.
				if (q > 0) {
					resultDatas[i] = datas[q + offset];
				}
			}
		} else {
			// Without doCheck every entry is mapped directly, so a 0 entry reads
			// data[indexOffset], the slot before the view.
			for (int i = 1; start <= end; start++) {
				resultDatas[i++] = datas[indexArray[start] + offset];
			}
		}
		
		// The filled 1-based array becomes the new StringArray with len members.
		return new StringArray(resultDatas,len);
	}
	
	/**
	 * 根据数组中指定的位置，取本数组中的数据，组成一个新的数组
	 * @param indexArray 指定位置的数组，每一个成员都是从1开始的位置
	 * @return IArray 
	 */
	public IArray get(IArray indexArray) {
		String []datas = data;
		// Positions come from the index array via getInt, one per member of indexArray.
		int len = indexArray.size();
		StringArray result = new StringArray(len);
		for (int i = 1; i <= len; i++) {
			result.pushString(datas[indexArray.getInt(i) + indexOffset]);
		}
		return result;
	}
	
	/**
	 * 取子数组
	 * @param start 开始位置，从1开始
	 * @param end 截止位置，但不包含该位置的数据，即含头不含尾
	 * @return IArray
	 */
	public IArray get(int start, int end) {
		// Half-open range: get(2, 5) copies view positions 2, 3 and 4, giving 3 members; start
		// equal to end yields an empty array.
		int newSize = end - start;
		String []newDatas = new String[newSize + 1];
		// Start position plus indexOffset gives the backing index of the first copied member.
		System.arraycopy(data, start + indexOffset, newDatas, 1, newSize);
		return new StringArray(newDatas,newSize);
	}
	
	/**
	 * 扩充数组长度
	 * @param minCapacity int
	 */
	public void ensureCapacity(int minCapacity) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 将数组字节数调整为实际长度
	 */
	public void trimToSize() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 判定指定位置数据是否为空
	 * @param index int 位置
	 * @return boolean
	 */
	public boolean isNull(int index) {
		// Null test on the mapped backing slot.
		return data[index + indexOffset] == null;
	}
	
	/**
	 * 将数组成员转成布尔型，构成布尔型数组
	 * @return BoolArray
	 */
	public BoolArray isTrue() {
		// A string member counts as true whenever it is non-null; the result has one flag per
		// member.
		int size = length;
		String []datas = data;
		boolean []resultDatas = new boolean[size + 1];
		// i walks result slots from 1 while f walks the backing array from start; the same pairing
		// recurs in the member loops below.
		for (int i = 1, f = start; i <= size; i++, f++) {
			resultDatas[i] = datas[f] != null;
		}
		
		BoolArray result = new BoolArray(resultDatas,size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 将数组成员转成布尔型构成数组，其中NULL为true，其他为false
	 * @return BoolArray
	 */
	public BoolArray isFalse() {
		// Inverse of isTrue(): only null members yield true.
		int size = length;
		String []datas = data;
		boolean []resultDatas = new boolean[size + 1];
		for (int i = 1, f = start; i <= size; i++, f++) {
			resultDatas[i] = datas[f] == null;
		}
		
		BoolArray result = new BoolArray(resultDatas,size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 将指定位置数据转成布尔型
	 * @param index int 位置
	 * @return boolean
	 */
	public boolean isTrue(int index) {
		// Single-position form of isTrue(): non-null means true.
		return data[index + indexOffset] != null;
	}
	
	/**
	 * 将指定位置数据转成布尔型取反，NULL为true
	 * @param index int 位置
	 * @return boolean
	 */
	public boolean isFalse(int index) {
		// Single-position form of isFalse(): null means true.
		return data[index + indexOffset] == null;
	}
	
	/**
	 * 判断是否是临时数据
	 * @return boolean
	 */
	public boolean isTemporary() {
		// The view never reports itself temporary, so operations that branch on isTemporary() take
		// the path that builds a new array.
		return false;
	}
	
	/**
	 * 设置是否是临时数据
	 * @param ifTemporary boolean
	 */
	public void setTemporary(boolean ifTemporary) {
		// Changing the temporary flag is refused with the modify error.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 删除数组中的最后一个数据
	 */
	public void removeLast() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 删除指定位置的数据
	 * @param index int
	 */
	public void remove(int index) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 删除指定范围内的数据
	 * @param fromIndex int
	 * @param toIndex int
	 */
	public void removeRange(int fromIndex, int toIndex) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 删除指定位置的数据
	 * @param seqs int[]
	 */
	public void remove(int []seqs) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 保留指定范围的数据，其他数据全部删除
	 * @param start 开始位置
	 * @param end 结束位置
	 */
	public void reserve(int start, int end) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 返回数组成员的个数
	 * @return int
	 */
	public int size() {
		// Reports length, which setSize can change independently of start and end.
		return length;
	}
	
	/**
	 * 求非空成员的个数
	 * @return int
	 */
	public int count() {
		String []datas = data;
		int size = length;
		// Counting starts at the full length and drops one per null, e.g. ["a", null, "b"] gives
		// 2.
		int count = size;
		for (int i = 1, f = start; i <= size; i++, f++) {
			if (datas[f] == null) {
				count--;
			}
		}
		return count;
	}

	/**
	 * 判断数组中是否有值为真的数据
	 * @return boolean
	 */
	public boolean containTrue() {
		int size = length;
		// An empty view has no true member; otherwise the first non-null member ends the scan.
		if (size == 0) {
			return false;
		}
		
		String []datas = data;
		for (int i = 1, f = start; i <= size; i++, f++) {
			if (datas[f] != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取第一个非NULL元素
	 * @return Object
	 */
	public Object ifn() {
		// Returns the first non-null member in view order, or null when every member is null or
		// the view is empty.
		int size = length;
		String []datas = data;
		for (int i = 1, f = start; i <= size; i++, f++) {
			if (datas[f] != null) {
				return datas[f];
			}
		}
		
		return null;
	}
	
	/**
	 * 替换指定位置的数据
	 * @param index int 要替换的位置，取值范围：1~数组成员数
	 * @param obj Object 同getData()返回的数组元素的数据类型
	 */
	public void set(int index, Object obj) {
		// The view position is turned into a backing index, so the write lands in the shared data
		// array and is seen by every array sharing it.
		index += indexOffset;
		// Only strings and null are stored; a String is written as is.
		if (obj instanceof String) {
			data[index] = (String)obj;
		} else if (obj == null) {
			data[index] = null;
		} else {
			// Any other type, e.g. an Integer, is rejected with an array type error naming the
			// string type and the given type.
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("pdm.arrayTypeError",
					mm.getMessage("DataType.String"), Variant.getDataType(obj)));
		}
	}
	
	/**
	 * 删除所有数据
	 */
	public void clear() {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 用二分法查找指定数据的位置，元素之间具有可比较性，且数组已升序排列
	 * @param elem 要找的数据
	 * @return 找到返回元素所在位置，没找到返回负的插入点
	 */
	public int binarySearch(Object elem) {
		// The superclass search runs over backing indexes start..end; subtracting indexOffset
		// turns its answer into a view position, e.g. with start 5 a hit at data[7] becomes
		// position 3.
		int idx = super.binarySearch(elem, start, end);
		if (idx < 0) {
			idx = -idx;
			// The sign marks "not found": the magnitude is shifted like a hit and the sign
			// restored, so -9 with offset 4 becomes -5.
			return -(idx - indexOffset);
		}
		
		return idx - indexOffset;
	}

	/**
	 * 用二分法查找指定数据的位置，元素之间具有可比较性，且数组已升序排列
	 * @param elem Object
	 * @param start 开始位置
	 * @param end 结束位置
	 * @return int 找到返回元素所在位置，没找到返回负的插入点索引
	 */
	public int binarySearch(Object elem, int start, int end) {
		// start and end here are view positions, shifted into backing indexes before the search;
		// the answer is shifted back as in binarySearch(Object).
		int idx = super.binarySearch(elem, start + indexOffset, end + indexOffset);
		if (idx < 0) {
			idx = -idx;
			return -(idx - indexOffset);
		}
		
		return idx - indexOffset;
	}
	
	/**
	 * 判断数据中是否存在指定的数据
	 * @param elem Object
	 * @return boolean
	 */
	public boolean contains(Object elem) {
		// Strings match by equals against non-null members.
		if (elem instanceof String) {
			String v = (String) elem;
			String []datas = data;
			int size = length;
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (datas[f] != null && datas[f].equals(v)) {
					return true;
				}
			}
			
			return false;
		} else if (elem == null) {
			// A null element is found when any member of the view is null.
			int size = length;
			String []datas = data;
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (datas[f] == null) {
					return true;
				}
			}
			
			return false;
		} else {
			// Elements of other types never match a string array.
			return false;
		}
	}

	/**
	 * 判断元素是否包含在本集合中
	 * @param isSorted 本集合是否已排序
	 * @param array 比较元素组成的集合
	 * @param result 结果数组，不存在的元素对应位置改成false
	 */
	public void contains(boolean isSorted, IArray array, BoolArray result) {
		// Narrows result in place: a slot that is already false stays false and is not searched.
		int resultSize = result.size();
		if (isSorted) {
			for (int i = 1; i <= resultSize; ++i) {
				// A sorted view uses binary search, where any answer below 1 means the element is
				// absent.
				if (result.isTrue(i) && (binarySearch(array.get(i)) < 1)) {
					result.set(i, false);
				}
			}
		} else {
			for (int i = 1; i <= resultSize; ++i) {
				// Unsorted views fall back to the linear contains(Object).
				if (result.isTrue(i) && !contains(array.get(i))) {
					result.set(i, false);
				}
			}
		}
	}
	
	/**
	 * Tests reference identity (==), not equals, so an equal but distinct String instance is not
	 * found.
	 */
	public boolean objectContains(Object elem) {
		Object []datas = data;
		int offset = indexOffset;
		int size = length;
		for (int i = 1; i <= size; ++i) {
			// Positions 1..length are mapped through indexOffset, matching the other lookups.
			if (datas[i + offset] == elem) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 求指定数据第一次出现的位置
	 * @param elem Object 要查找的数据
	 * @param start int 开始位置
	 * @return int 找到返回元素所在位置，没找到返回0
	 */
	public int firstIndexOf(Object elem, int start) {
		// Scans forward from view position start to length and returns the first matching
		// position, or 0 when none matches.
		int offset = indexOffset;
		if (elem instanceof String) {
			String v = (String) elem;
			String []datas = data;
			int size = length;
			// A start above length skips the loop and returns 0.
			for (int i = start; i <= size; ++i) {
				if (datas[i + offset] != null && datas[i + offset].equals(v)) {
					return i;
				}
			}
			
			return 0;
		} else if (elem == null) {
			int size = length;
			String []datas = data;
			for (int i = start; i <= size; ++i) {
				// A null element matches the first null member.
				if (datas[i + offset] == null) {
					return i;
				}
			}
			
			return 0;
		} else {
			// Non-string, non-null elements cannot match, so 0 is returned.
			return 0;
		}
	}
	
	/**
	 * 从尾部开始求指定数据第一次出现的位置
	 * @param elem Object 要查找的数据
	 * @param start int 开始位置
	 * @return int 找到返回元素所在位置，没找到返回0
	 */
	public int lastIndexOf(Object elem, int start) {
		// Scans backward from view position start down to 1; start is not checked against length.
		int offset = indexOffset;
		if (elem instanceof String) {
			String v = (String) elem;
			String []datas = data;
			// The first hit from the back is returned, e.g. ["a","b","a"] with start 3 finds 3.
			for (int i = start; i > 0; --i) {
				if (datas[i + offset] != null && datas[i + offset].equals(v)) {
					return i;
				}
			}
			
			return 0;
		} else if (elem == null) {
			String []datas = data;
			for (int i = start; i > 0; --i) {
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
	 * 返回数组中与指定值相等的所有元素的位置
	 * @param elem Object
	 * @param start 开始查找的位置
	 * @param isSorted 是否是排序的，如果是排序的会用二分法查找
	 * @param isFromHead 是否从头开始找
	 * @return IntArray 
	 */
	public IntArray indexOfAll(Object elem, int start, boolean isSorted, boolean isFromHead) {
		// Collects every view position equal to elem, in ascending order from the head or
		// descending order from the tail.
		int size = length;
		String []datas = data;
		int offset = indexOffset;
		// Null elements are handled apart because compare puts nulls first in a sorted view.
		if (elem == null) {
			IntArray result = new IntArray(7);
			if (isSorted) {
				if (isFromHead) {
					// In a sorted view all nulls lead, so the forward scan stops at the first
					// non-null member.
					for (int i = start; i <= size; ++i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						} else {
							break;
						}
					}
				} else {
					// Searching back from start in a sorted view checks every position down to 1.
					for (int i = start; i > 0; --i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				}
			} else {
				if (isFromHead) {
					for (int i = start; i <= size; ++i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				} else {
					for (int i = start; i > 0; --i) {
						if (datas[i + offset] == null) {
							result.addInt(i);
						}
					}
				}
			}
			
			return result;
		} else if (elem instanceof String) {
			String str = (String)elem;
			if (isSorted) {
				// The search window is start..length when searching from the head, otherwise
				// 1..start. A binary search only finds some equal member, so the two loops
				// below widen out to the full run of equal values.
				int end = size;
				if (!isFromHead) {
					end = start;
					start = 1;
				}
				
				// The binary search is limited to the window chosen above.
				int index = binarySearch(str, start, end);
				// Not found: an IntArray created with capacity 1 is returned without any position
				// added.
				if (index < 1) {
					return new IntArray(1);
				}
				
				int first, last;
				// Example: view ["a","b","b","b","c"], search "b" from head, the hit may be 3;
				// first walks down to 2 and last up to 4, giving positions 2, 3, 4.
				for (first = index; first > start && compare(datas[first - 1 + offset], str) == 0; --first);
				for (last = index; last < end && compare(datas[last + 1 + offset], str) == 0; ++last);
				
				// The run length last - first + 1 sizes the result exactly.
				IntArray result = new IntArray(last - first + 1);
				if (isFromHead) {
					for (; first <= last; ++first) {
						result.pushInt(first);
					}
				} else {
					// From the tail the same run is emitted in descending order, e.g. 4, 3, 2.
					for (; last >= first; --last) {
						result.pushInt(last);
					}
				}
				
				return result;
			} else {
				// Unsorted views are scanned linearly using compare, so each equal member is
				// collected.
				IntArray result = new IntArray(7);
				if (isFromHead) {
					for (int i = start; i <= size; ++i) {
						if (compare(datas[i + offset], str) == 0) {
							result.addInt(i);
						}
					}
				} else {
					for (int i = start; i > 0; --i) {
						if (compare(datas[i + offset], str) == 0) {
							result.addInt(i);
						}
					}
				}
			
				return result;			
			}
		} else {
			// Elements of other types produce the same result as an unmatched search.
			return new IntArray(1);
		}
	}
	
	/**
	 * 求绝对值，字符串不支持
	 * @return IArray
	 */
	public IArray abs() {
		// Absolute value does not apply to strings; the error message prefixes the type name.
		MessageManager mm = EngineMessage.get();
		throw new RuntimeException(getDataType() + mm.getMessage("Variant2.illAbs"));
	}
	
	/**
	 * 求每个成员的负值
	 * @return IArray
	 */
	public IArray negate() {
		// Each non-null member goes through Variant.negate and is cast back to String; nulls stay
		// null.
		int size = length;
		String []datas = data;
		if (isTemporary()) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					datas[f] = (String)Variant.negate(datas[f]);
				}
			}
			return this;
		} else {
			// A new 1-based array receives the negated members, leaving the backing array
			// untouched.
			String []newDatas = new String[size + 1];
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					newDatas[i] = (String)Variant.negate(datas[f]);
				}
			}
			
			StringArray result = new StringArray(newDatas, size);
			result.setTemporary(true);
			return result;
		}
	}
	
	/**
	 * 非运算，空值为true
	 * @return IArray
	 */
	public IArray not() {
		// Logical NOT treats null as false, so the result is true exactly where a member is null.
		String []datas = data;
		int size = length;
		boolean []newDatas = new boolean[size + 1];
		for (int i = 1, f = start; i <= size; ++i, ++f) {
			newDatas[i] = datas[f] == null;
		}
		IArray result = new BoolArray(newDatas, size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 判断数组的成员是否都是数值
	 * @return boolean 字符串数组返回false
	 */
	public boolean isNumberArray() {
		// A string array is never reported as numeric.
		return false;
	}
	
	/**
	 * 返回两个序列对应的成员值相加组成的序列
	 * @param array
	 * @return IArray
	 */
	public IArray memberAdd(IArray array) {
		// Chooses how to add by the type of the other array; string arrays concatenate member by
		// member.
		if (array instanceof StringArray) {
			return addStringArray((StringArray)array);
		} else if (array instanceof ConstArray) {
			// A constant array holds one value for every position, so its value at position 1 is
			// added to each member.
			return memberAdd(array.get(1));
		} else if (array instanceof ObjectArray) {
			// Object arrays perform the addition themselves with this view as the argument.
			return ((ObjectArray)array).memberAdd(this);
		} else if (array instanceof NumberArray) {
			// Numeric arrays go to the overload that parses members as numbers.
			return memberAdd((NumberArray)array);
		} else {
			// Any other array type cannot be added to strings and raises an RQException naming
			// both types.
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
					array.getDataType() + mm.getMessage("Variant2.illAdd"));
		}
	}

	/**
	 * 每个成员加上一个值
	 * @param value Object
	 * @return IArray
	 */
	public IArray memberAdd(Object value) {
		// Adding null leaves the members as they are and returns this view itself.
		if (value == null) {
			return this;
		}
		
		int size = length;
		String []datas = data;
		// A string value concatenates: ["ab", null] plus "x" gives ["abx", "x"].
		if (value instanceof String) {
			String str = (String)value;
			if (isTemporary()) {				
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						datas[f] += str;
					} else {
						datas[f] = str;
					}
				}

				return this;
			} else {
				// The concatenated members go into a new 1-based array, so the backing array is
				// unchanged.
				String []newDatas = new String[size + 1];
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (datas[f] != null) {
						newDatas[i] = datas[f] + str;
					} else {
						newDatas[i] = str;
					}
				}

				StringArray result = new StringArray(newDatas, size);
				result.setTemporary(true);
				return result;
			}
		} else if (value instanceof Number) {
			// A numeric value makes the result an ObjectArray of numbers rather than strings.
			Number n2 = (Number)value;
			Object []resultDatas = new Object[size + 1];
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					// Members are parsed with Variant.parseNumber; a member that does not parse,
					// like a null member, contributes only n2.
					Number n1 = Variant.parseNumber(datas[f]);
					if (n1 == null) {
						resultDatas[i] = n2;
					} else {
						// Parsed members are summed with n2 by Variant.addNum.
						resultDatas[i] = Variant.addNum(n1, n2);
					}
				} else {
					resultDatas[i] = n2;
				}
			}
			
			// The ObjectArray holds one sum per member, in view order.
			IArray result = new ObjectArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
					Variant.getDataType(value) + mm.getMessage("Variant2.illAdd"));
		}
	}
	
	/**
	 * 用另一个数组加到当前数组
	 * @param array StringArray
	 * @return StringArray
	 */
	private StringArray addStringArray(StringArray array) {
		// Concatenates this view with another string array position by position; array must have
		// at least length members.
		int size = length;
		String []d1 = data;
		String []newDatas;
		StringArray result;
		if (isTemporary()) {
			newDatas = d1;
			result = this;
		} else if (array.isTemporary()) {
			newDatas = array.getDatas();
			result = array;
		} else {
			// A fresh 1-based array and a StringArray over it receive the results.
			newDatas = new String[size + 1];
			result = new StringArray(newDatas, size);
		}
		
		// Both non-null are joined, e.g. "a" and "b" give "ab"; if one side is null the other is
		// taken; two nulls give null.
		for (int i = 1, f = start; i <= size; i++, f++) {
			if (d1[f] != null) {
				if (array.getString(i) != null) {
					newDatas[i] = d1[f] + array.getString(i);
				} else {
					newDatas[i] = d1[f];
				}
			} else {
				newDatas[i] = array.getString(i);
			}
		}
		
		return result;
	}
	
	/**
	 * 用另一个数组加到当前数组
	 * @param array NumberArray
	 * @return ObjectArray
	 */
	public ObjectArray memberAdd(NumberArray array) {
		// Each member is parsed as a number and added to the matching number of array; the result
		// is an ObjectArray.
		int size = length;
		String []datas = data;
		Object []resultDatas = new Object[size + 1];
		for (int i = 1, f = start; i <= size; ++i, ++f) {
			if (datas[f] != null) {
				Number n1 = Variant.parseNumber(datas[f]);
				// An unparsable member yields the other array's value unchanged, e.g. "x" with 5
				// gives 5.
				if (n1 == null) {
					resultDatas[i] = array.get(i);
				} else {
					resultDatas[i] = Variant.addNum(n1, (Number)array.get(i));
				}
			} else {
				// A null member also yields the other array's value.
				resultDatas[i] = array.get(i);
			}
		}
		
		ObjectArray result = new ObjectArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	/**
	 * 返回两个序列对应的成员值相减组成的序列，字符串不支持
	 * @param array IArray
	 * @return IArray
	 */
	public IArray memberSubtract(IArray array) {
		// Subtraction does not apply to strings and throws for any other array.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") + array.getDataType() +
				mm.getMessage("Variant2.illSubtract"));
	}
	
	/**
	 * 返回两个序列对应的成员值相乘的序列，字符串不支持
	 * @param array IArray
	 * @return IArray
	 */
	public IArray memberMultiply(IArray array) {
		// Multiplication is likewise rejected with both type names in the message.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
		array.getDataType() + mm.getMessage("Variant2.illMultiply"));
	}
	
	/**
	 * 每个成员乘以一个值，字符串不支持
	 * @param value 数值
	 * @return IArray
	 */
	public IArray memberMultiply(Object value) {
		// Multiplying by a single value is rejected the same way.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
				Variant.getDataType(value) + mm.getMessage("Variant2.illMultiply"));
	}
	
	/**
	 * 返回两个序列对应的成员值相除的序列，字符串时为连接
	 * @param array IArray
	 * @return IArray
	 */
	public IArray memberDivide(IArray array) {
		// Division of strings means concatenation: string arrays and constant arrays go to the
		// append helpers.
		if (array instanceof StringArray) {
			return appendArray((StringArray)array);
		} else if (array instanceof ConstArray) {
			return appendValue(array.get(1));
		}
		
		// For other array types each non-null member of array is appended in its string form.
		int size = length;
		String []datas = data;
		if (isTemporary()) {
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (!array.isNull(i)) {
					if (datas[f] != null) {
						datas[f] += array.get(i);
					} else {
						datas[f] = array.get(i).toString();
					}
				}
			}
			
			return this;
		} else {
			// The result is built in a new array, leaving both inputs unchanged.
			String []resultDatas = new String[size + 1];
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (datas[f] != null) {
					if (!array.isNull(i)) {
						// String concatenation converts the other member through its string form,
						// e.g. "n" and 5 give "n5".
						resultDatas[i] = datas[f] + array.get(i);
					} else {
						resultDatas[i] = datas[f];
					}
				} else {
					// A null member followed by a non-null value takes that value's toString
					// alone.
					if (!array.isNull(i)) {
						resultDatas[i] = array.get(i).toString();
					}
				}
			}
			
			StringArray result = new StringArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		}
	}
	
	/**
	 * 向每个成员添加一个值
	 * @param value 值
	 * @return 新数组
	 */
	private StringArray appendValue(Object value) {
		// A null value leaves the view unchanged and returns it.
		if (value == null) {
			return this;
		}
		
		// The value is converted once with toString and appended to each member; null members
		// become the text itself.
		String str = value.toString();
		int size = length;
		String []datas = data;
		if (isTemporary()) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					datas[f] += str;
				} else {
					datas[f] = str;
				}
			}

			return this;
		} else {
			// Example: ["a", null] with value 7 gives ["a7", "7"] in a new array.
			String []resultDatas = new String[size + 1];
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (datas[f] != null) {
					resultDatas[i] = datas[f] + str;
				} else {
					resultDatas[i] = str;
				}
			}

			StringArray result = new StringArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		}
	}
	
	/**
	 * 用另一个字符串数组里的内容添加到本序列对应成员的尾部
	 * @param array StringArray
	 * @return StringArray
	 */
	private StringArray appendArray(StringArray array) {
		// Appends the other array's member i to this view's member i, skipping nothing
		// positionally.
		int size = length;
		String []d1 = data;
		if (isTemporary()) {
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (array.getString(i) == null) continue;					
				
				if (d1[f] != null) {
					d1[f] = d1[f] + array.getString(i);
				} else {
					d1[f] = array.getString(i);
				}
			}
			
			return this;
		} else {			
			// Null on either side keeps the other side; two nulls give null.
			String []resultDatas = new String[size + 1];
			for (int i = 1, f = start; i <= size; i++, f++) {
				if (d1[f] != null) {
					if (array.getString(i) != null) {
						resultDatas[i] = d1[f] + array.getString(i);
					} else {
						resultDatas[i] = d1[f];
					}
				} else {
					resultDatas[i] = array.getString(i);
				}
			}
			
			StringArray result = new StringArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		}
	}

	/**
	 * 返回两个序列对应的成员值取模组成的序列，字符串不支持
	 * @param array IArray
	 * @return IArray
	 */
	public IArray memberMod(IArray array) {
		// Modulo does not apply to strings.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") + array.getDataType() +
				mm.getMessage("Variant2.illMod"));
	}
	
	/**
	 * 返回两个序列对应的成员整除值组成的序列，字符串不支持
	 * @param array IArray
	 * @return IArray
	 */
	public IArray memberIntDivide(IArray array) {
		// Integer division does not apply to strings.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") + array.getDataType() +
				mm.getMessage("Variant2.illDivide"));
	}

	/**
	 * 比较本数组与另一个数组中相同位置的两个成员是否满足关系
	 * @param array IArray
	 * @param relation int 
	 * @return BoolArray
	 * @see com.quatafen.expression.Relation 关系运算
	 */
	public BoolArray calcRelation(IArray array, int relation) {
		// Picks the comparison by the other array's type; string and object arrays are compared
		// from this side.
		if (array instanceof StringArray) {
			return calcRelationStringArray((StringArray)array, relation);
		} else if (array instanceof ConstArray) {
			// A constant array is compared through its single value.
			return calcRelation(array.get(1), relation);
		} else if (array instanceof ObjectArray) {
			return calcRelation((ObjectArray)array, relation);
		} else if (array instanceof BoolArray) {
			// For boolean, numeric and date arrays the other array evaluates the comparison with
			// itself on the left, using Relation.getInverseRelation to flip the relation.
			return ((BoolArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof IntArray) {
			return ((IntArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof LongArray) {
			return ((LongArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof DoubleArray) {
			return ((DoubleArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof DateArray) {
			return ((DateArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else {
			// Any remaining array type gets the same operand swap.
			return array.calcRelation(this, Relation.getInverseRelation(relation));
		}
	}
	
	/**
	 * 比较数组的每一个成员与某个值是否满足关系
	 * @param value Object
	 * @param relation int 
	 * @return BoolArray
	 * @see com.quatafen.expression.Relation 关系运算
	 */
	public BoolArray calcRelation(Object value, int relation) {
		// A string value is compared against each member.
		if (value instanceof String) {
			return calcRelationString((String)value, relation);
		} else if (value == null) {
			// A null value is handled by ArrayUtil.calcRelationNull over the backing range
			// start..end with length members.
			return ArrayUtil.calcRelationNull(data, start, end, length, relation);
		} else {
			// For any other value only the logical relations are defined, using the value's truth
			// from Variant.isTrue.
			boolean b = Variant.isTrue(value);
			int size = length;
			String []datas = data;
			// AND with a false value is false everywhere; with a true value each member's own
			// truth, non-null, decides.
			if (relation == Relation.AND) {
				BoolArray result;
				if (!b) {
					result = new BoolArray(false, size);
				} else {
					boolean []resultDatas = new boolean[size + 1];
					for (int i = 1, f = start; i <= size; ++i, ++f) {
						resultDatas[i] = datas[f] != null;
					}
					
					result = new BoolArray(resultDatas, size);
				}
				
				result.setTemporary(true);
				return result;
			} else if (relation == Relation.OR) {
				// OR with a true value is true everywhere; otherwise each member's non-null state
				// decides.
				BoolArray result;
				if (b) {
					result = new BoolArray(true, size);
				} else {
					boolean []resultDatas = new boolean[size + 1];
					for (int i = 1, f = start; i <= size; ++i, ++f) {
						resultDatas[i] = datas[f] != null;
					}
					
					result = new BoolArray(resultDatas, size);
				}
				
				result.setTemporary(true);
				return result;
			} else {
				// Ordering comparisons between strings and non-string values are rejected, quoting
				// the first member and the value.
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
						getDataType(), Variant.getDataType(value)));
			}
		}
	}

	/**
	 * 比较数组的每一个成员与某个字符串是否满足关系
	 * @param value String
	 * @param relation int 
	 * @return BoolArray
	 * @see com.quatafen.expression.Relation 关系运算
	 */
	private BoolArray calcRelationString(String value, int relation) {
		int size = length;
		String []d1 = data;
		boolean []resultDatas = new boolean[size + 1];
		// Each relation compares members with the value using compare, so a null member is less
		// than any string.
		if (relation == Relation.EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) == 0);
			}
		} else if (relation == Relation.GREATER) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) > 0);
			}
		} else if (relation == Relation.GREATER_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) >= 0);
			}
		} else if (relation == Relation.LESS) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) < 0);
			}
		} else if (relation == Relation.LESS_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) <= 0);
			}
		} else if (relation == Relation.NOT_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], value) != 0);
			}
		} else if (relation == Relation.AND) {
			// AND with a non-null string depends only on the member being non-null.
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null;
			}
		} else {
			// Every other relation, such as OR, is true for each member since the non-null string
			// value counts as true.
			for (int i = 1; i <= size; i++) {
				resultDatas[i] = true;
			}
		}
		
		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 比较本数组的每个成员和指定数组对应成员是否满足关系
	 * @param array StringArray
	 * @param relation int 比较运算
	 * @return BoolArray
	 */
	private BoolArray calcRelationStringArray(StringArray array, int relation) {
		int size = length;
		String []d1 = data;
		boolean []resultDatas = new boolean[size + 1];
		// Member i of this view is compared with member i of array; array must have at least
		// length members.
		if (relation == Relation.EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) == 0);
			}
		} else if (relation == Relation.GREATER) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) > 0);
			}
		} else if (relation == Relation.GREATER_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) >= 0);
			}
		} else if (relation == Relation.LESS) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) < 0);
			}
		} else if (relation == Relation.LESS_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) <= 0);
			}
		} else if (relation == Relation.NOT_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compare(d1[f], array.getString(i)) != 0);
			}
		} else if (relation == Relation.AND) {
			// AND needs both members non-null.
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null && array.getString(i) != null;
			}
		} else {
			// Any other relation, such as OR, needs at least one non-null member.
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null || array.getString(i) != null;
			}
		}
		
		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 比较本数组的每个成员和指定数组对应成员是否满足关系
	 * @param array ObjectArray
	 * @param relation int
	 * @return BoolArray
	 */
	protected BoolArray calcRelation(ObjectArray array, int relation) {
		int size = length;
		String []d1 = data;
		boolean []resultDatas = new boolean[size + 1];
		// Object members are compared through compareWithObject, so a non-string, non-null member
		// throws.
		if (relation == Relation.EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) == 0);
			}
		} else if (relation == Relation.GREATER) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) > 0);
			}
		} else if (relation == Relation.GREATER_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) >= 0);
			}
		} else if (relation == Relation.LESS) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) < 0);
			}
		} else if (relation == Relation.LESS_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) <= 0);
			}
		} else if (relation == Relation.NOT_EQUAL) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = (compareWithObject(d1[f], array.get(i)) != 0);
			}
		} else if (relation == Relation.AND) {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				// AND and OR here use Variant.isTrue for the object side and non-null for the
				// string side.
				resultDatas[i] = d1[f] != null && Variant.isTrue(array.get(i));
			}
		} else {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				resultDatas[i] = d1[f] != null || Variant.isTrue(array.get(i));
			}
		}
		
		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}
	
	/**
	 * 比较两个数组的大小，如果两个长度不等，公共部分相等时认为短的小
	 * @param array IArray
	 * @return int 相等返回0，小于返回负数，大于返回正数
	 */
	public int compareTo(IArray array) {
		// Orders two arrays by their common prefix, with the size difference deciding ties.
		int size1 = length;
		int size2 = array.size();
		String []d1 = data;
		int size = size1;
		int result = 0;
		// Example: sizes 3 and 5 with an equal prefix give -1; sizes 5 and 3 give 1 and compare
		// only 3 members.
		if (size1 < size2) {
			result = -1;
		} else if (size1 > size2) {
			result = 1;
			size = size2;
		}
		
		// The first differing member decides the result.
		if (array instanceof StringArray) {
			StringArray array2 = (StringArray) array;
			for (int i = 1, f = start; i <= size; i++, f++) {
				int cmp = compare(d1[f], array2.getString(i));
				if (cmp != 0) {
					return cmp;
				}
			}
		} else if (array instanceof ConstArray) {
			// A constant array is compared as that many copies of its single value.
			Object value = array.get(1);
			if (value instanceof String) {
				String d2 = (String) value;
				for (int i = 1, f = start; i <= size; i++, f++) {
					int cmp = compare(d1[f], d2);
					if (cmp != 0) {
						return cmp;
					}
				}			
			} else if (value != null) {
				// A constant that is neither a string nor null cannot be ordered against strings.
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
						getDataType(), array.getDataType()));
			} else {
				// Against a null constant any non-null member makes this array larger; an all-null
				// prefix falls through to the size result.
				for (int i = 1, f = start; i <= size; i++, f++) {
					if (d1[f] != null) {
						return 1;
					}
				}
			}
		} else if (array instanceof ObjectArray) {
			ObjectArray array2 = (ObjectArray) array;
			for (int i = 1, f = start; i <= size; i++, f++) {
				int cmp = compareWithObject(d1[f], array2.get(i));
				if (cmp != 0) {
					return cmp;
				}
			}
		} else {
			// Other array types cannot be ordered against strings.
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), array.get(1),
					getDataType(), array.getDataType()));
		}
		
		// All compared members matched, so the size comparison decides: 0 when the sizes are
		// equal.
		return result;
	}
	
	/**
	 * 比较本数组的两个元素
	 * @param index1 int 数组元素的位置
	 * @param index2 int 数组元素的位置
	 * @return int
	 */
	public int memberCompare(int index1, int index2) {
		// Both view positions are mapped before comparing, with nulls ordered first.
		return compare(data[index1 + indexOffset], data[index2 + indexOffset]);
	}
	
	/**
	 * 比较本数组的两个元素是否相等
	 * @param index1 int 数组元素的位置
	 * @param index2 int 数组元素的位置
	 * @return boolean
	 */
	public boolean isMemberEquals(int index1, int index2) {
		index1 += indexOffset;
		index2 += indexOffset;
		// Two nulls are equal; null and a string are not; otherwise String.equals decides.
		if (data[index1] == null) {
			return data[index2] == null;
		} else {
			if (data[index2] == null) {
				return false;
			} else {
				return data[index1].equals(data[index2]);
			}
		}
	}

	/**
	 * 比较本数组的成员和其他数组的成员是否相等
	 * @param curIndex 数组元素的位置
	 * @param array IArray
	 * @param index 其他数组元素的位置
	 * @return boolean
	 */
	public boolean isEquals(int curIndex, IArray array, int index) {
		curIndex += indexOffset;
		Object value = array.get(index);
		// Only a String or null at the other position can equal a member; any other type gives
		// false.
		if (value instanceof String) {
			return ((String) value).equals(data[curIndex]);
		} else if (value == null) {
			return data[curIndex] == null;
		} else {
			return false;
		}
	}

	/**
	 * 比较本数组的成员是否与指定的值相等
	 * @param curIndex 数组元素的位置
	 * @param value Object
	 * @return boolean
	 * @see #isEquals(int curIndex, IArray array, int index)
	 */
	public boolean isEquals(int curIndex, Object value) {
		// Same equality rule as the array form, against a single value.
		curIndex += indexOffset;
		if (value instanceof String) {
			return ((String) value).equals(data[curIndex]);
		} else if (value == null) {
			return data[curIndex] == null;
		} else {
			return false;
		}
	}

	/**
	 * 比较本数组的成员和其他数组的成员大小
	 * @param curIndex 数组元素的位置
	 * @param array IArray
	 * @param index 其他数组元素的位置
	 * @return 相等返回0，小于返回负数，大于返回正数
	 */
	public int compareTo(int curIndex, IArray array, int index) {
		curIndex += indexOffset;
		// compareWithObject throws when the other value is neither a String nor null.
		return compareWithObject(data[curIndex], array.get(index));
	}
	
	/**
	 * 比较本数组的成员值和指定的值
	 * @param curIndex 数组元素的位置
	 * @param value Object
	 * @return 相等返回0，小于返回负数，大于返回正数
	 */
	public int compareTo(int curIndex, Object value) {
		curIndex += indexOffset;
		return compareWithObject(data[curIndex], value);
	}

	/**
	 * 取数组位置的hash值
	 * @param index int 位置，从1开始
	 * @return int 
	 */
	public int hashCode(int index) {
		index += indexOffset;
		// Null members hash to 0; others use String.hashCode, so equal members hash alike.
		if (data[index] != null) {
			return data[index].hashCode();
		} else {
			return 0;
		}
	}
	
	/**
	 * 求字符串数组的和，即所有非空的元素都连接起来
	 * @return Object 空数组或全空数组返回空
	 */
	public Object sum() {
		int size = length;
		// An empty view sums to null.
		if (size < 1) {
			return null;
		}
		
		int offset = indexOffset;
		String []datas = data;
		// Starts from the first member, possibly null, then appends each later non-null member:
		// ["a", null, "b"] gives "ab", all nulls give null.
		String result = datas[1 + offset];
		for (int i = 2; i <= size; i++) {
			if (datas[i + offset] != null) {
				if (result == null) {
					result = datas[i + offset];
				} else {
					result += datas[i + offset];
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 求平均值，字符串数组返回空
	 * @return Object
	 */
	public Object average() {
		return null;
	}
	
	/**
	 * 求字符串数组的最大值
	 * @return String
	 */
	public Object max() {
		int size = length;
		if (size == 0) {
			return null;
		}
		
		String []datas = data;
		String max = null;

		// The first loop finds the first non-null member; if none exists max stays null and is
		// returned.
		int i, offset = indexOffset;
		for (i = 1; i <= size; ++i) {
			if (datas[i + offset] != null) {
				max = datas[i + offset];
				break;
			}
		}
		
		// Starts after the member found above and keeps the greater by String.compareTo, e.g.
		// ["b", null, "c", "a"] gives "c".
		for (i++; i <= size; ++i) {
			if (datas[i + offset] != null && max.compareTo(datas[i + offset]) < 0) {
				max = datas[i + offset];
			}
		}
		
		return max;
	}

	/**
	 * 求字符串数组的最小值
	 * @return String
	 */
	public Object min() {
		int size = length;
		if (size == 0) {
			return null;
		}
		
		String []datas = data;
		String min = null;

		int i, offset = indexOffset;
		// Same two-pass scan as max, keeping the smaller member; an all-null view gives null.
		for (i = 1; i <= size; ++i) {
			if (datas[i + offset] != null) {
				min = datas[i + offset];
				break;
			}
		}
		
		for (i++; i <= size; ++i) {
			if (datas[i + offset] != null && min.compareTo(datas[i + offset]) > 0) {
				min = datas[i + offset];
			}
		}
		
		return min;
	}

	/**
	 * 计算与另一个数组对应成员的关系，并与中间结果进行与或运算
	 * @param array 比较目标数组
	 * @param relation 关系运算符
	 * @param result 中间结果
	 * @param isAnd true表示与运算，false表示或运算
	 */
	public void calcRelations(IArray array, int relation, BoolArray result, boolean isAnd) {
		// Combines a member-wise comparison into result by AND or OR; only string, constant and
		// object arrays are accepted.
		if (array instanceof StringArray) {
			calcRelationsStringArray((StringArray)array, relation, result, isAnd);
		} else if (array instanceof ConstArray) {
			calcRelations(array.get(1), relation, result, isAnd);
		} else if (array instanceof ObjectArray) {
			calcRelations((ObjectArray)array, relation, result, isAnd);
		} else {
			// Unlike calcRelation, other array types are not swapped but rejected.
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), array.get(1),
					getDataType(), array.getDataType()));
		}
	}

	/**
	 * 对同一个值计算关系表达式并进行与或运算
	 * @param value 值
	 * @param relation 关系运算符
	 * @param result 中间结果
	 * @param isAnd 与还是或
	 */
	public void calcRelations(Object value, int relation, BoolArray result, boolean isAnd) {
		// Single-value form: strings and null are supported, other values are rejected.
		if (value instanceof String) {
			calcRelationsString((String)value, relation, result, isAnd);
		} else if (value == null) {
			// This call takes no start position, so a 1-based copy of the view's members is
			// passed with length.
			ArrayUtil.calcRelationsNull(getDatas(), length, relation, result, isAnd);
		} else {
			// Non-string values cannot be related to strings here.
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
					getDataType(), Variant.getDataType(value)));
		}
	}
	
	/**
	 * 对同一个字符串计算关系表达式并进行与或运算
	 * @param value 值
	 * @param relation 关系运算符
	 * @param result 中间结果
	 * @param isAnd 与还是或
	 */
	private void calcRelationsString(String value, int relation, BoolArray result, boolean isAnd) {
		int size = length;
		String []d1 = data;
		// Writes into the boolean array obtained from result.getDatas(), slot i matching view
		// position i.
		boolean []resultDatas = result.getDatas();
		// With AND only slots still true are tested and set false where the relation fails, so
		// earlier false results stay false.
		if (isAnd) {
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], value) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				// Logical relations such as AND and OR are not handled here and raise a
				// RuntimeException.
				throw new RuntimeException();
			}
		} else {
			// With OR only slots still false are tested and set true where the relation holds.
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], value) != 0) {
						resultDatas[i] = true;
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}

	/**
	 * 与字符串数组对应成员计算关系表达式并进行与或运算
	 * @param array 值数组
	 * @param relation 关系运算符
	 * @param result 中间结果
	 * @param isAnd 与还是或
	 */
	private void calcRelationsStringArray(StringArray array, int relation, BoolArray result, boolean isAnd) {
		int size = length;
		String []d1 = data;
		// Same AND/OR merging as calcRelationsString, comparing with the matching member of array.
		boolean []resultDatas = result.getDatas();
		if (isAnd) {
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compare(d1[f], array.getString(i)) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compare(d1[f], array.getString(i)) != 0) {
						resultDatas[i] = true;
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}
	
	/**
	 * 与对象数组对应成员计算关系表达式并进行与或运算
	 * @param array 值数组
	 * @param relation 关系运算符
	 * @param result 中间结果
	 * @param isAnd 与还是或
	 */
	protected void calcRelations(ObjectArray array, int relation, BoolArray result, boolean isAnd) {
		int size = length;
		String []d1 = data;
		// Same merging scheme, using compareWithObject, which throws for non-string, non-null
		// object members.
		boolean []resultDatas = result.getDatas();
		if (isAnd) {
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) != 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) <= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) < 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) >= 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) > 0) {
						resultDatas[i] = false;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (resultDatas[i] && compareWithObject(d1[f], array.get(i)) == 0) {
						resultDatas[i] = false;
					}
				}
			} else {
				throw new RuntimeException();
			}
		} else {
			if (relation == Relation.EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) == 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) > 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.GREATER_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) >= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) < 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.LESS_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) <= 0) {
						resultDatas[i] = true;
					}
				}
			} else if (relation == Relation.NOT_EQUAL) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!resultDatas[i] && compareWithObject(d1[f], array.get(i)) != 0) {
						resultDatas[i] = true;
					}
				}
			} else {
				throw new RuntimeException();
			}
		}
	}
	
	/**
	 * 按位与运算，字符串不支持
	 * @param array IArray 另一个数组
	 * @return IArray
	 */
	public IArray bitwiseAnd(IArray array) {		
		// Bitwise operations do not apply to strings; the message names the operation.
		MessageManager mm = EngineMessage.get();
		throw new RQException("and" + mm.getMessage("function.paramTypeError"));
	}
	
	/**
	 * 按位或运算，字符串不支持
	 * @param array IArray 另一个数组
	 * @return IArray
	 */
	public IArray bitwiseOr(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("or" + mm.getMessage("function.paramTypeError"));
	}
	
	/**
	 * 异或运算，字符串不支持
	 * @param array 另一个数组
	 * @return IArray
	 */
	public IArray bitwiseXOr(IArray array) {
		MessageManager mm = EngineMessage.get();
		throw new RQException("xor" + mm.getMessage("function.paramTypeError"));
	}

	/**
	 * 按位取反运算，字符串不支持
	 * @return IArray
	 */
	public IArray bitwiseNot() {
		MessageManager mm = EngineMessage.get();
		throw new RQException("not" + mm.getMessage("function.paramTypeError"));
	}

	/**
	 * 根据布尔数组取出数组中对应位置成员为true的数据
	 * @param signArray 布尔数组或者其他数组
	 * @return IArray
	 */
	public IArray select(IArray signArray) {
		// The result length comes from signArray, and member i pairs with flag i, walking the
		// backing array from start.
		int size = signArray.size();
		String []d1 = data;
		String []resultDatas = new String[size + 1];
		int count = 0;
		if (signArray instanceof BoolArray) {
			BoolArray array = (BoolArray)signArray;
			boolean []d2 = array.getDatas();
			// When a signs array is present, a set sign excludes the position even where its data
			// flag is true.
			boolean []s2 = array.getSigns();
			if (s2 == null) {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (d2[i]) {
						// Selected members are packed from slot 1: flags [true, false, true] over
						// ["a","b","c"] give ["a","c"].
						resultDatas[++count] = d1[f];
					}
				}
			} else {
				for (int i = 1, f = start; i <= size; ++i, ++f) {
					if (!s2[i] && d2[i]) {
						resultDatas[++count] = d1[f];
					}
				}
			}
		} else {
			for (int i = 1, f = start; i <= size; ++i, ++f) {
				if (signArray.isTrue(i)) {
					resultDatas[++count] = d1[f];
				}
			}
		}

		// count is the number of selected members, used as the result size.
		return new StringArray(resultDatas,count);
	}
	
	/**
	 * 根据布尔数组取出指定区间内对应位置成员为true的数据
	 * @param start int 开始位置
	 * @param end int 结束位置（不包含）
	 * @param signArray 布尔数组或者其他数组
	 * @return IArray
	 */
	public IArray select(int start, int end, IArray signArray) {
		String []d1 = data;
		// The range is half-open, so end - start members at most plus slot 0.
		String []resultDatas = new String[end - start + 1];

		int count = 0;
		int offset = indexOffset;
		if (signArray instanceof BoolArray) {
			BoolArray array = (BoolArray)signArray;
			boolean []d2 = array.getDatas();
			boolean []s2 = array.getSigns();
			if (s2 == null) {
				// Flags are read at the same view positions as the members, i from start to end -
				// 1.
				for (int i = start; i < end; i++) {
					if (d2[i]) {
						resultDatas[++count] = d1[i + offset];
					}
				}
			} else {
				for (int i = start; i < end; i++) {
					if (!s2[i] && d2[i]) {
						resultDatas[++count] = d1[i + offset];
					}
				}
			}
		} else {
			for (int i = start; i < end; i++) {
				if (signArray.isTrue(i)) {
					resultDatas[++count] = d1[i + offset];
				}
			}
		}

		return new StringArray(resultDatas,count);
	}
	
	/**
	 * 把其他数组指定位置的成员加到本数组指定位置的成员上，不支持
	 * @param curIndex 本序列成员的位置
	 * @param array IArray
	 * @param index 其他序列成员的位置
	 */
	public IArray memberAdd(int curIndex, IArray array, int index) {
		// Adding one member to another in place is rejected for strings.
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
				array.getDataType() + mm.getMessage("Variant2.illAdd"));
	}

	/**
	 * 转成数组
	 * @return Object[]
	 */
	public Object[] toArray() {
		// Unlike getDatas, the copy is 0-based: view position 1 lands in slot 0.
		Object[] result = new Object[length];
		System.arraycopy(data, start, result, 0, length);
		return result;
	}
	
	/**
	 * 把数据复制到Object数组
	 * @param result Object[]
	 */
	public void toArray(Object[] result) {
		// result must hold at least length slots; members are copied from slot 0.
		System.arraycopy(data, start, result, 0, length);
	}

	/**
	 * 将当前数组在指定位置分割成两个数组
	 * @param pos int
	 * @return IArray
	 */
	public IArray split(int pos) {
		// Splitting would change the view's size, so it throws the modify error.
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}

	/**
	 * 将指定区间的成员分离出来
	 * @param from 开始位置
	 * @param to 结束位置
	 * @return IArray
	 */
	public IArray split(int from, int to) {
		MessageManager mm = EngineMessage.get();
		throw new RQException(mm.getMessage("pdm.modifyError"));
	}
	
	/**
	 * 对数组进行排序
	 */
	public void sort() {
		// Sorts backing indexes start..end in place, end + 1 serving as the exclusive bound, so
		// other arrays sharing the backing array see the new order.
		MultithreadUtil.sort(data, start, end + 1);
	}
	
	/**
	 * 用外部比较器对数组进行排序
	 */
	public void sort(Comparator<Object> comparator) {
		// Same range as sort(), ordered by the given comparator.
		MultithreadUtil.sort(data, start, end + 1, comparator);
	}
	
	/**
	 * 是否含有记录
	 * @return false
	 */
	public boolean hasRecord() {
		// String members are never records.
		return false;
	}
	
	/**
	 * 判断是否是排列
	 * @param isPure
	 * @return false
	 */
	public boolean isPmt(boolean isPure) {
		// A string array is never reported as a permutation.
		return false;
	}	
	
	/**
	 * 翻转数组
	 * @return 新数组
	 */
	public IArray rvs() {
		// Builds a reversed copy; the backing array is not changed.
		int size = length;
		String []datas = data;
		String []resultDatas = new String[size + 1];
		int offset = indexOffset;
		// q counts down from length, so ["a","b","c"] becomes ["c","b","a"].
		for (int i = 1, q = size; i <= size; ++i) {
			resultDatas[i] = datas[q-- + offset];
		}
		
		return new StringArray(resultDatas,size);
	}
	
	/**
	 * 取前几名的位置，不支持
	 * @param count 数量
	 * @param isAll 是否取所有并列的
	 * @param isLast 是否从后面取
	 * @param ignoreNull 忽略空值
	 * @return IntArray
	 */
	public IntArray ptop(int count, boolean isAll, boolean isLast, boolean ignoreNull) {
		// Top-position queries are unsupported and throw a RuntimeException with no message.
		throw new RuntimeException();
	}
	
	/**
	 * 设置数组大小
	 * @param size 数组大小
	 */
	public void setSize(int size) {
		// Only the member count changes; start and indexOffset stay, so a larger size extends
		// reads past end into the backing array.
		length = size;
	}
	
	/**
	 * 转成Object数组
	 * @return ObjectArray
	 */
	public ObjectArray toObjectArray() {
		// Copies the members into a 1-based Object array and wraps it as an ObjectArray of the
		// same length.
		Object []resultDatas = new Object[length + 1];
		System.arraycopy(data, start, resultDatas, 1, length);
		return new ObjectArray(resultDatas,length);
	}
	
	/**
	 * 转成纯数组
	 * @return IArray
	 */
	public IArray toPureArray() {
		// The pure form is a detached copy made by dup().
		return dup();
	}
	
	/**
	 * 保留数组
	 * @param refOrigin 是否返回自身
	 * @return IArray
	 */
	public IArray reserve(boolean refOrigin) {
		// refOrigin returns the view itself; otherwise a detached copy.
		if (refOrigin) {
			return this;
		} else {
			return dup();
		}
	}

	/**
	 * 根据符号数组合并两个数组
	 * @param signArray IArray 布尔数组
	 * @param other IArray 别的数组
	 * @return IArray
	 */
	public IArray combine(IArray signArray, IArray other) {
		// Combining works on a copy, so the backing array is left as it is.
		return dup().combine(signArray, other);
	}
	
	/**
	 * 根据符号数组合并本数组与值
	 * @param signArray IArray 布尔型数组
	 * @param value 值
	 * @return IArray
	 */
	public IArray combine(IArray signArray, Object value) {
		// Same copy-then-combine path for a single value.
		return dup().combine(signArray, value);
	}

	/**
	 * 取另一个数组在本数组中的位置
	 * @param array IArray 其它数组
	 * @param opt 选项
	 * @return Object
	 * @see IArray#pos(IArray,String)
	 */
	public Object pos(IArray array, String opt) {
		// The position search runs on a detached copy made by dup().
		return ArrayUtil.pos(dup(), array, opt);
	}
	
	/**
	 * bit1 does not apply to strings and throws with the function parameter type message.
	 */
	public int bit1() {
		MessageManager mm = EngineMessage.get();
		throw new RQException("bit1" + mm.getMessage("function.paramTypeError"));
	}

}
