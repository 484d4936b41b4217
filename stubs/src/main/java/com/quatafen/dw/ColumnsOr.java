// Stand-in for the missing calculation engine: filters on several columns joined by or.
package com.quatafen.dw;

import java.util.ArrayList;

public class ColumnsOr extends IFilter {
	private ArrayList<IFilter> filters = new ArrayList<IFilter>();

	public void add(IFilter filter) {
		filters.add(filter);
	}

	public IFilter[] toArray() {
		return filters.toArray(new IFilter[filters.size()]);
	}
}
