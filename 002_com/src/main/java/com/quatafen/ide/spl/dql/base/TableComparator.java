/*
 * Comparator that orders Table or PseudoTable objects by name using the default-locale Collator.
 * Nulls sort last, and desc reverses the order.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.dm.query.metadata.Table;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class TableComparator implements Comparator {
	protected boolean desc;
	
	public TableComparator(boolean desc) {
		this.desc = desc;
	}
	
	public int compare(Object o1, Object o2) {
		int result = 1;
		if (o1 == null) {
			result = o2 == null ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			String s1, s2;
			// The branch is chosen from o1 alone, and o2 is cast to the same class, so both
			// arguments must be the same kind.
			if (o1 instanceof Table) {
				Table t1 = (Table) o1;
				Table t2 = (Table) o2;
				s1 = t1.getName();
				s2 = t2.getName();
			} else if (o1 instanceof PseudoTable) {
				PseudoTable t1 = (PseudoTable) o1;
				PseudoTable t2 = (PseudoTable) o2;
				s1 = t1.getName();
				s2 = t2.getName();
			} else {
				// Any other kind compares as equal and returns 0 directly, so desc does not apply
				// to it.
				return 0;
			}

			if (s1 == null) {
				result = s2 == null ? 0 : 1;
			} else if (s2 == null) {
				result = -1;
			} else {
				result = Collator.getInstance(Locale.getDefault()).compare(s1,
						s2);
			}
		}
		if (desc) {
			result = -result;
		}
		return result;
	}

}
