// Stand-in for the missing calculation engine: a 1-based column of values (positions 1..size()).
package com.quatafen.array;

import java.io.Externalizable;
import java.io.IOException;
import java.util.Comparator;

public interface IArray extends Externalizable, Cloneable {
	String getDataType();
	IArray newInstance(int count);
	IArray dup();
	int size();
	void setSize(int size);
	void ensureCapacity(int minCapacity);
	void trimToSize();
	void clear();
	boolean isTemporary();
	void setTemporary(boolean ifTemporary);

	Object get(int index);
	IArray get(int[] indexArray);
	IArray get(int[] indexArray, int start, int end, boolean doCheck);
	IArray get(IArray indexArray);
	IArray get(int start, int end);
	int getInt(int index);
	long getLong(int index);
	boolean isNull(int index);
	boolean isTrue(int index);
	boolean isFalse(int index);
	BoolArray isTrue();
	BoolArray isFalse();
	boolean containTrue();
	int count();
	Object ifn();

	void add(Object o);
	void add(IArray array, int index);
	void addAll(IArray array);
	void addAll(IArray array, int count);
	void addAll(IArray array, int index, int count);
	void addAll(Object[] array);
	void insert(int index, Object o);
	void insertAll(int pos, IArray array);
	void insertAll(int pos, Object[] array);
	void push(Object o);
	void push(IArray array, int index);
	void pushNull();
	void set(int index, Object obj);
	void set(int curIndex, IArray array, int index);
	void removeLast();
	void remove(int index);
	void remove(int[] seqs);
	void removeRange(int fromIndex, int toIndex);
	void reserve(int start, int end);
	IArray reserve(boolean refOrigin);
	IArray split(int pos);
	IArray split(int from, int to);

	int binarySearch(Object elem);
	int binarySearch(Object elem, int start, int end);
	boolean contains(Object elem);
	void contains(boolean isSorted, IArray array, BoolArray result);
	boolean objectContains(Object elem);
	int firstIndexOf(Object elem, int start);
	int lastIndexOf(Object elem, int start);
	IntArray indexOfAll(Object elem, int start, boolean isSorted, boolean isFromHead);
	int getNextEqualCount(int index);

	boolean isNumberArray();
	IArray abs();
	IArray negate();
	IArray not();
	IArray memberAdd(IArray array);
	IArray memberAdd(Object value);
	IArray memberAdd(int curIndex, IArray array, int index);
	IArray memberSubtract(IArray array);
	IArray memberMultiply(IArray array);
	IArray memberMultiply(Object value);
	IArray memberDivide(IArray array);
	IArray memberMod(IArray array);
	IArray memberIntDivide(IArray array);
	IArray bitwiseAnd(IArray array);
	IArray bitwiseOr(IArray array);
	IArray bitwiseXOr(IArray array);
	IArray bitwiseNot();
	int bit1();

	BoolArray calcRelation(IArray array, int relation);
	BoolArray calcRelation(Object value, int relation);
	void calcRelations(IArray array, int relation, BoolArray result, boolean isAnd);
	void calcRelations(Object value, int relation, BoolArray result, boolean isAnd);
	int compareTo(IArray array);
	int memberCompare(int index1, int index2);
	boolean isMemberEquals(int index1, int index2);
	boolean isEquals(int curIndex, IArray array, int index);
	boolean isEquals(int curIndex, Object value);
	int compareTo(int curIndex, IArray array, int index);
	int compareTo(int curIndex, Object value);
	int hashCode(int index);

	Object sum();
	Object average();
	Object max();
	Object min();

	IArray select(IArray signArray);
	IArray select(int start, int end, IArray signArray);
	IArray combine(IArray signArray, IArray other);
	IArray combine(IArray signArray, Object value);
	Object pos(IArray array, String opt);
	Object[] toArray();
	void toArray(Object[] result);
	void sort();
	void sort(Comparator<Object> comparator);
	boolean hasRecord();
	boolean isPmt(boolean isPure);
	IArray rvs();
	IntArray ptop(int count, boolean isAll, boolean isLast, boolean ignoreNull);
	IntArray ptopRank(int count, boolean isAll, boolean ignoreNull);
	ObjectArray toObjectArray();
	IArray toPureArray();

	byte[] serialize() throws IOException;
	void fillRecord(byte[] buf) throws IOException, ClassNotFoundException;
}
