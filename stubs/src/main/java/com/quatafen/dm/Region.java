// Stand-in for the missing calculation engine: an inclusive range of positions.
package com.quatafen.dm;

public class Region {
	public int start;
	public int end;

	public Region(int start, int end) {
		this.start = start;
		this.end = end;
	}
}
