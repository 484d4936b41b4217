/*
 * Holds a column of doubles in dictionary-coded form: a table of distinct values, plus one byte
 * per row giving that row's slot in the table. Slot 0 means a null row, and byte 0 of the code
 * array holds the temporary flag instead of a row. Membership tests, comparisons with a single
 * number, adding a scalar, selection, hashing and row comparisons run straight on the codes;
 * comparisons test each dictionary entry once and then spread the answers to rows through the
 * codes. Most other operations first decode everything into a plain DoubleArray cached in
 * expanded, and from then on each method that checks expanded works on that copy. Appending
 * another coded array that holds the very same dictionary array only copies its codes.
 */
package com.quatafen.pdm.array;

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
import com.quatafen.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Comparator;
import java.util.Date;

/**
 * 双精度浮点型支持字典编码，解码前只能执行较少的方法
 *
 * 字段posDatas:0位保存的是是否为临时数据
 */
public class DoubleDictArray extends DoubleArray {
	private static final long serialVersionUID = 1L;
	
	//存放字典值
	private double []dictDatas;
	
	//存放字典的位置编号，0表示该行为空
	private byte []posDatas;
	/**
	 * When false, no row is null, and the coded paths read every row's slot from the dictionary
	 * without testing for 0. addAll turns it on once an appended array has nulls, and only clear
	 * turns it off again.
	 */
	private boolean hasNull;
	/**
	 * Number of rows in coded form. Rows use posDatas[1..length], so the constructor takes the
	 * code array's length minus the flag slot; after ensureCapacity the code array may be longer
	 * than length+1.
	 */
	private int length;
	
	/**
	 * 若未被解码，该变量为null
	 */
	private DoubleArray expanded;

	/**
	 * Takes the arrays as given: pos must already hold the flag at index 0 and one code per row
	 * after it, so a pos of length 5 gives 4 rows; sign becomes hasNull.
	 */
	public DoubleDictArray(double []dict,byte []pos,boolean sign) {
		dictDatas=dict;
		posDatas=pos;
		hasNull=sign;
		length=pos.length-1;
	}
	
	/**
	 * 解码
	 * @return
	 */
	public DoubleArray toDoubleArray(){
		// Builds a new DoubleArray on every call, row i getting the dictionary value at its code.
		// A null row receives dictionary entry 0 and is marked only through its sign; index 0 is
		// skipped by the loop because it holds the flag, not a row.
		int len=length+1;
		double[]newDatas=new double[len];
		for(int i=1;i<len;i++) {
			newDatas[i]=dictDatas[posDatas[i]];
		}
		
		// Signs are built only when nulls may exist; otherwise the plain array is given null
		// signs, meaning no row is null.
		boolean sign[]=null;
		if(hasNull) {
			sign=new boolean[len];
			for(int i=0;i<len;i++) {
				sign[i]=posDatas[i]==0;
			}
		}
		
		return new DoubleArray(newDatas, sign, length);
	}
	
	/**
	 * Decodes once and caches the copy in expanded, so the returned arrays belong to that copy,
	 * and every method that checks expanded sees later changes made through them.
	 */
	public double[] getDatas() {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.getDatas();
	}

	public boolean[] getSigns() {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.getSigns();
	}

	/**
	 * Signs exist only on the decoded form, so this forces decoding; hasNull and the codes keep
	 * their old state.
	 */
	public void setSigns(boolean[] signs) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.setSigns(signs);
	}

	public String getDataType() {
		MessageManager mm = EngineMessage.get();
		return mm.getMessage("DataType.Double");
	}

	/**
	 * Returns a fresh decoded copy without storing it in expanded, so the copy and this array
	 * share no cached storage.
	 */
	public IArray dup() {
		return toDoubleArray();
	}

	/**
	 * Always writes the decoded form, so the stream carries a plain DoubleArray layout rather than
	 * dictionary and codes.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.writeExternal(out);
	}

	/**
	 * Reading fills the decoded copy; the current rows are decoded first only so that there is an
	 * array to read into.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.readExternal(in);
	}

	public byte[] serialize() throws IOException {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.serialize();
	}

	public void fillRecord(byte []buf) throws IOException,ClassNotFoundException {
		throw new RuntimeException();
	}

	/**
	 * New empty arrays are plain DoubleArrays of the given capacity, not coded ones.
	 */
	public IArray newInstance(int capacity) {
		return new DoubleArray(capacity);
	}

	/**
	 * An arbitrary value may not be in the dictionary, so adding always decodes first and appends
	 * to the plain array; the codes stay frozen from then on.
	 */
	public void add(Object value) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.add(value);
	}

	public void addAll(IArray array) {
		int size = array.size();
		
		// Fast path while still coded: a non-empty DoubleDictArray holding the same dictionary
		// array object (identity, not equal content) is appended by copying its codes, because
		// each code then stands for the same value. Example: this has 3 rows and the other 2;
		// capacity grows to 5 rows, the other's codes 1..2 land in slots 4..5, and length becomes
		// 5. Every other case decodes and appends through the plain array.
		if(expanded==null && size != 0 && array instanceof DoubleDictArray) {
			DoubleDictArray inArray=(DoubleDictArray)array;
			if(dictDatas==inArray.dictDatas) {
				ensureCapacity(length+size);
				System.arraycopy(inArray.posDatas, 1, posDatas, length+1, size);
				// A null in the appended part means every row must now be null-checked; this only
				// ever widens hasNull.
				if(inArray.hasNull) {
					hasNull=true;
				}
				length += size;
				return;
			}
		}

		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.addAll(array);
	}
	
	public void addAll(IArray array, int n) {
		// Same fast path as addAll(IArray), but copies only the first n codes; with n of 0 the
		// call goes through the decoding path.
		if(expanded==null && n != 0 && array instanceof DoubleDictArray) {
			DoubleDictArray inArray=(DoubleDictArray)array;
			if(dictDatas==inArray.dictDatas) {
				ensureCapacity(length+n);
				System.arraycopy(inArray.posDatas, 1, posDatas, length+1, n);
				if(inArray.hasNull) {
					hasNull=true;
				}
				length += n;
				return;
			}
		}

		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.addAll(array,n);
	}

	/**
	 * Object values have no codes, so both this and insert work on the decoded copy.
	 */
	public void addAll(Object[] values) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.addAll(values);
	}
	
	public void insert(int index, Object obj) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.insert(index,obj);
	}

	public void insertAll(int index, IArray array) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.insertAll(index,array);
	}

	/**
	 * Row-level writes and pushes throw RuntimeException, whether or not the array has been
	 * decoded.
	 */
	public void insertAll(int index, Object[] values) {
		throw new RuntimeException();
	}

	public void push(Object obj) {
		throw new RuntimeException();
	}

	public void push(IArray array, int start) {
		throw new RuntimeException();
	}
	
	public void add(IArray array, int start) {
		throw new RuntimeException();
	}

	public void set(int oldPos, IArray array, int newPos) {
		throw new RuntimeException();
	}

	public void addDouble(double value) {
		throw new RuntimeException();
	}

	public void pushNull() {
		throw new RuntimeException();
	}

	public void push(double v) {
		throw new RuntimeException();
	}

	public void pushDouble(double v) {
		throw new RuntimeException();
	}

	/**
	 * Rows are 1-based; a coded row is returned as a boxed Double from the dictionary, or null
	 * when nulls are possible and its code is 0.
	 */
	public Object get(int index) {
		if(expanded!=null) {
			return expanded.get(index);
		}else {
			if(hasNull && posDatas[index]==0) {
				return null;
			}else {
				return dictDatas[posDatas[index]];
			}
		}
	}

	public int getInt(int index) {
		throw new RuntimeException();
	}

	public long getLong(int index) {
		throw new RuntimeException();
	}

	public double getDouble(int index) {
		throw new RuntimeException();
	}

	/**
	 * Gathers the listed rows, in the given order, into a new plain array; a repeated index copies
	 * the row again. Example: indexs {3, 1, 3} gives three rows. The per-row null test runs only
	 * when hasNull is set.
	 */
	public IArray get(int[] indexs) {
		if(expanded!=null) {
			return expanded.get(indexs);
		}
		
		double []dict=dictDatas;
		boolean sign=hasNull;
		int len=indexs.length;
		DoubleArray result = new DoubleArray(len);
		if(!sign) {
			for (int i : indexs) {
				result.pushDouble(dict[posDatas[i]]);
			}
		}else {
			for (int i : indexs) {
				if(0==posDatas[i]) {
					result.pushNull();
				}else {
					result.pushDouble(dict[posDatas[i]]);
				}
			}
		}
		return result;
	}

	/**
	 * Range and sequence gathers have no coded form and decode first.
	 */
	public IArray get(int[] indexs, int startIndex, int endIndex, boolean isPos) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.get( indexs,  startIndex,  endIndex,  isPos);
	}

	public IArray get(IArray sequence) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.get(sequence);
	}

	public IArray get(int from,int to) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.get(from, to);
	}

	public void ensureCapacity(int capacity) {
		if(expanded!=null) {
			expanded.ensureCapacity(capacity);
		}else {
			// Capacity counts rows, and the code array needs one more slot for the flag, so it
			// grows when its length is at most capacity. It grows by half or to capacity+1,
			// whichever is larger: 11 slots with capacity 15 gives 11*3/2 = 16, and capacity 20
			// gives 21. Only slots 0..length are copied, which keeps the flag.
			if(posDatas.length <= capacity) {
				int newCapacity = posDatas.length * 3 / 2;
				if (newCapacity <= capacity) {
					newCapacity = capacity + 1;
				}
				byte[] newDatas = new byte[newCapacity];
				System.arraycopy(posDatas, 0, newDatas, 0, length+1);
				posDatas = newDatas;
			}
		}
	}

	/**
	 * Trimming decodes, so the array stays in decoded form until clear.
	 */
	public void trimToSize() {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.trimToSize();
	}

	public boolean isNull(int index) {
		if(expanded!=null) {
			return expanded.isNull(index);
		}else {
			// Code 0 means null only when hasNull is set; otherwise no row counts as null,
			// whatever its code.
			return hasNull && posDatas[index] == 0;
		}
	}

	/**
	 * A number is true unless it is null. Without nulls every row is true; with nulls a row is
	 * true when its code is not 0. The result is a fresh BoolArray marked temporary, the flag that
	 * lets memberAdd and reserve reuse an array in place.
	 */
	public BoolArray isTrue() {
		if(expanded!=null) {
			return expanded.isTrue();
		}else {
			boolean sign = hasNull;
			int size = length;
			boolean[] resultDatas = new boolean[size + 1];
			byte[] pos = posDatas;
			if (!sign) {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = true;
				}
			} else {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = pos[i] != 0;
				}
			}
			BoolArray result = new BoolArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		}
	}

	/**
	 * Mirror of isTrue(): only null rows are false, so without nulls every row comes out false.
	 */
	public BoolArray isFalse() {
		if(expanded!=null) {
			return expanded.isFalse();
		}else {
			boolean sign = hasNull;
			int size = length;
			boolean[] resultDatas = new boolean[size + 1];
			byte[] pos = posDatas;
			if (!sign) {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = false;
				}
			} else {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = pos[i] == 0;
				}
			}
			BoolArray result = new BoolArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		}
	}

	public boolean isTrue(int index) {
		if(expanded!=null) {
			return expanded.isTrue(index);
		}else {
			// Without nulls every row is true; otherwise only rows with a nonzero code are.
			return !hasNull || posDatas[index] != 0;
		}
	}

	public boolean isFalse(int index) {
		if(expanded!=null) {
			return expanded.isFalse(index);
		}else {
			return hasNull && posDatas[index] == 0;
		}
	}

	public boolean isTemporary() {
		if(expanded!=null) {
			return expanded.isTemporary();
		}
		// In coded form the flag lives in posDatas[0], 1 meaning temporary; ensureCapacity carries
		// it over when copying, and clear resets it to 0.
		return posDatas[0]==1;
	}

	public void setTemporary(boolean temporary) {
		if(expanded!=null) {
			expanded.setTemporary(temporary);
		}else {
			posDatas[0]=(byte)(temporary?1:0);
		}
	}

	public void removeLast() {
		throw new RuntimeException();
	}

	public void remove(int index) {
		throw new RuntimeException();
	}

	public void removeRange(int startIndex, int endIndex) {
		throw new RuntimeException();
	}

	public void remove(int[] seqs) {
		throw new RuntimeException();
	}

	public void reserve(int startIndex, int endIndex) {
		throw new RuntimeException();
	}	

	public int size() {
		if(expanded!=null) {
			return expanded.size();
		}
		return length;
	}

	public int count() {
		throw new RuntimeException();
	}

	public boolean containTrue() {
		throw new RuntimeException();
	}
	
	public Object ifn() {
		throw new RuntimeException();
	}

	public void set(int index, Object obj) {
		throw new RuntimeException();
	}

	/**
	 * Returns to an empty coded array: one byte for the flag (not temporary), no rows, no nulls
	 * and no decoded copy. The dictionary is kept, so later fast-path appends from arrays sharing
	 * it still apply.
	 */
	public void clear() {
		posDatas = new byte[1];
		expanded=null;
		hasNull=false;
		length=0;
	}

	public int binarySearch(Object key) {
		throw new RuntimeException();
	}

	public int binarySearch(Object key, int fromIndex, int endIndex) {
		throw new RuntimeException();
	}
	
	public int binarySearch(double dkey) {
		throw new RuntimeException();
	}

	public boolean contains(Object obj) {
		if(expanded!=null) {
			return expanded.contains(obj);
		}
		
		byte[] pos = posDatas;
		// Answers on the codes without decoding: a Number is converted to double and rejected at
		// once if the double no longer compares equal to it, as the note below explains.
		if (obj instanceof Number) {
			Number number=(Number)obj;
			double d = number.doubleValue();
			//整数转double后还要再转回来对比，因为double精度问题无法精确表示整数123456782345678239
			if(compare(d,number)!=0) {
				return false;
			}
			
			double[]dict=dictDatas;
			boolean sign = hasNull;
			int size=dict.length;
			// Without nulls the dictionary entries from 1 up are scanned instead of the rows,
			// which is shorter when values repeat. With nulls the rows are scanned, so that rows
			// with code 0 are skipped. Double.compare is used, so NaN finds NaN and 0.0 does not
			// match -0.0.
			if (!sign) {
				for (int i=1; i<size; i++) {
					if (Double.compare(dict[i], d)==0) {
						return true;
					}
				}
			} else {
				size=length;
				for (int i=1; i<=size; i++) {
					if (pos[i]!=0 && Double.compare(dict[pos[i]], d)==0) {
						return true;
					}
				}
			}
			return false;
		}else if(obj==null) {
			// null is found only when hasNull is set and some row has code 0.
			boolean sign = hasNull;
			if (!sign) {
				return false;
			}else {
				for (int i=1,size=length; i<=size; i++) {
					if (pos[i]==0) {
						return true;
					}
				}
				return false;
			}
		}else {//错误类型，直接返回false即可
			return false;
		}
	}

	/**
	 * Same search as contains(Object) for a primitive double, with no precision check needed:
	 * dictionary scan without nulls, row scan skipping code 0 with nulls.
	 */
	public boolean contains(double d) {
		if(expanded!=null) {
			return expanded.contains(d);
		}
		
		byte[] pos = posDatas;
		double[]dict=dictDatas;
		boolean sign = hasNull;
		int size=length;
		if (!sign) {
			size=dict.length;
			for (int i=1; i<size; i++) {
				if (Double.compare(dict[i], d)==0) {
					return true;
				}
			}
		} else {
			for (int i=1; i<=size; i++) {
				if (pos[i]!=0 && Double.compare(dict[pos[i]], d)==0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Bulk membership decodes and runs on the plain array.
	 */
	public void contains(boolean isSorted, IArray array, BoolArray result) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.contains(isSorted,array,result);
	}

	/**
	 * Unlike contains(Object), which works on the codes, this decodes and asks the plain array.
	 */
	public boolean objectContains(Object obj) {
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		return expanded.contains(obj);
	}

	public int firstIndexOf(Object obj, int from) {
		throw new RuntimeException();
	}

	public int lastIndexOf(Object obj, int from) {
		throw new RuntimeException();
	}

	public IntArray indexOfAll(Object obj, int findFrom, boolean isSorted, boolean isFindNull) {
		throw new RuntimeException();
	}

	public IArray abs() {
		throw new RuntimeException();
	}

	public IArray negate() {
		throw new RuntimeException();
	}

	public IArray not() {
		throw new RuntimeException();
	}

	public boolean isNumberArray() {
		return true;
	}

	/**
	 * Dispatches on the right operand's type. Int, long and double arrays, coded ones included,
	 * reach the overloads below, which throw RuntimeException. A ConstArray is reduced to its
	 * row-1 value. Object, date and string arrays are asked to do the addition with this array as
	 * their operand. Any other type raises RQException with the localized illegal-add message
	 * naming both types.
	 */
	public IArray memberAdd(IArray array) {
		if (array instanceof IntArray) {
			return memberAdd((IntArray)array);
		} else if (array instanceof LongArray) {
			return memberAdd((LongArray)array);
		} else if (array instanceof DoubleArray) {
			return memberAdd((DoubleArray)array);
		} else if (array instanceof ConstArray) {
			return memberAdd(array.get(1));
		} else if (array instanceof ObjectArray) {
			return ((ObjectArray)array).memberAdd(this);
		} else if (array instanceof DateArray) {
			return ((DateArray)array).memberAdd(this);
		} else if (array instanceof StringArray) {
			return ((StringArray)array).memberAdd(this);
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
				array.getDataType() + mm.getMessage("Variant2.illAdd"));
	}

	public IArray memberAdd(Object right) {
		if(expanded!=null) {
			return expanded.memberAdd(right);
		}
		
		// A string operand is parsed as a number first. If parsing gives null, or right was null,
		// the sum is this very array, unchanged.
		if (right instanceof String) {
			right = Variant.parseNumber((String)right);
		}
		
		if (right == null) {
			return this;
		}

		int size = length;
		double[] d1 = dictDatas;
		boolean s1 = hasNull;
		
		// BigDecimal and BigInteger give an ObjectArray of BigDecimal sums. new BigDecimal(double)
		// takes the exact binary value, so a stored 0.1 adds its full binary expansion rather than
		// exactly 0.1. A null row yields the right value itself, as if the row held zero.
		if (right instanceof BigDecimal || right instanceof BigInteger) {
			Object[] resultDatas = new Object[size + 1];
			BigDecimal v2;
			if (right instanceof BigDecimal) {
				v2 = (BigDecimal)right;
			} else {
				v2 = new BigDecimal((BigInteger)right);
			}
			
			if (!s1) {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = v2.add(new BigDecimal(d1[posDatas[i]]));
				}
			} else {
				for (int i = 1; i <= size; ++i) {
					if(posDatas[i]==0) {
						resultDatas[i] = v2;
					}else {
						resultDatas[i] = v2.add(new BigDecimal(d1[posDatas[i]]));
					}
				}
			}

			IArray result = new ObjectArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		} else if (right instanceof Number) {
			// Every other Number is reduced to a double, so a long such as 9007199254740993
			// becomes 9007199254740992.0 before adding.
			double v2 = ((Number)right).doubleValue();
			// A temporary array without null rows is changed in place: the right value is added to
			// each dictionary entry once, so every row that shares an entry changes with it, and the
			// same instance is returned.
			if (this.isTemporary() && !s1) {
				//临时数据直接修改字典值
				for (int i=1,len=d1.length;i<len;++i) {
					// Entry 0 is left alone. Other coded arrays holding this same dictionary array
					// through the addAll fast path also see the new values.
					d1[i]+=v2;
				}
				return this;
			} else {
				// Any other array is decoded into a new plain array. It has no null signs,
				// so a null row takes the right value, as if it were zero.
				double[] resultDatas = new double[size + 1];
				if (!s1) {
					for (int i = 1; i <= size; ++i) {
						resultDatas[i] = v2 + d1[posDatas[i]];
					}
				} else {
					for (int i = 1; i <= size; ++i) {
						if(posDatas[i]==0) {
							resultDatas[i] = v2;
						}else {
							resultDatas[i] = v2 + d1[posDatas[i]];
						}
					}
				}

				IArray result = new DoubleArray(resultDatas, null, size);
				result.setTemporary(true);
				return result;
			}
		} else if (right instanceof Date) {
			// Adding a number to a date shifts the date through Variant.elapse by the row value
			// cast to int, which drops the fraction toward zero: 2.9 shifts by 2 and -1.5 by -1.
			// Null rows keep the date unchanged.
			Date v2 = (Date)right;
			Object []resultDatas = new Object[size + 1];
			if (!s1) {
				for (int i = 1; i <= size; ++i) {
					resultDatas[i] = Variant.elapse(v2, (int)d1[posDatas[i]], null);
				}
			} else {
				for (int i = 1; i <= size; ++i) {
					if(posDatas[i]==0) {
						resultDatas[i] = v2;
					}else {
						resultDatas[i] = Variant.elapse(v2, (int)d1[posDatas[i]], null);
					}
				}	
			}

			IArray result = new ObjectArray(resultDatas, size);
			result.setTemporary(true);
			return result;
		} else {
			// Any other operand type raises RQException naming both types.
			MessageManager mm = EngineMessage.get();
			throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
					Variant.getDataType(right) + mm.getMessage("Variant2.illAdd"));
		}
	}

	public DoubleArray memberAdd(IntArray array) {
		throw new RuntimeException();
	}

	public DoubleArray memberAdd(LongArray array) {
		throw new RuntimeException();
	}

	public DoubleArray memberAdd(DoubleArray array) {
		throw new RuntimeException();
	}

	/**
	 * Dispatches on the right operand's type to the private subtract overloads, a ConstArray by
	 * its row-1 value; those overloads throw RuntimeException, and types not listed raise
	 * RQException with the illegal-subtract message.
	 */
	public IArray memberSubtract(IArray array) {
		if (array instanceof IntArray) {
			return subtract((IntArray)array);
		} else if (array instanceof LongArray) {
			return subtract((LongArray)array);
		} else if (array instanceof DoubleArray) {
			return subtract((DoubleArray)array);
		} else if (array instanceof ConstArray) {
			return subtract(array.get(1));
		} else if (array instanceof ObjectArray) {
			return subtract((ObjectArray)array);
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
				array.getDataType() + mm.getMessage("Variant2.illSubtract"));
	}
	
	private IArray subtract(Object right) {
		throw new RuntimeException();
	}
	
	private DoubleArray subtract(IntArray array) {
		throw new RuntimeException();
	}

	private DoubleArray subtract(LongArray array) {
		throw new RuntimeException();
	}

	private DoubleArray subtract(DoubleArray array) {
		throw new RuntimeException();
	}
	
	private ObjectArray subtract(ObjectArray array) {
		throw new RuntimeException();
	}

	public IArray memberMultiply(IArray array) {
		throw new RuntimeException();
	}

	public IArray memberMultiply(Object right) {
		throw new RuntimeException();
	}

	public DoubleArray memberMultiply(IntArray array) {
		throw new RuntimeException();
	}

	public DoubleArray memberMultiply(LongArray array) {
		throw new RuntimeException();
	}

	public DoubleArray memberMultiply(DoubleArray array) {
		throw new RuntimeException();
	}
	
	public IArray memberDivide(IArray array) {
		throw new RuntimeException();
	}

	/**
	 * Same dispatch shape as memberSubtract, ending in the private intDivide overloads or an
	 * RQException with the illegal-divide message.
	 */
	public IArray memberIntDivide(IArray array) {
		if (array instanceof IntArray) {
			return intDivide((IntArray)array);
		} else if (array instanceof LongArray) {
			return intDivide((LongArray)array);
		} else if (array instanceof DoubleArray) {
			return intDivide((DoubleArray)array);
		} else if (array instanceof ConstArray) {
			return intDivide(array.get(1));
		} else if (array instanceof ObjectArray) {
			return intDivide((ObjectArray)array);
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException(getDataType() + mm.getMessage("Variant2.with") +
				array.getDataType() + mm.getMessage("Variant2.illDivide"));
	}
	
	private LongArray intDivide(IntArray array) {
		throw new RuntimeException();
	}
	
	private LongArray intDivide(LongArray array) {
		throw new RuntimeException();
	}
	
	private LongArray intDivide(DoubleArray array) {
		throw new RuntimeException();
	}
	
	private IArray intDivide(Object right) {
		throw new RuntimeException();
	}

	private IArray intDivide(ObjectArray array) {
		throw new RuntimeException();
	}

	public IArray memberMod(IArray array) {
		throw new RuntimeException();
	}

	public IntArray memberCompare(NumberArray that) {
		throw new RuntimeException();
	}

	/**
	 * Int, long and bool arrays compute the comparison from their own side, so the relation is
	 * inverted: this < that becomes that > this. Double arrays, coded ones included, go to the
	 * overload taking a DoubleArray. A ConstArray is compared by its row-1 value through the coded
	 * path. Unlisted types are asked with the inverted relation.
	 */
	public BoolArray calcRelation(IArray array, int relation) {
		if (array instanceof IntArray) {
			return ((IntArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof LongArray) {
			return ((LongArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof DoubleArray) {
			return calcRelation((DoubleArray)array, relation);
		} else if (array instanceof ConstArray) {
			return calcRelation(array.get(1), relation);
		} else if (array instanceof BoolArray) {
			return ((BoolArray)array).calcRelation(this, Relation.getInverseRelation(relation));
		} else if (array instanceof DateArray) {
			return calcRelation((DateArray)array, relation);
		} else if (array instanceof StringArray) {
			return calcRelation((StringArray)array, relation);
		} else if (array instanceof ObjectArray) {
			return calcRelation((ObjectArray)array, relation);
		} else {
			return array.calcRelation(this, Relation.getInverseRelation(relation));
		}
	}

	public BoolArray calcRelation(Object right, int relation) {
		// BigInteger is widened to BigDecimal so that both share one path. Other Numbers are
		// compared as doubles on the codes. null and non-numbers throw RuntimeException.
		if (right instanceof BigDecimal) {
			return calcRelationBigDecimal((BigDecimal)right, relation);
		} else if (right instanceof BigInteger) {
			BigDecimal v2 = new BigDecimal((BigInteger)right);
			return calcRelationBigDecimal(v2, relation);
		} else if (right instanceof Number) {
			return calcRelationDouble(((Number)right).doubleValue(), relation);
		} else if (right == null) {
			//过滤下null值出现的场景和原因
			throw new RuntimeException();
		} else {
			throw new RuntimeException();
		}
	}
	
	private BoolArray calcRelationDouble(double dv, int relation) {
		if(expanded!=null) {
			return expanded.calcRelation(Double.valueOf(dv), relation);
		}
		int size = length;
		double[] d1 = dictDatas;
		boolean[] resultDatas = new boolean[size + 1];
		
		//只需要比较字典中的值即可，最终再根据位置数组复制到结果数组即可。
		int dictLen=dictDatas.length;
		// Example, GREATER than 2.0 with dictionary [_, 1.5, 3.0] and row codes 2, 0, 1:
		// dictResult is [false, false, true], so the rows give true, false, false. Double.compare
		// is used, so NaN equals NaN and ranks above every other value, and -0.0 ranks below 0.0.
		boolean[] dictResult = new boolean[dictLen];
		if (relation == Relation.EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) == 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.GREATER) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) > 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.GREATER_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) >= 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.LESS) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) < 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.LESS_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) <= 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.NOT_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) != 0) {
					dictResult[i] = true;
				}
			}
		} else {
			// Relations other than these six throw RuntimeException.
			throw new RuntimeException();
		}
		
		//最后0号字典值转为false
		dictResult[0]=false;
		//dictResult调整完后，复制到最终结果
		for (int i=1; i<=size; ++i) {
			resultDatas[i] = dictResult[posDatas[i]];
		}

		// One result slot per row plus the unused slot 0; marked temporary like the other freshly
		// built results.
		BoolArray result = new BoolArray(resultDatas, size);
		result.setTemporary(true);
		return result;
	}

	private BoolArray calcRelationBigDecimal(BigDecimal bd, int relation) {
		throw new RuntimeException();
	}

	protected BoolArray calcRelation(DateArray array, int relation) {
		throw new RuntimeException();
	}
	
	protected BoolArray calcRelation(StringArray array, int relation) {
		throw new RuntimeException();
	}
	
	protected BoolArray calcRelation(ObjectArray array, int relation) {
		throw new RuntimeException();
	}

	public int compareTo(IArray array) {
		throw new RuntimeException();
	}

	/**
	 * 对列内数据按照数据类型定义的比较方式比较大小
	 * 内部比较时使用
	 * memberCompare(i, j)<0表示第i个数据小于第j个数据
	 */
	public int memberCompare(int i1, int i2) {
		if (expanded!=null) {
			return expanded.memberCompare(i1, i2);
		}
		// Nulls sort first: a null row ranks below any value and equals another null. Non-null
		// rows compare their dictionary values with Double.compare, so two rows with the same code
		// compare as 0.
		if (!hasNull) {
			int p1=posDatas[i1];
			int p2=posDatas[i2];
			return Double.compare(dictDatas[p1], dictDatas[p2]);
		} else if (posDatas[i1]==0) {
			return posDatas[i2]==0 ? 0 : -1;
		} else {
			if(posDatas[i2]==0) {
				return 1;
			}else {
				int p1=posDatas[i1];
				int p2=posDatas[i2];
				return Double.compare(dictDatas[p1], dictDatas[p2]);
			}
		}
	}

	/**
	 * Two nulls are equal, and a null never equals a value. Numeric arrays are compared through
	 * getDouble with Double.compare, so NaN equals NaN; other arrays go through compare with the
	 * other array's boxed row.
	 */
	public boolean isEquals(int index1, IArray array, int index2) {
		boolean v1 = isNull(index1);
		if (v1) {
			return array.isNull(index2);
		} else if (array.isNull(index2)) {
			return false;
		}
		
		if (array instanceof NumberArray) {
			return Double.compare(dictDatas[posDatas[index1]], ((NumberArray)array).getDouble(index2))==0;
		} else {
			int p1=posDatas[index1];
			double o1=dictDatas[p1];
			return compare(o1, array.get(index2))==0;
		}
	}
	
	public boolean isEquals(int index1, Object value) {
		// A null row equals only a null value. When hasNull is false, no row is treated as null
		// and each is compared by its dictionary value.
		if(hasNull && posDatas[index1]==0) {
			return value==null;
		}else {
			int p1=posDatas[index1];
			double o1=dictDatas[p1];
			return compare(o1, value)==0;
		}
	}
	
	public int compareTo(int index1, IArray array, int index2) {
		// Same ordering as memberCompare: null below any value, two nulls equal.
		boolean v1 = isNull(index1);
		if (v1) {
			return array.isNull(index2) ? 0 : -1;
		} else if (array.isNull(index2)) {
			return 1;
		}
		
		if (array instanceof NumberArray) {
			return Double.compare(dictDatas[posDatas[index1]], ((NumberArray)array).getDouble(index2));
		} else {
			return compare(dictDatas[posDatas[index1]], array.get(index2));
		}
	}
	
	/**
	 * 本列第index1个成员和value比较
	 */
	public int compareTo(int index1, Object value) {
		// Null ranks below any value, and a null row equals a null value.
		boolean v1 = isNull(index1);
		if (v1) {
			return value==null ? 0 : -1;
		} else if (value==null) {
			return 1;
		}
		return compare(dictDatas[posDatas[index1]], value);
	}

	public IArray memberAdd(int index1, IArray array, int index2) {
		throw new RuntimeException();
	}

	public int hashCode(int row) {
		// A null row hashes to 0. Otherwise the value's bits are folded high into low, the formula
		// of Double.hashCode, so equal values hash alike, while 0.0 and -0.0 hash differently, in
		// line with Double.compare.
		if (hasNull && posDatas[row]==0) {
			return 0;
		}
		long v = Double.doubleToLongBits(dictDatas[posDatas[row]]);
		return (int)(v ^ (v >>> 32));
	}

	/**
	 * Aggregates throw RuntimeException, whether or not the array has been decoded.
	 */
	public Object sum() {
		throw new RuntimeException();
	}

	public Object average() {
		throw new RuntimeException();
	}

	public Object max() {
		throw new RuntimeException();
	}

	public Object min() {
		throw new RuntimeException();
	}

	public void calcRelations(IArray value, int relation, BoolArray result, boolean and) {
		// Folds a comparison into an existing result instead of building one. Dispatch mirrors
		// calcRelation, inverting the relation when the other array does the work. The error
		// message quotes row 1 of both arrays.
		if (value instanceof IntArray) {
			((IntArray)value).calcRelations(this, Relation.getInverseRelation(relation), result, and);
		} else if (value instanceof LongArray) {
			((LongArray)value).calcRelations(this, Relation.getInverseRelation(relation), result, and);
		} else if (value instanceof DoubleArray) {
			calcRelationsDoubleArray((DoubleArray)value, relation, result, and);
		} else if (value instanceof ConstArray) {
			calcRelations(value.get(1), relation, result, and);
		} else if (value instanceof ObjectArray) {
			calcRelations((ObjectArray)value, relation, result, and);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value.get(1),
					getDataType(), value.getDataType()));
		}
	}

	public void calcRelations(Object value, int relation, BoolArray result, boolean and) {
		// BigInteger is widened to BigDecimal for the shared path, other Numbers are compared as
		// doubles on the codes, and null throws RuntimeException.
		if (value instanceof BigDecimal) {
			calcRelationsBigDecimal((BigDecimal)value, relation, result, and);
		} else if (value instanceof BigInteger) {
			BigDecimal bd = new BigDecimal((BigInteger)value);
			calcRelationsBigDecimal(bd, relation, result, and);
		} else if (value instanceof Number) {
			calcRelationsDouble(((Number)value).doubleValue(), relation, result, and);
		} else if (value==null) {
			//过滤下null值出现的场景和原因
			throw new RuntimeException();
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("Variant2.illCompare", get(1), value,
					getDataType(), Variant.getDataType(value)));
		}
	}
	
	private void calcRelationsDoubleArray(DoubleArray value, int relation, BoolArray result, boolean and) {
		//转为正常数组，后续由该正常数组处理。
		if(expanded==null) {
			expanded=toDoubleArray();
		}
		expanded.calcRelations(value, relation, result, and);
	}

	private void calcRelationsDouble(double dv, int relation, BoolArray result, boolean and) {
		if(expanded!=null) {
			expanded.calcRelations(Double.valueOf(dv), relation, result, and);
			return;
		}
		int size = length;
		double[] d1 = dictDatas;
		byte[] pos = posDatas;
		boolean s1 = hasNull;
		// Rows are changed through the array returned by result.getDatas(); result's signs are
		// neither read nor written here.
		boolean[] resultDatas = result.getDatas();
		
		//只需要比较字典中的值即可，最终再根据位置数组复制到结果数组即可。
		int dictLen=dictDatas.length;
		boolean[] dictResult = new boolean[dictLen];
		if (relation == Relation.EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) == 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.GREATER) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) > 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.GREATER_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) >= 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.LESS) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) < 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.LESS_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) <= 0) {
					dictResult[i] = true;
				}
			}
		} else if (relation == Relation.NOT_EQUAL) {
			for (int i=1;i<dictLen;i++) {
				if (Double.compare(d1[i], dv) != 0) {
					dictResult[i] = true;
				}
			}
		} else {
			throw new RuntimeException();
		}
		
		//最后0号字典值转为false
		if (s1) {
			dictResult[0]=false;
		}
		//根据已有结果和dictResult进行合并计算（且或）
		if (and) {
			for (int i=1; i<=size; ++i) {
				if (resultDatas[i] && !dictResult[pos[i]]) {
					resultDatas[i] = false;
				}
			}
		} else {
			for (int i=1; i<=size; ++i) {
				if (!resultDatas[i] && dictResult[pos[i]]) {
					resultDatas[i] = true;
				}
			}
		}
	}
	
	private void calcRelationsBigDecimal(BigDecimal bd, int relation, BoolArray result, boolean and) {
		throw new RuntimeException();
	}

	protected void calcRelations(ObjectArray value, int relation, BoolArray result, boolean and) {
		throw new RuntimeException();
	}

	public IArray bitwiseAnd(IArray opValue) {
		throw new RuntimeException();
	}

	/**
	 * Keeps the rows whose sign is true, in row order, in a new plain array.
	 */
	public IArray select(IArray signArray) {
		if(expanded!=null) {
			return expanded.select(signArray);
		}
		
		int size = length;
		double []d1 = dictDatas;
		byte []pos = posDatas;
		boolean s1 = hasNull;
		DoubleArray result = new DoubleArray(size);
		
		// Without nulls, a BoolArray sign array is read directly, and a row whose own sign entry
		// is null is dropped. Other sign arrays are asked isTrue row by row.
		if (!s1) {
			if (signArray instanceof BoolArray) {
				BoolArray array = (BoolArray)signArray;
				boolean[] d2 = array.getDatas();
				boolean[] s2 = array.getSigns();
				if (s2 == null) {
					for (int i = 1; i <= size; ++i) {
						if (d2[i]) {
							result.pushDouble(d1[pos[i]]);
						}
					}
				} else {
					for (int i = 1; i <= size; ++i) {
						if (!s2[i] && d2[i]) {
							result.pushDouble(d1[pos[i]]);
						}
					}
				}
			} else {
				for (int i = 1; i <= size; ++i) {
					if (signArray.isTrue(i)) {
						result.pushDouble(d1[pos[i]]);
					}
				}
			}
		} else {
			// With nulls, selected rows with code 0 are kept as null rows in the result.
			for (int i = 1; i <= size; ++i) {
				if (signArray.isTrue(i)) {
					if(posDatas[i]==0) {
						result.pushNull();
					}else {
						result.pushDouble(d1[pos[i]]);
					}
				}
			}
		}
		return result;
	}

	public Object[] toArray() {
		throw new RuntimeException();
	}

	public void toArray(Object[] result) {
		throw new RuntimeException();
	}

	public IArray split(int blockSize) {
		throw new RuntimeException();
	}

	public IArray split(int from, int len) {
		throw new RuntimeException();
	}

	public void sort() {
		throw new RuntimeException();
	}
	
	public void sort(Comparator<Object> cmp) {
		throw new RuntimeException();
	}

	/**
	 * Holds only numbers, never records.
	 */
	public boolean hasRecord() {
		return false;
	}

	public boolean isPmt(boolean isOrdered) {
		return false;
	}

	public IArray rvs() {
		throw new RuntimeException();
	}

	public IntArray ptop(int len, boolean isAll, boolean isDown) {
		throw new RuntimeException();
	}

	/**
	 * Sets only the coded row count: posDatas is not resized and a decoded copy is not touched,
	 * and size() reports the decoded copy's size once one exists.
	 */
	public void setSize(int size) {
		length=size;
	}

	public ObjectArray toObjectArray() {
		throw new RuntimeException();
	}

	/**
	 * Returns itself, still coded, rather than a decoded copy.
	 */
	public IArray toPureArray() {
		return this;
	}

	public void setDouble(int index, double d) {
		throw new RuntimeException();
	}

	public IArray reserve(boolean ifLeft) {
		// A temporary array is handed back as it is, with its flag cleared, so a second reserve no
		// longer takes this branch unless the flag is set again. A non-temporary array is returned
		// itself when ifLeft is set, and otherwise as a fresh decoded copy from dup.
		if (this.isTemporary()) {
			this.setTemporary(false);
			return this;
		} else {
			if (ifLeft)  return this;
			return dup();
		}
	}

}
