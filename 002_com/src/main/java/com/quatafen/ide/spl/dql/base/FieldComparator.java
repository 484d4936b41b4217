/*
 * Compares two Field objects by the one attribute chosen at construction, checking for nulls
 * before the attribute. Descending order is done by negating the finished result.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.Field;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Sorts the fields of a table by name (0), key (1), source (2) or data type (3). Nulls sort last
 * when ascending.
 */
public class FieldComparator implements Comparator<Field> {
	public static final byte TYPE_NAME = 0;
	public static final byte TYPE_PK = 1;
	public static final byte TYPE_SOURCE = 2;
	public static final byte TYPE_DATATYPE = 3;

	private byte type;

	private boolean ascending;

	public FieldComparator(byte type, boolean ascending) {
		this.type = type;
		this.ascending = ascending;
	}

	public int compare(Field f1, Field f2) {
		int result;
		// A null field counts as greater than any field. Because the result is negated at the end,
		// nulls come first when descending.
		if (f1 == null) {
			result = f2 == null ? 0 : 1;
		} else if (f2 == null) {
			result = -1;
		} else {
			switch (type) {
			case TYPE_PK:
				// Key fields come first.
				result = (f1.isPrimary() == f2.isPrimary()) ? 0 : (f1.isPrimary() ? -1 : 1);
				break;
			case TYPE_SOURCE:
				result = compareString(f1.getSource(), f2.getSource());
				break;
			case TYPE_DATATYPE:
				result = f1.getDataType() < f2.getDataType() ? -1 : (f1.getDataType() == f2.getDataType() ? 0 : 1);
				break;
			// Any type other than 1 to 3, TYPE_NAME included, compares by name.
			default:
				result = compareString(f1.getName(), f2.getName());
			}
		}
		return ascending ? result : -result;
	}

	private static int compareString(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : 1;
		} else if (s2 == null) {
			return -1;
		}
		// Text is ordered by the default locale's Collator, so the order follows language rules,
		// not raw char codes.
		return Collator.getInstance(Locale.getDefault()).compare(s1, s2);
	}
}
