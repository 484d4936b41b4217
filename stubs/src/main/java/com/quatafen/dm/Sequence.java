// Stand-in for the missing calculation engine: a 1-based list of values (members 1..length()).
package com.quatafen.dm;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.IRecord;
import com.quatafen.common.RQException;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;
import com.quatafen.expression.Node;

public class Sequence implements Externalizable, IRecord, Comparable<Sequence> {
	private static final long serialVersionUID = 1L;

	protected IArray mems;

	public Sequence() {
		mems = new ObjectArray(8);
	}

	public Sequence(int initialCapacity) {
		mems = new ObjectArray(initialCapacity);
	}

	/** Integers start..end (counting down when end < start). */
	public Sequence(int start, int end) {
		mems = new ObjectArray(Math.abs(end - start) + 1);
		if (start <= end) {
			for (int i = start; i <= end; ++i) mems.push(i);
		} else {
			for (int i = start; i >= end; --i) mems.push(i);
		}
	}

	public Sequence(IArray mems) {
		this.mems = mems;
	}

	public Sequence(Object[] values) {
		mems = new ObjectArray(values == null ? 0 : values.length);
		if (values != null) mems.addAll(values);
	}

	public Sequence(Sequence seq) {
		mems = new ObjectArray(seq.length());
		mems.addAll(seq.getMems());
	}

	// ---- members

	public IArray getMems() {
		return mems;
	}

	public void setMems(IArray mems) {
		this.mems = mems;
	}

	public int length() {
		return getMems().size();
	}

	public int count() {
		int c = 0;
		for (int i = 1, n = length(); i <= n; ++i) {
			if (get(i) != null) c++;
		}
		return c;
	}

	public Object get(int seq) {
		IArray m = getMems();
		if (seq < 1 || seq > m.size()) {
			throw new RQException(seq + " is out of the range 1.." + m.size());
		}
		return m.get(seq);
	}

	public Object getMem(int seq) {
		return getMems().get(seq);
	}

	/** The member that a loop over the sequence sees at position i. */
	public Object getCurrent(int i) {
		return getMem(i);
	}

	/** Members start..end-1. */
	public Sequence get(int start, int end) {
		return new Sequence(getMems().get(start, end));
	}

	public void set(int seq, Object val) {
		getMems().set(seq, val);
	}

	public void add(Object val) {
		getMems().add(val);
	}

	public void addAll(Sequence seq) {
		if (seq != null) getMems().addAll(seq.getMems());
	}

	public void addAll(Object[] values) {
		getMems().addAll(values);
	}

	/** Appends the members of seq to this sequence and returns it. */
	public Sequence append(Sequence seq) {
		addAll(seq);
		return this;
	}

	public void insert(int pos, Object val) {
		getMems().insert(pos, val);
	}

	public void delete(int index) {
		getMems().remove(index);
	}

	public void clear() {
		getMems().clear();
	}

	public void ensureCapacity(int minCapacity) {
		getMems().ensureCapacity(minCapacity);
	}

	public void trimToSize() {
		getMems().trimToSize();
	}

	public Object ifn() {
		return getMems().ifn();
	}

	public Object[] toArray() {
		return getMems().toArray();
	}

	public Object[] toArray(Object[] result) {
		getMems().toArray(result);
		return result;
	}

	public boolean contains(Object obj, boolean isSorted) {
		IArray m = getMems();
		if (isSorted) return m.binarySearch(obj) > 0;
		return m.firstIndexOf(obj, 1) > 0;
	}

	/** Position of the first member equal to obj, 0 if none. */
	public int firstIndexOf(Object obj) {
		return getMems().firstIndexOf(obj, 1);
	}

	/** Position of the first member equal to x (z: the last), null when there is none. */
	public Object pos(Object x, String opt) {
		return pos(x, opt != null && opt.indexOf('z') != -1 ? length() : 1, opt);
	}

	/** Like pos(x, opt), searching from position start (backwards with z). */
	public Object pos(Object x, int start, String opt) {
		IArray m = getMems();
		int p = opt != null && opt.indexOf('z') != -1 ? m.lastIndexOf(x, start) : m.firstIndexOf(x, start);
		return p > 0 ? (Object)p : null;
	}

	/** The members of the member sequences, each value once, in order of appearance. */
	public Sequence union(String opt) {
		Sequence result = new Sequence();
		java.util.HashSet<Sequence> seen = new java.util.HashSet<Sequence>();
		for (int i = 1, n = length(); i <= n; ++i) {
			Object o = getMem(i);
			Sequence sub = o instanceof Sequence ? (Sequence)o : new Sequence(new Object[] {o});
			for (int j = 1, k = sub.length(); j <= k; ++j) {
				Object v = sub.getMem(j);
				if (seen.add(new Sequence(new Object[] {v}))) result.add(v);
			}
		}
		return result;
	}

	/** Members pos..length() are taken out into a new sequence. */
	public Sequence split(int pos) {
		return new Sequence(getMems().split(pos));
	}

	/** Members from..to are taken out into a new sequence. */
	public Sequence split(int from, int to) {
		return new Sequence(getMems().split(from, to));
	}

	/** A new sequence with this sequence's members followed by seq's. */
	public Sequence conj(Sequence seq) {
		Sequence result = new Sequence(length() + (seq == null ? 0 : seq.length()));
		result.addAll(this);
		if (seq != null) result.addAll(seq);
		return result;
	}

	public Sequence conj(Sequence seq, boolean bMerge) {
		return conj(seq);
	}

	/** Removes null members; with isAll also members that are empty sequences. */
	public void deleteNull(boolean isAll) {
		IArray m = getMems();
		for (int i = m.size(); i > 0; --i) {
			Object o = m.get(i);
			if (o == null || (isAll && o instanceof Sequence && ((Sequence)o).length() == 0)) m.remove(i);
		}
	}

	public Sequence rvs() {
		return new Sequence(getMems().rvs());
	}

	// ---- records

	/** The common data structure of the record members, null when the members are not records. */
	public DataStruct dataStruct() {
		IArray m = getMems();
		DataStruct ds = null;
		for (int i = 1, n = m.size(); i <= n; ++i) {
			Object o = m.get(i);
			if (!(o instanceof BaseRecord)) return null;
			DataStruct cur = ((BaseRecord)o).dataStruct();
			if (ds == null) {
				ds = cur;
			} else if (ds != cur) {
				return null;
			}
		}
		return ds;
	}

	public boolean isPmt() {
		return dataStruct() != null;
	}

	/** The value of field (0-based) of every record member. */
	public IArray getFieldValueArray(int field) {
		IArray m = getMems();
		int n = m.size();
		ObjectArray result = new ObjectArray(n);
		for (int i = 1; i <= n; ++i) {
			Object o = m.get(i);
			result.push(o instanceof BaseRecord ? ((BaseRecord)o).getNormalFieldValue(field) : null);
		}
		return result;
	}

	public Sequence fieldValues(int field) {
		return new Sequence(getFieldValueArray(field));
	}

	public Sequence fieldValues(String fieldName) {
		IArray m = getMems();
		int n = m.size();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; ++i) {
			Object o = m.get(i);
			result.add(o instanceof BaseRecord ? ((BaseRecord)o).getFieldValue(fieldName) : null);
		}
		return result;
	}

	/** A table holding copies of the record members (opt is not used by the stand-in). */
	public Table derive(String opt) {
		DataStruct ds = dataStruct();
		if (ds == null) {
			IArray m = getMems();
			if (m.size() > 0 && m.get(1) instanceof BaseRecord) {
				ds = ((BaseRecord)m.get(1)).dataStruct();
			} else {
				throw new RQException("derive needs a sequence of records");
			}
		}
		Table table = new Table(ds, length());
		for (int i = 1, n = length(); i <= n; ++i) {
			BaseRecord r = (BaseRecord)getMem(i);
			table.newLast(r.getFieldValues());
		}
		return table;
	}

	public IndexTable getIndexTable() {
		return null;
	}

	public IndexTable newMergeIndexTable(Expression[] exps, Context ctx) {
		throw new RQException("merge index tables are not supported by the stand-in engine");
	}

	public ICursor cursor() {
		return new MemoryCursor(this);
	}

	public ICursor cursor(int start, int end) {
		return new MemoryCursor(this, start, end);
	}

	// ---- calculation over the members

	private Object calcAt(Current current, int i, Expression exp, Context ctx) {
		current.setCurrent(i);
		return exp.calculate(ctx);
	}

	/** A sequence of exp's value for every member. */
	public Sequence calc(Expression exp, Context ctx) {
		int n = length();
		Sequence result = new Sequence(n);
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) result.add(calcAt(current, i, exp, ctx));
		} finally {
			stack.pop();
		}
		return result;
	}

	public Sequence calc(Expression exp, String opt, Context ctx) {
		return calc(exp, ctx);
	}

	/** An empty sequence of the same kind (a table keeps the structure). */
	protected Sequence newSameKind(int capacity) {
		return new Sequence(capacity);
	}

	/**
	 * The members for which exp is true. Option 1: the first such member; z: search from the end.
	 */
	public Object select(Expression exp, String opt, Context ctx) {
		boolean one = opt != null && opt.indexOf('1') != -1;
		boolean back = opt != null && opt.indexOf('z') != -1;
		int n = length();
		Sequence result = newSameKind(n);
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int k = 1; k <= n; ++k) {
				int i = back ? n - k + 1 : k;
				if (exp == null || ArrayUtil.isTrue(calcAt(current, i, exp, ctx))) {
					if (one) return getMem(i);
					result.add(getMem(i));
				}
			}
		} finally {
			stack.pop();
		}
		return one ? null : result;
	}

	/** The members for which every fltExps[i] equals vals[i]. */
	public Object select(Expression[] fltExps, Object[] vals, String opt, Context ctx) {
		boolean one = opt != null && opt.indexOf('1') != -1;
		int n = length();
		Sequence result = newSameKind(n);
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				boolean ok = true;
				for (int f = 0; ok && f < fltExps.length; ++f) {
					ok = ArrayUtil.isEquals(calcAt(current, i, fltExps[f], ctx), vals[f]);
				}
				if (ok) {
					if (one) return getMem(i);
					result.add(getMem(i));
				}
			}
		} finally {
			stack.pop();
		}
		return one ? null : result;
	}

	/** A new sequence of the members for which the sign is true. */
	public Sequence select(IArray signArray) {
		return new Sequence(getMems().select(signArray));
	}

	/**
	 * The ranges of positions where the filter node is true, found by binary search on sorted
	 * fields; null when that cannot be done (the stand-in never does it, callers then scan).
	 */
	protected Regions binarySelect(Node node, DataStruct ds, Context ctx) {
		return null;
	}

	/** Position of the first member for which exp is true (a: all positions, z: from the end). */
	public Object pselect(Expression exp, String opt, Context ctx) {
		boolean all = opt != null && opt.indexOf('a') != -1;
		boolean back = opt != null && opt.indexOf('z') != -1;
		int n = length();
		Sequence result = new Sequence();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int k = 1; k <= n; ++k) {
				int i = back ? n - k + 1 : k;
				if (ArrayUtil.isTrue(calcAt(current, i, exp, ctx))) {
					if (!all) return i;
					result.add(i);
				}
			}
		} finally {
			stack.pop();
		}
		return all ? result : null;
	}

	/** Position of the member (or record with that primary key) equal to key, 0 if none. */
	public int pfindByKey(Object key, boolean isSorted) {
		if (key instanceof Sequence) key = ((Sequence)key).toArray();
		IArray m = getMems();
		for (int i = 1, n = m.size(); i <= n; ++i) {
			Object o = m.get(i);
			Object k = o instanceof BaseRecord ? ((BaseRecord)o).getPKValue() : o;
			if (k instanceof Sequence) k = ((Sequence)k).toArray();
			if (ArrayUtil.isEquals(k, key)) return i;
		}
		return 0;
	}

	private static Object groupKey(Object[] vals) {
		return vals.length == 1 ? vals[0] : new GroupKey(vals);
	}

	private static class GroupKey {
		private final Object[] vals;

		GroupKey(Object[] vals) {
			this.vals = vals;
		}

		public boolean equals(Object o) {
			return o instanceof GroupKey && ArrayUtil.isEquals(vals, ((GroupKey)o).vals);
		}

		public int hashCode() {
			return ArrayUtil.hashCode(vals);
		}
	}

	private static class HashKey {
		private final Object val;

		HashKey(Object val) {
			this.val = val;
		}

		public boolean equals(Object o) {
			return o instanceof HashKey && (val == null ? ((HashKey)o).val == null : val.equals(((HashKey)o).val)
					|| ArrayUtil.isEquals(val, ((HashKey)o).val));
		}

		public int hashCode() {
			return ArrayUtil.hashCode(val);
		}
	}

	/** Groups the members by the values of exps, in order of first appearance (o: adjacent only). */
	public Sequence group(Expression[] exps, String opt, Context ctx) {
		return groupBy(exps, opt, ctx);
	}

	// the grouping of both group methods, so that a subclass may override either one
	private Sequence groupBy(Expression[] exps, String opt, Context ctx) {
		boolean adjacent = opt != null && opt.indexOf('o') != -1;
		int n = length();
		Sequence result = new Sequence();
		Map<HashKey, Sequence> groups = new LinkedHashMap<HashKey, Sequence>();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			HashKey prev = null;
			Sequence group = null;
			for (int i = 1; i <= n; ++i) {
				Object[] vals = new Object[exps.length];
				for (int f = 0; f < exps.length; ++f) vals[f] = calcAt(current, i, exps[f], ctx);
				HashKey key = new HashKey(groupKey(vals));
				if (adjacent) {
					if (group == null || !key.equals(prev)) {
						group = newSameKind(4);
						result.add(group);
						prev = key;
					}
				} else {
					group = groups.get(key);
					if (group == null) {
						group = newSameKind(4);
						groups.put(key, group);
						result.add(group);
					}
				}
				group.add(getMem(i));
			}
		} finally {
			stack.pop();
		}
		return result;
	}

	public Sequence group(Expression exp, String opt, Context ctx) {
		return groupBy(new Expression[] {exp}, opt, ctx);
	}

	/** A copy sorted by the value of exp (z: descending); loc names a collation locale. */
	public Sequence sort(Expression exp, String loc, String opt, Context ctx) {
		final boolean desc = opt != null && opt.indexOf('z') != -1;
		int n = length();
		final Object[] keys = new Object[n + 1];
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) keys[i] = exp == null ? getMem(i) : calcAt(current, i, exp, ctx);
		} finally {
			stack.pop();
		}
		List<Integer> pos = new ArrayList<Integer>(n);
		for (int i = 1; i <= n; ++i) pos.add(i);
		final java.text.Collator collator = loc == null ? null
				: java.text.Collator.getInstance(java.util.Locale.forLanguageTag(loc.replace('_', '-')));
		java.util.Collections.sort(pos, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				Object x = keys[a], y = keys[b];
				int c = collator != null && x instanceof String && y instanceof String
						? collator.compare(x, y) : ArrayUtil.compare(x, y);
				return desc ? -c : c;
			}
		});
		Sequence result = newSameKind(n);
		for (int p : pos) result.add(getMem(p));
		return result;
	}

	/**
	 * For every member, computes exps[i] and assigns the value to assignExps[i] (when there is
	 * one; otherwise exps[i] is only calculated).
	 */
	public void run(Expression[] assignExps, Expression[] exps, Context ctx) {
		int n = length();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				current.setCurrent(i);
				for (int e = 0; e < exps.length; ++e) {
					Object value = exps[e].calculate(ctx);
					if (assignExps != null && assignExps[e] != null) {
						assignExps[e].assign(value, ctx);
					}
				}
			}
		} finally {
			stack.pop();
		}
	}

	public Object nvl() {
		return ifn();
	}

	public Object nvl(Expression exp, Context ctx) {
		return calc(exp, ctx).nvl();
	}

	/** Fills the missing names (null or empty) with the field names of the expressions. */
	public void getNewFieldNames(Expression[] exps, String[] names, String function) {
		for (int i = 0; i < exps.length; ++i) {
			if (names[i] == null || names[i].length() == 0) names[i] = exps[i].getFieldName();
		}
	}

	public IndexTable getIndexTable(Expression exp, Context ctx) {
		return null;
	}

	/** An index already built on the values of exps; the stand-in keeps none, so null. */
	public IndexTable getIndexTable(Expression[] exps, Context ctx) {
		return null;
	}

	public IndexTable newIndexTable(Expression exp, Context ctx) {
		return newIndexTable(new Expression[] {exp}, ctx);
	}

	/** A hash index of the members by the values of exps. */
	public IndexTable newIndexTable(Expression[] exps, Context ctx) {
		return new ValueIndexTable(this, exps, ctx);
	}

	/** A table of one record per member, made of the values of exps. */
	public Table newTable(DataStruct ds, Expression[] exps, String opt, Context ctx) {
		int n = length();
		Table result = new Table(ds, n);
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				current.setCurrent(i);
				Object[] vals = new Object[exps.length];
				for (int f = 0; f < vals.length; ++f) vals[f] = exps[f].calculate(ctx);
				result.newLast(vals);
			}
		} finally {
			stack.pop();
		}
		return result;
	}

	/** A table of the record members with the values of exps added as the last fields of newDs. */
	public Table derive(DataStruct newDs, Expression[] exps, String opt, Context ctx) {
		int n = length();
		Table result = new Table(newDs, n);
		int fcount = newDs.getFieldCount();
		int oldCount = fcount - exps.length;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				current.setCurrent(i);
				BaseRecord r = (BaseRecord)getMem(i);
				Object[] vals = new Object[fcount];
				for (int f = 0; f < oldCount; ++f) vals[f] = r.getNormalFieldValue(f);
				result.newLast(vals);
				BaseRecord nr = result.getRecord(i);
				for (int f = 0; f < exps.length; ++f) nr.setNormalFieldValue(oldCount + f, exps[f].calculate(ctx));
			}
		} finally {
			stack.pop();
		}
		return result;
	}

	/** As above, with the new fields given by name after the fields of the members. */
	public Table derive(String[] names, Expression[] exps, String opt, Context ctx) {
		String[] old = derive(opt).dataStruct().getFieldNames();
		String[] fields = new String[old.length + names.length];
		System.arraycopy(old, 0, fields, 0, old.length);
		System.arraycopy(names, 0, fields, old.length, names.length);
		return derive(new DataStruct(fields), exps, opt, ctx);
	}

	/**
	 * Position of the member whose exps values equal vals, searching from start. Option s: the
	 * members are sorted by those values and a missing value gives minus its insertion position.
	 */
	public Object pselect(Expression[] exps, Object[] vals, int start, String opt, Context ctx) {
		boolean sorted = opt != null && opt.indexOf('s') != -1;
		int n = length();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			if (sorted) {
				int low = start, high = n;
				while (low <= high) {
					int mid = (low + high) >>> 1;
					current.setCurrent(mid);
					int cmp = 0;
					for (int k = 0; cmp == 0 && k < exps.length; ++k) {
						cmp = ArrayUtil.compare(exps[k].calculate(ctx), vals[k]);
					}
					if (cmp < 0) low = mid + 1;
					else if (cmp > 0) high = mid - 1;
					else return mid;
				}
				return -low;
			}
			for (int i = start; i <= n; ++i) {
				current.setCurrent(i);
				boolean ok = true;
				for (int k = 0; ok && k < exps.length; ++k) ok = ArrayUtil.isEquals(exps[k].calculate(ctx), vals[k]);
				if (ok) return i;
			}
			return null;
		} finally {
			stack.pop();
		}
	}

	/** A copy sorted by several expressions (z: descending). */
	public Sequence sort(Expression[] exps, String loc, String opt, Context ctx) {
		int[] orders = null;
		if (opt != null && opt.indexOf('z') != -1) {
			orders = new int[exps.length];
			java.util.Arrays.fill(orders, -1);
		}
		return sort(exps, orders, loc, opt, ctx);
	}

	/** A copy sorted by several expressions; orders[i] < 0 sorts by exps[i] descending. */
	public Sequence sort(Expression[] exps, int[] orders, String loc, String opt, Context ctx) {
		int n = length();
		final Object[][] keys = new Object[n + 1][];
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				current.setCurrent(i);
				keys[i] = new Object[exps.length];
				for (int k = 0; k < exps.length; ++k) keys[i][k] = exps[k].calculate(ctx);
			}
		} finally {
			stack.pop();
		}
		final int[] ord = orders;
		List<Integer> pos = new ArrayList<Integer>(n);
		for (int i = 1; i <= n; ++i) pos.add(i);
		java.util.Collections.sort(pos, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				for (int k = 0; k < keys[a].length; ++k) {
					int c = ArrayUtil.compare(keys[a][k], keys[b][k]);
					if (c != 0) return ord != null && ord[k] < 0 ? -c : c;
				}
				return 0;
			}
		});
		Sequence result = newSameKind(n);
		for (int p : pos) result.add(getMem(p));
		return result;
	}

	/** The aggregate nodes of the expressions, prepared for gathering. */
	public static Node[] prepareGatherMethods(Expression[] exps, Context ctx) {
		if (exps == null) return null;
		Node[] nodes = new Node[exps.length];
		for (int i = 0; i < exps.length; ++i) {
			nodes[i] = exps[i].getHome();
			nodes[i].prepare(ctx);
		}
		return nodes;
	}

	/**
	 * Groups the members by the values of exps and aggregates each group with calcExps, which must
	 * be aggregate functions. The result has the group fields (the key) and the aggregate fields, in
	 * key order (option u: order of first appearance).
	 */
	public Table groups(Expression[] exps, String[] names, Expression[] calcExps, String[] calcNames, String opt, Context ctx) {
		int keyCount = exps == null ? 0 : exps.length;
		int valCount = calcExps == null ? 0 : calcExps.length;
		String[] fields = new String[keyCount + valCount];
		for (int i = 0; i < keyCount; ++i) {
			fields[i] = names != null && names[i] != null && names[i].length() > 0 ? names[i] : exps[i].getFieldName();
		}
		Gather[] gathers = new Gather[valCount];
		for (int i = 0; i < valCount; ++i) {
			fields[keyCount + i] = calcNames != null && calcNames[i] != null && calcNames[i].length() > 0
					? calcNames[i] : calcExps[i].getFieldName();
			Node home = calcExps[i].getHome();
			if (!(home instanceof Gather)) {
				throw new RQException(calcExps[i] + ": only aggregate functions are supported in groups by the stand-in engine");
			}
			gathers[i] = (Gather)home;
			gathers[i].prepare(ctx);
		}
		DataStruct ds = new DataStruct(fields);
		if (keyCount > 0) {
			String[] pk = new String[keyCount];
			System.arraycopy(fields, 0, pk, 0, keyCount);
			ds.setPrimary(pk);
		}

		LinkedHashMap<Sequence, Object[]> groups = new LinkedHashMap<Sequence, Object[]>();
		int n = length();
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(this);
		stack.push(current);
		try {
			for (int i = 1; i <= n; ++i) {
				current.setCurrent(i);
				Object[] key = new Object[keyCount];
				for (int k = 0; k < keyCount; ++k) key[k] = exps[k].calculate(ctx);
				Sequence k = new Sequence(key);
				Object[] vals = groups.get(k);
				if (vals == null) {
					vals = new Object[valCount];
					for (int v = 0; v < valCount; ++v) vals[v] = gathers[v].gather(ctx);
					groups.put(k, vals);
				} else {
					for (int v = 0; v < valCount; ++v) vals[v] = gathers[v].gather(vals[v], ctx);
				}
			}
		} finally {
			stack.pop();
		}

		List<Sequence> keys = new ArrayList<Sequence>(groups.keySet());
		if (opt == null || opt.indexOf('u') == -1) java.util.Collections.sort(keys);
		int count = keys.size();
		IArray[] cols = new IArray[valCount];
		for (int v = 0; v < valCount; ++v) {
			cols[v] = new ObjectArray(count);
			for (Sequence k : keys) cols[v].push(groups.get(k)[v]);
			if (gathers[v].needFinish()) cols[v] = gathers[v].finish(cols[v]);
		}
		Table result = new Table(ds, count);
		for (int r = 0; r < count; ++r) {
			Sequence k = keys.get(r);
			Object[] row = new Object[keyCount + valCount];
			for (int i = 0; i < keyCount; ++i) row[i] = k.getMem(i + 1);
			for (int v = 0; v < valCount; ++v) row[keyCount + v] = cols[v].get(r + 1);
			result.newLast(row);
		}
		return result;
	}

	// ---- object

	public int compareTo(Sequence o) {
		return getMems().compareTo(o.getMems());
	}

	public boolean equals(Object o) {
		return o instanceof Sequence && ArrayUtil.isEquals(toArray(), ((Sequence)o).toArray());
	}

	public int hashCode() {
		return ArrayUtil.hashCode(toArray());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 1, n = length(); i <= n; ++i) {
			if (i > 1) sb.append(',');
			sb.append(getMem(i));
		}
		return sb.append(']').toString();
	}

	public byte[] serialize() throws IOException {
		return getMems().serialize();
	}

	public void fillRecord(byte[] buf) throws IOException, ClassNotFoundException {
		mems = new ObjectArray(8);
		mems.fillRecord(buf);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(getMems().toArray());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		Object[] vals = (Object[])in.readObject();
		mems = new ObjectArray(vals.length);
		mems.addAll(vals);
	}
}
