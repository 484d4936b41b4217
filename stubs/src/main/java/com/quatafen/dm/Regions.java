// Stand-in for the missing calculation engine: a list of position ranges.
package com.quatafen.dm;

import java.util.ArrayList;

public class Regions {
	private ArrayList<Region> list = new ArrayList<Region>();

	public void add(Region region) {
		list.add(region);
	}

	public ArrayList<Region> getRegionList() {
		return list;
	}
}
