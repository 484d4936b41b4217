/*
 * An ordered list whose subclasses define each element's name, and that name drives lookup,
 * removal, index search and sorting. Name matching ignores case, takes the first match, and never
 * matches a null name or a null element. Elements can also swap places with a neighbour. Sorting
 * compares names with the default locale's collator and puts null elements first when ascending.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class IList<E> extends ArrayList<E> implements ICloneable {
	private static final long serialVersionUID = 1L;

	public IList() {
		super();
	}

	public IList(int initialCapacity) {
		super(initialCapacity);
	}

	public abstract String getObjectName(E e);

	/**
	 * With duplicate names such as A and a, the earlier element wins.
	 */
	public E getByName(String name) {
		if (name == null) {
			return null;
		}
		int iCount = size();
		for (int i = 0; i < iCount; i++) {
			E o = get(i);
			if (o != null && (name.equalsIgnoreCase(getObjectName(o)))) {
				return o;
			}
		}
		return null;
	}

	public boolean isExistName(String name) {
		if (name == null) {
			return false;
		}
		return getByName(name) != null;
	}

	public boolean removeByName(String name) {
		if (name != null) {
			int iCount = size();
			for (int i = 0; i < iCount; i++) {
				E o = get(i);
				if (o != null && (name.equalsIgnoreCase(getObjectName(o)))) {
					// Only the first match is removed and the method returns at once, so the count
					// cached before the loop never goes stale.
					remove(i);
					return true;
				}
			}
		}
		return false;
	}

	public int indexOf(String name) {
		// An unknown name gives null, so this then reports the first null element's index, or -1.
		return indexOf(getByName(name));
	}

	public int moveUp(int index) {
		// Index 0 and out-of-range indexes give -1 and change nothing; index 2 swaps elements 1
		// and 2 and returns 1.
		if (index < size() && index > 0) {
			E tmp = get(index);
			set(index, get(index - 1));
			set(index - 1, tmp);
			return index - 1;
		}
		return -1;
	}

	public int moveDown(int index) {
		// The last index has no following neighbour, so it gives -1 just as negative indexes do.
		if (index < size() - 1 && index >= 0) {
			E tmp = get(index);
			set(index, get(index + 1));
			set(index + 1, tmp);
			return index + 1;
		}
		return -1;
	}

	public void sort(boolean desc) {
		Collections.sort(this, new NameComparator(desc));
	}

	public void sort() {
		sort(false);
	}

	class ObjComparator implements Comparator<E> {
		protected boolean desc;

		public ObjComparator(boolean desc) {
			this.desc = desc;
		}

		public int compare(E o1, E o2) {
			int result = 1;
			if (o1 == null) {
				result = o2 == null ? 0 : -1;
			} else {
				if (o2 == null) {
					result = 1;
				} else {
					result = Collator.getInstance(Locale.getDefault()).compare(getObjectName(o1), getObjectName(o2));
				}
			}
			if (desc) {
				result = -result;
			}
			return result;
		}
	}

	class NameComparator implements Comparator<E> {
		protected boolean desc;

		public NameComparator(boolean desc) {
			this.desc = desc;
		}

		public int compare(E o1, E o2) {
			int result = 1;
			if (o1 == null) {
				result = o2 == null ? 0 : -1;
			} else {
				if (o2 == null) {
					result = 1;
				} else {
					result = Collator.getInstance(Locale.getDefault()).compare(getObjectName(o1), getObjectName(o2));
				}
			}
			if (desc) {
				result = -result;
			}
			return result;
		}
	}

}
