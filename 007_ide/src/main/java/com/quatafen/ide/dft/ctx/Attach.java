/*
 * Holds the definition of a named table: its fields, indexes, cuboids and a key flag, plus
 * transient view state. The index and cuboid lists are created on first add and searched by name
 * on delete. The name helpers turn each list into a list of names and return null when that list
 * is absent.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.dm.cursor.ICursor;

import java.util.ArrayList;

public class Attach {
	String name;
	ArrayList<Field> fields;
	ArrayList<Index> indexes;
	ArrayList<Cuboid> cuboids;
	boolean isKey = false;

	/**
	 * View state kept beside the definition: the open cursor, the current page (starting at 1) and
	 * whether the entry is expanded. All three are marked transient.
	 */
	transient ICursor cursor;
	transient int pageIndex = 1;
	transient boolean isExpanded = true;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setIsKey(boolean b) {
		isKey = b;
	}

	public boolean isKey() {
		return isKey;
	}

	public void setFields(ArrayList<Field> fields) {
		this.fields = fields;
	}

	public ArrayList<Field> getFields() {
		return fields;
	}

	public ArrayList<String> fieldNames() {
		// Returns null, not an empty list, when no fields were set.
		if (fields == null) {
			return null;
		}
		ArrayList<String> fieldNames = new ArrayList<String>();
		for (Field field : fields) {
			fieldNames.add(field.getName());
		}
		return fieldNames;
	}

	public void setIndexes(ArrayList<Index> indexes) {
		this.indexes = indexes;
	}

	public ArrayList<Index> getIndexes() {
		return indexes;
	}

	/**
	 * Requires indexes to be set or added first, and row to be in range.
	 */
	public Index getIndex(int row) {
		return indexes.get(row);
	}

	public void addIndex(Index index) {
		// The list is created on first add, so adding works without a prior setIndexes.
		if (indexes == null) {
			indexes = new ArrayList<Index>();
		}
		indexes.add(index);
	}

	public void deleteIndex(String indexName) {
		if (indexes == null) {
			return;
		}
		for (Index index : indexes) {
			if (index.getName().equals(indexName)) {
				indexes.remove(index);
				// Stops after the first name match, because continuing the for-each loop after
				// remove would throw ConcurrentModificationException.
				break;
			}
		}
	}

	public void setIndex(int pos, Index index) {
		indexes.set(pos, index);
	}

	public void setCuboids(ArrayList<Cuboid> cuboids) {
		this.cuboids = cuboids;
	}

	public ArrayList<Cuboid> getCuboids() {
		return cuboids;
	}

	public Cuboid getCuboid(int row) {
		return cuboids.get(row);
	}

	public void addCuboid(Cuboid cuboid) {
		if (cuboids == null) {
			cuboids = new ArrayList<Cuboid>();
		}
		cuboids.add(cuboid);
	}

	public void deleteCuboid(String cuboidName) {
		if (cuboids == null) {
			return;
		}
		for (Cuboid cuboid : cuboids) {
			if (cuboid.getName().equals(cuboidName)) {
				cuboids.remove(cuboid);
				// Same first-match-only removal as deleteIndex, for the same reason.
				break;
			}
		}
	}

	public void setCuboid(int pos, Cuboid cuboid) {
		cuboids.set(pos, cuboid);
	}

	public void setCursor(ICursor cursor) {
		this.cursor = cursor;
	}

	public ICursor getCursor() {
		return cursor;
	}

	public void setPageIndex(int index) {
		pageIndex = index;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setExpanded(boolean exp) {
		isExpanded = exp;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	/**
	 * Needs fields set and index within its bounds.
	 */
	public boolean isDim(int index) {
		Field field = fields.get(index);
		return field.isDim();
	}

	public ArrayList<String> listIndexNames() {
		if (indexes == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (Index index : indexes) {
			names.add(index.getName());
		}
		return names;
	}

	public ArrayList<String> listCuboidNames() {
		if (cuboids == null) {
			return null;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (Cuboid cuboid : cuboids) {
			names.add(cuboid.getName());
		}
		return names;
	}
}
