// Stand-in for the missing calculation engine: hands out the batches of a parallel grouping in
// turn; each batch is {records, key array(s), IntArray of hash values}.
package com.quatafen.dm;

import java.util.List;

public class GroupsSyncReader {
	private List<Object[]> batches;

	public GroupsSyncReader(List<Object[]> batches) {
		this.batches = batches;
	}

	/** Batch index (1-based), null after the last. */
	public synchronized Object[] getData(int index) {
		return index < 1 || index > batches.size() ? null : batches.get(index - 1);
	}
}
