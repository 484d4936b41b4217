// Stand-in for the missing calculation engine: hash index from the key values of the members
// (calculated by expressions, or the primary key) to their positions.
package com.quatafen.dm;

import java.util.HashMap;

import com.quatafen.expression.Expression;

class ValueIndexTable extends IndexTable {
	private HashMap<Sequence, Integer> map = new HashMap<Sequence, Integer>();
	private Sequence code;

	/** Index of the members' primary key values. */
	ValueIndexTable(Sequence code) {
		this.code = code;
		for (int i = 1, n = code.length(); i <= n; ++i) {
			Object pk = ((BaseRecord)code.getMem(i)).getPKValue();
			put(pk instanceof Sequence ? ((Sequence)pk).toArray() : new Object[] {pk}, i);
		}
	}

	/** Index of the values of exps on the members. */
	ValueIndexTable(Sequence code, Expression[] exps, Context ctx) {
		this.code = code;
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(code);
		stack.push(current);
		try {
			for (int i = 1, n = code.length(); i <= n; ++i) {
				current.setCurrent(i);
				Object[] key = new Object[exps.length];
				for (int k = 0; k < key.length; ++k) key[k] = exps[k].calculate(ctx);
				put(key, i);
			}
		} finally {
			stack.pop();
		}
	}

	private void put(Object[] key, int pos) {
		Sequence k = new Sequence(key);
		if (!map.containsKey(k)) map.put(k, pos);
	}

	public int findPos(Object key) {
		if (key instanceof Sequence) return findPos(((Sequence)key).toArray());
		return findPos(new Object[] {key});
	}

	public int findPos(Object[] keys) {
		Integer i = map.get(new Sequence(keys));
		return i == null ? 0 : i;
	}

	public Object find(Object key) {
		int i = findPos(key);
		return i == 0 ? null : code.getMem(i);
	}

	public Object find(Object[] keys) {
		int i = findPos(keys);
		return i == 0 ? null : code.getMem(i);
	}
}
