// Stand-in for the missing calculation engine: generic behaviour shared by the column arrays,
// written on top of get/set/size/setSize of each concrete array.
package com.quatafen.array;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.quatafen.common.RQException;

public abstract class ArrayBase implements IArray {
	private static final long serialVersionUID = 1L;

	private boolean temporary;

	public abstract String getDataType();
	public abstract IArray newInstance(int count);
	public abstract int size();
	public abstract void setSize(int size);
	public abstract void ensureCapacity(int minCapacity);
	public abstract Object get(int index);
	public abstract void set(int index, Object obj);

	public void trimToSize() {
	}

	public IArray dup() {
		int n = size();
		IArray result = newInstance(n);
		for (int i = 1; i <= n; ++i) result.push(get(i));
		return result;
	}

	public boolean isTemporary() {
		return temporary;
	}

	public void setTemporary(boolean ifTemporary) {
		temporary = ifTemporary;
	}

	public void clear() {
		for (int i = size(); i > 0; --i) set(i, null);
		setSize(0);
	}

	// ---- access

	public IArray get(int[] indexArray) {
		IArray result = newInstance(indexArray.length);
		for (int i : indexArray) result.push(get(i));
		return result;
	}

	public IArray get(int[] indexArray, int start, int end, boolean doCheck) {
		IArray result = newInstance(end - start + 1);
		for (int i = start; i <= end; ++i) {
			int q = indexArray[i];
			result.push(doCheck && (q < 1 || q > size()) ? null : get(q));
		}
		return result;
	}

	public IArray get(IArray indexArray) {
		int len = indexArray.size();
		IArray result = newInstance(len);
		for (int i = 1; i <= len; ++i) {
			result.push(indexArray.isNull(i) ? null : get(indexArray.getInt(i)));
		}
		return result;
	}

	/** Members start..end-1. */
	public IArray get(int start, int end) {
		IArray result = newInstance(end - start);
		for (int i = start; i < end; ++i) result.push(get(i));
		return result;
	}

	public int getInt(int index) {
		return (int)ArrayUtil.toLong(get(index));
	}

	public long getLong(int index) {
		return ArrayUtil.toLong(get(index));
	}

	public boolean isNull(int index) {
		return get(index) == null;
	}

	public boolean isTrue(int index) {
		return ArrayUtil.isTrue(get(index));
	}

	public boolean isFalse(int index) {
		return !isTrue(index);
	}

	public BoolArray isTrue() {
		int n = size();
		BoolArray result = new BoolArray(n);
		for (int i = 1; i <= n; ++i) result.pushBool(isTrue(i));
		result.setTemporary(true);
		return result;
	}

	public BoolArray isFalse() {
		int n = size();
		BoolArray result = new BoolArray(n);
		for (int i = 1; i <= n; ++i) result.pushBool(!isTrue(i));
		result.setTemporary(true);
		return result;
	}

	public boolean containTrue() {
		for (int i = 1, n = size(); i <= n; ++i) {
			if (isTrue(i)) return true;
		}
		return false;
	}

	/** Number of members that are true (not null and not false). */
	public int count() {
		int c = 0;
		for (int i = 1, n = size(); i <= n; ++i) {
			if (isTrue(i)) c++;
		}
		return c;
	}

	public Object ifn() {
		for (int i = 1, n = size(); i <= n; ++i) {
			Object o = get(i);
			if (o != null) return o;
		}
		return null;
	}

	// ---- change

	public void push(Object o) {
		int n = size() + 1;
		ensureCapacity(n);
		setSize(n);
		set(n, o);
	}

	public void pushNull() {
		push(null);
	}

	public void push(IArray array, int index) {
		push(array.get(index));
	}

	public void add(Object o) {
		push(o);
	}

	public void add(IArray array, int index) {
		push(array.get(index));
	}

	public void addAll(IArray array) {
		addAll(array, 1, array.size());
	}

	public void addAll(IArray array, int count) {
		addAll(array, 1, count);
	}

	public void addAll(IArray array, int index, int count) {
		ensureCapacity(size() + count);
		for (int i = 0; i < count; ++i) push(array.get(index + i));
	}

	public void addAll(Object[] array) {
		ensureCapacity(size() + array.length);
		for (Object o : array) push(o);
	}

	public void insert(int index, Object o) {
		int n = size();
		ensureCapacity(n + 1);
		setSize(n + 1);
		for (int j = n; j >= index; --j) set(j + 1, get(j));
		set(index, o);
	}

	public void insertAll(int pos, IArray array) {
		for (int i = 1, n = array.size(); i <= n; ++i) insert(pos + i - 1, array.get(i));
	}

	public void insertAll(int pos, Object[] array) {
		for (int i = 0; i < array.length; ++i) insert(pos + i, array[i]);
	}

	public void set(int curIndex, IArray array, int index) {
		set(curIndex, array.get(index));
	}

	public void removeLast() {
		int n = size();
		set(n, null);
		setSize(n - 1);
	}

	public void remove(int index) {
		int n = size();
		for (int j = index; j < n; ++j) set(j, get(j + 1));
		set(n, null);
		setSize(n - 1);
	}

	/** seqs holds increasing positions. */
	public void remove(int[] seqs) {
		for (int i = seqs.length - 1; i >= 0; --i) remove(seqs[i]);
	}

	/** Removes members fromIndex..toIndex (both included). */
	public void removeRange(int fromIndex, int toIndex) {
		int n = size();
		int cnt = toIndex - fromIndex + 1;
		for (int j = fromIndex; j + cnt <= n; ++j) set(j, get(j + cnt));
		for (int j = n - cnt + 1; j <= n; ++j) set(j, null);
		setSize(n - cnt);
	}

	/** Keeps members start..end only. */
	public void reserve(int start, int end) {
		int n = size();
		int cnt = end - start + 1;
		for (int i = 1; i <= cnt; ++i) set(i, get(start + i - 1));
		for (int i = cnt + 1; i <= n; ++i) set(i, null);
		setSize(cnt);
	}

	public IArray reserve(boolean refOrigin) {
		if (refOrigin || isTemporary()) {
			setTemporary(false);
			return this;
		}
		return dup();
	}

	/** Takes members pos..size() out into a new array. */
	public IArray split(int pos) {
		return split(pos, size());
	}

	/** Takes members from..to (both included) out into a new array. */
	public IArray split(int from, int to) {
		IArray result = newInstance(to - from + 1);
		for (int i = from; i <= to; ++i) result.push(get(i));
		removeRange(from, to);
		return result;
	}

	// ---- search

	public int binarySearch(Object elem) {
		return binarySearch(elem, 1, size());
	}

	/** Position of elem in the sorted range, or -insertPos when absent. */
	public int binarySearch(Object elem, int start, int end) {
		int low = start, high = end;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = ArrayUtil.compare(get(mid), elem);
			if (cmp < 0) low = mid + 1;
			else if (cmp > 0) high = mid - 1;
			else return mid;
		}
		return -low;
	}

	public boolean contains(Object elem) {
		return firstIndexOf(elem, 1) > 0;
	}

	public void contains(boolean isSorted, IArray array, BoolArray result) {
		for (int i = 1, n = array.size(); i <= n; ++i) {
			if (result.isTrue(i) && !contains(array.get(i))) result.set(i, false);
		}
	}

	public boolean objectContains(Object elem) {
		for (int i = 1, n = size(); i <= n; ++i) {
			if (get(i) == elem) return true;
		}
		return false;
	}

	public int firstIndexOf(Object elem, int start) {
		for (int i = start, n = size(); i <= n; ++i) {
			if (ArrayUtil.isEquals(get(i), elem)) return i;
		}
		return 0;
	}

	public int lastIndexOf(Object elem, int start) {
		for (int i = start; i > 0; --i) {
			if (ArrayUtil.isEquals(get(i), elem)) return i;
		}
		return 0;
	}

	public IntArray indexOfAll(Object elem, int start, boolean isSorted, boolean isFromHead) {
		IntArray result = new IntArray(7);
		if (isFromHead) {
			for (int i = start, n = size(); i <= n; ++i) {
				if (ArrayUtil.isEquals(get(i), elem)) result.pushInt(i);
			}
		} else {
			for (int i = start; i > 0; --i) {
				if (ArrayUtil.isEquals(get(i), elem)) result.pushInt(i);
			}
		}
		return result;
	}

	/** Number of members from index on that equal the member at index. */
	public int getNextEqualCount(int index) {
		int n = size();
		int i = index + 1;
		while (i <= n && isMemberEquals(index, i)) i++;
		return i - index;
	}

	// ---- calculation

	public boolean isNumberArray() {
		return false;
	}

	public IArray abs() {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(ArrayUtil.abs(get(i)));
		return pure(result);
	}

	public IArray negate() {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(ArrayUtil.negate(get(i)));
		return pure(result);
	}

	public IArray not() {
		int n = size();
		BoolArray result = new BoolArray(n);
		for (int i = 1; i <= n; ++i) result.pushBool(!isTrue(i));
		result.setTemporary(true);
		return result;
	}

	private static IArray pure(ObjectArray array) {
		IArray result = ArrayUtil.toPure(array);
		result.setTemporary(true);
		return result;
	}

	private static final int ADD = 0, SUB = 1, MUL = 2, DIV = 3, MOD = 4, IDIV = 5;

	private static Object calc(int op, Object a, Object b) {
		switch (op) {
		case ADD: return ArrayUtil.add(a, b);
		case SUB: return ArrayUtil.subtract(a, b);
		case MUL: return ArrayUtil.multiply(a, b);
		case DIV: return ArrayUtil.divide(a, b);
		case MOD: return ArrayUtil.mod(a, b);
		default: return ArrayUtil.intDivide(a, b);
		}
	}

	private IArray calcArray(int op, IArray array) {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(calc(op, get(i), array.get(i)));
		return pure(result);
	}

	private IArray calcValue(int op, Object value) {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(calc(op, get(i), value));
		return pure(result);
	}

	public IArray memberAdd(IArray array) {
		return calcArray(ADD, array);
	}

	public IArray memberAdd(Object value) {
		return calcValue(ADD, value);
	}

	/** Adds array[index] to this[curIndex] in place and returns this array. */
	public IArray memberAdd(int curIndex, IArray array, int index) {
		set(curIndex, ArrayUtil.add(get(curIndex), array.get(index)));
		return this;
	}

	public IArray memberSubtract(IArray array) {
		return calcArray(SUB, array);
	}

	public IArray memberMultiply(IArray array) {
		return calcArray(MUL, array);
	}

	public IArray memberMultiply(Object value) {
		return calcValue(MUL, value);
	}

	public IArray memberDivide(IArray array) {
		return calcArray(DIV, array);
	}

	public IArray memberMod(IArray array) {
		return calcArray(MOD, array);
	}

	public IArray memberIntDivide(IArray array) {
		return calcArray(IDIV, array);
	}

	private IArray bitwise(IArray array, int op) {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) {
			Object a = get(i), b = array == null ? null : array.get(i);
			if (a == null || (array != null && b == null)) {
				result.push(null);
				continue;
			}
			long x = ArrayUtil.toLong(a), y = b == null ? 0 : ArrayUtil.toLong(b), r;
			if (op == 0) r = x & y;
			else if (op == 1) r = x | y;
			else if (op == 2) r = x ^ y;
			else r = ~x;
			result.push(r);
		}
		return pure(result);
	}

	public IArray bitwiseAnd(IArray array) {
		return bitwise(array, 0);
	}

	public IArray bitwiseOr(IArray array) {
		return bitwise(array, 1);
	}

	public IArray bitwiseXOr(IArray array) {
		return bitwise(array, 2);
	}

	public IArray bitwiseNot() {
		return bitwise(null, 3);
	}

	/** Number of 1 bits over all members. */
	public int bit1() {
		int c = 0;
		for (int i = 1, n = size(); i <= n; ++i) {
			if (!isNull(i)) c += Long.bitCount(getLong(i));
		}
		return c;
	}

	// ---- comparison

	public BoolArray calcRelation(IArray array, int relation) {
		int n = size();
		BoolArray result = new BoolArray(n);
		for (int i = 1; i <= n; ++i) result.pushBool(ArrayUtil.calcRelation(get(i), array.get(i), relation));
		result.setTemporary(true);
		return result;
	}

	public BoolArray calcRelation(Object value, int relation) {
		int n = size();
		BoolArray result = new BoolArray(n);
		for (int i = 1; i <= n; ++i) result.pushBool(ArrayUtil.calcRelation(get(i), value, relation));
		result.setTemporary(true);
		return result;
	}

	public void calcRelations(IArray array, int relation, BoolArray result, boolean isAnd) {
		for (int i = 1, n = size(); i <= n; ++i) {
			if (isAnd) {
				if (result.isTrue(i) && !ArrayUtil.calcRelation(get(i), array.get(i), relation)) result.set(i, false);
			} else if (!result.isTrue(i) && ArrayUtil.calcRelation(get(i), array.get(i), relation)) {
				result.set(i, true);
			}
		}
	}

	public void calcRelations(Object value, int relation, BoolArray result, boolean isAnd) {
		for (int i = 1, n = size(); i <= n; ++i) {
			if (isAnd) {
				if (result.isTrue(i) && !ArrayUtil.calcRelation(get(i), value, relation)) result.set(i, false);
			} else if (!result.isTrue(i) && ArrayUtil.calcRelation(get(i), value, relation)) {
				result.set(i, true);
			}
		}
	}

	public int compareTo(IArray array) {
		int n1 = size(), n2 = array.size();
		for (int i = 1, n = Math.min(n1, n2); i <= n; ++i) {
			int c = ArrayUtil.compare(get(i), array.get(i));
			if (c != 0) return c;
		}
		return Integer.compare(n1, n2);
	}

	public int memberCompare(int index1, int index2) {
		return ArrayUtil.compare(get(index1), get(index2));
	}

	public boolean isMemberEquals(int index1, int index2) {
		return ArrayUtil.isEquals(get(index1), get(index2));
	}

	public boolean isEquals(int curIndex, IArray array, int index) {
		return ArrayUtil.isEquals(get(curIndex), array.get(index));
	}

	public boolean isEquals(int curIndex, Object value) {
		return ArrayUtil.isEquals(get(curIndex), value);
	}

	public int compareTo(int curIndex, IArray array, int index) {
		return ArrayUtil.compare(get(curIndex), array.get(index));
	}

	public int compareTo(int curIndex, Object value) {
		return ArrayUtil.compare(get(curIndex), value);
	}

	public int hashCode(int index) {
		return ArrayUtil.hashCode(get(index));
	}

	// ---- aggregation

	public Object sum() {
		Object s = null;
		for (int i = 1, n = size(); i <= n; ++i) s = ArrayUtil.add(s, get(i));
		return s;
	}

	public Object average() {
		Object s = null;
		int c = 0;
		for (int i = 1, n = size(); i <= n; ++i) {
			Object o = get(i);
			if (o != null) {
				s = ArrayUtil.add(s, o);
				c++;
			}
		}
		return c == 0 ? null : ArrayUtil.divide(s, c);
	}

	public Object max() {
		Object m = null;
		for (int i = 1, n = size(); i <= n; ++i) {
			Object o = get(i);
			if (o != null && (m == null || ArrayUtil.compare(o, m) > 0)) m = o;
		}
		return m;
	}

	public Object min() {
		Object m = null;
		for (int i = 1, n = size(); i <= n; ++i) {
			Object o = get(i);
			if (o != null && (m == null || ArrayUtil.compare(o, m) < 0)) m = o;
		}
		return m;
	}

	// ---- selection and conversion

	public IArray select(IArray signArray) {
		int n = signArray.size();
		IArray result = newInstance(n);
		for (int i = 1; i <= n; ++i) {
			if (signArray.isTrue(i)) result.push(get(i));
		}
		return result;
	}

	/** Members start..end-1 whose sign is true. */
	public IArray select(int start, int end, IArray signArray) {
		IArray result = newInstance(end - start);
		for (int i = start; i < end; ++i) {
			if (signArray.isTrue(i)) result.push(get(i));
		}
		return result;
	}

	/** Takes this member where the sign is true, else the member of other. */
	public IArray combine(IArray signArray, IArray other) {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(signArray.isTrue(i) ? get(i) : other.get(i));
		return ArrayUtil.toPure(result);
	}

	public IArray combine(IArray signArray, Object value) {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(signArray.isTrue(i) ? get(i) : value);
		return ArrayUtil.toPure(result);
	}

	public Object pos(IArray array, String opt) {
		return ArrayUtil.pos(this, array, opt);
	}

	/** The members in a 0-based array. */
	public Object[] toArray() {
		Object[] result = new Object[size()];
		toArray(result);
		return result;
	}

	public void toArray(Object[] result) {
		for (int i = 1, n = size(); i <= n; ++i) result[i - 1] = get(i);
	}

	public void sort() {
		sort(new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				return ArrayUtil.compare(o1, o2);
			}
		});
	}

	public void sort(Comparator<Object> comparator) {
		Object[] values = toArray();
		java.util.Arrays.sort(values, comparator);
		for (int i = 0; i < values.length; ++i) set(i + 1, values[i]);
	}

	public boolean hasRecord() {
		return false;
	}

	public boolean isPmt(boolean isPure) {
		return false;
	}

	public IArray rvs() {
		int n = size();
		IArray result = newInstance(n);
		for (int i = n; i > 0; --i) result.push(get(i));
		return result;
	}

	/**
	 * Positions of the |count| smallest members (largest when count is negative), in order.
	 * isAll also takes the members equal to the last one taken; isLast prefers later positions
	 * among equal members; ignoreNull leaves nulls out.
	 */
	public IntArray ptop(int count, boolean isAll, boolean isLast, boolean ignoreNull) {
		final boolean desc = count < 0;
		int k = Math.abs(count);
		List<Integer> pos = new ArrayList<Integer>();
		for (int i = 1, n = size(); i <= n; ++i) {
			if (!ignoreNull || !isNull(i)) pos.add(i);
		}
		if (isLast) Collections.reverse(pos);
		Collections.sort(pos, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int c = memberCompare(a, b);
				return desc ? -c : c;
			}
		});
		IntArray result = new IntArray(k);
		for (int i = 0; i < pos.size(); ++i) {
			if (i >= k && !(isAll && i > 0 && isMemberEquals(pos.get(i), pos.get(k - 1)))) break;
			result.pushInt(pos.get(i));
		}
		return result;
	}

	public IntArray ptopRank(int count, boolean isAll, boolean ignoreNull) {
		// This stub throws RQException on every call and returns no positions, unlike the engine,
		// which returns the positions as an IntArray.
		throw new RQException("ptop by rank is not supported by the stand-in engine");
	}

	public ObjectArray toObjectArray() {
		int n = size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) result.push(get(i));
		return result;
	}

	public IArray toPureArray() {
		return ArrayUtil.toPure(this);
	}

	// ---- serialization

	public void writeExternal(ObjectOutput out) throws IOException {
		int n = size();
		out.writeInt(n);
		for (int i = 1; i <= n; ++i) out.writeObject(get(i));
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int n = in.readInt();
		clear();
		ensureCapacity(n);
		for (int i = 0; i < n; ++i) push(in.readObject());
	}

	public byte[] serialize() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		writeExternal(out);
		out.close();
		return bos.toByteArray();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buf));
		readExternal(in);
		in.close();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 1, n = size(); i <= n; ++i) {
			if (i > 1) sb.append(',');
			sb.append(get(i));
		}
		return sb.append(']').toString();
	}
}
