// Stand-in for the missing calculation engine: a table of a composite table file or cluster.
package com.quatafen.dw;

public interface IPhyTable {
	String[] getAllColNames();

	String[] getAllSortedColNames();
}
