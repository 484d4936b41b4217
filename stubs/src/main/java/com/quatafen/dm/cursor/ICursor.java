// Stand-in for the missing calculation engine: reads records batch by batch from a source, passes
// each batch through the attached operations, and keeps what was peeked in a cache.
package com.quatafen.dm.cursor;

import java.util.ArrayList;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;

public abstract class ICursor extends Operable {
	public static final int MAXSIZE = Integer.MAX_VALUE - 1;
	public static final int FETCHCOUNT = 9999; // batch size of a whole fetch
	public static final int INITSIZE = 99999; // initial capacity of large results

	protected Context ctx;
	protected DataStruct dataStruct;
	protected ArrayList<Operation> opList;
	protected Sequence cache; // records already read and processed, not yet returned
	private boolean isSourceEnd; // the source and the operations are done

	/** Reads at most n records from the source; null or empty at the end. */
	protected abstract Sequence get(int n);

	/** Skips at most n records of the source and returns how many were skipped. */
	protected abstract long skipOver(long n);

	public Operable addOperation(Operation op, Context ctx) {
		if (opList == null) opList = new ArrayList<Operation>();
		opList.add(op);
		if (this.ctx == null) this.ctx = ctx;
		return this;
	}

	public Context getContext() {
		return ctx;
	}

	public void resetContext(Context ctx) {
		this.ctx = ctx;
	}

	private Context context() {
		if (ctx == null) ctx = new Context();
		return ctx;
	}

	/** Runs the operations over seq; null when nothing is left. */
	protected static Sequence doOperation(Sequence seq, ArrayList<Operation> opList, Context ctx) {
		return doOperation(seq, opList, 0, ctx);
	}

	private static Sequence doOperation(Sequence seq, ArrayList<Operation> opList, int start, Context ctx) {
		for (int i = start; seq != null && i < opList.size(); ++i) {
			seq = opList.get(i).process(seq, ctx);
			if (seq != null && seq.length() == 0) seq = null;
		}
		return seq;
	}

	/** What the operations still hold once the source is done, passed through the later ones. */
	protected static Sequence finish(ArrayList<Operation> opList, Context ctx) {
		Sequence result = null;
		for (int i = 0; i < opList.size(); ++i) {
			Sequence seq = opList.get(i).finish(ctx);
			if (seq != null && seq.length() > 0) {
				seq = doOperation(seq, opList, i + 1, ctx);
				if (seq != null) result = result == null ? seq : append(result, seq);
			}
		}
		return result;
	}

	/** seq2 appended to seq1 (seq1 may be changed). */
	protected static Sequence append(Sequence seq1, Sequence seq2) {
		if (seq1 == null) return seq2;
		if (seq2 == null) return seq1;
		return seq1.append(seq2);
	}

	private void appendCache(Sequence seq) {
		if (seq == null || seq.length() == 0) return;
		cache = cache == null ? seq : cache.conj(seq);
	}

	/** Fills the cache to n records or to the end. */
	private void fillCache(int n) {
		while (!isSourceEnd && (cache == null || cache.length() < n)) {
			int want = cache == null ? n : n - cache.length();
			Sequence seq = get(Math.max(want, 1));
			if (seq == null || seq.length() == 0) {
				isSourceEnd = true;
				if (opList != null) appendCache(finish(opList, context()));
				break;
			}
			if (dataStruct == null && seq.getMem(1) instanceof BaseRecord) {
				dataStruct = ((BaseRecord)seq.getMem(1)).dataStruct();
			}
			if (opList != null) seq = doOperation(seq, opList, context());
			appendCache(seq);
		}
	}

	/** A table when the records share a structure, else the sequence itself. */
	private static Sequence toResult(Sequence seq) {
		if (seq == null || seq instanceof Table) return seq;
		DataStruct ds = seq.dataStruct();
		if (ds == null) return seq;
		Table t = new Table(ds, seq.length());
		t.addAll(seq);
		return t;
	}

	/** The next n records, null at the end. */
	public synchronized Sequence fetch(int n) {
		if (n < 1) return null;
		fillCache(n);
		if (cache == null || cache.length() == 0) {
			cache = null;
			return null;
		}
		Sequence result;
		if (cache.length() <= n) {
			result = cache;
			cache = null;
		} else {
			result = cache.get(1, n + 1);
			cache = cache.get(n + 1, cache.length() + 1);
		}
		return toResult(result);
	}

	/** All the remaining records, null when there are none. */
	public synchronized Sequence fetch() {
		Sequence result = null;
		while (true) {
			Sequence seq = fetch(FETCHCOUNT);
			if (seq == null) break;
			if (result == null) {
				result = seq;
			} else {
				result.addAll(seq);
			}
		}
		return result;
	}

	/** About n records: the stand-in gives exactly n like fetch. */
	public Sequence fuzzyFetch(int n) {
		return fetch(n);
	}

	protected Sequence fuzzyGet(int n) {
		return get(n);
	}

	/** The next n records without taking them. */
	public synchronized Sequence peek(int n) {
		fillCache(n);
		if (cache == null || cache.length() == 0) return null;
		return toResult(cache.length() <= n ? new Sequence(cache) : cache.get(1, n + 1));
	}

	/** Skips all the remaining records. */
	public long skip() {
		return skip(Long.MAX_VALUE);
	}

	public synchronized long skip(long n) {
		long count = 0;
		if (opList == null) {
			if (cache != null) {
				int len = cache.length();
				if (len > n) {
					cache = cache.get((int)n + 1, len + 1);
					return n;
				}
				count = len;
				cache = null;
			}
			return count + skipOver(n - count);
		}
		while (count < n) {
			Sequence seq = fetch((int)Math.min(n - count, FETCHCOUNT));
			if (seq == null) break;
			count += seq.length();
		}
		return count;
	}

	public synchronized void close() {
		cache = null;
		isSourceEnd = true;
	}

	/** Goes back to the first record; false when the cursor cannot. */
	public boolean reset() {
		return false;
	}

	public DataStruct getDataStruct() {
		return dataStruct;
	}

	public void setDataStruct(DataStruct ds) {
		this.dataStruct = ds;
	}

	/** Names of the fields the records come ordered by, null when unordered. */
	public String[] getSortFields() {
		return null;
	}

	/** Reads all the remaining records and groups them (see Sequence.groups). */
	public Table groups(Expression[] exps, String[] names, Expression[] calcExps, String[] calcNames, String opt, Context ctx) {
		Sequence data = fetch();
		if (data == null) data = new Sequence(0);
		return data.groups(exps, names, calcExps, calcNames, opt, ctx);
	}

	public Object[] getSegmentStartValues(String option) {
		throw new RQException("segmented cursors are not supported by the stand-in engine");
	}
}
