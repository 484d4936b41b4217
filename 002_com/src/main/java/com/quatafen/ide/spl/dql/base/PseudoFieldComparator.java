/*
 * Comparator for PseudoField objects that orders them by name, expression or enum text, chosen by
 * the type given to the constructor. The text is compared with the default-locale Collator. Null
 * objects and null strings sort last, and desc negates the whole result, which also moves nulls
 * first.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.query.metadata.PseudoField;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PseudoFieldComparator implements Comparator {

	public static final byte TYPE_NAME = 0;
	public static final byte TYPE_EXP = 1;
	public static final byte TYPE_ENUM = 2;
	protected byte type;
	protected boolean desc;

	public PseudoFieldComparator(byte type, boolean desc) {
		this.type = type;
		this.desc = desc;
	}

	public int compare(Object o1, Object o2) {
		// Starts at 1, so a type other than the three constants makes every non-null pair compare
		// as 1 (or -1 when desc is set).
		int result = 1;
		if (o1 == null) {
			result = o2 == null ? 0 : 1;
		} else if (o2 == null) {
			result = -1;
		} else {
			PseudoField f1 = (PseudoField) o1;
			PseudoField f2 = (PseudoField) o2;
			switch (type) {
			case TYPE_NAME:
				result = compareString(f1.getName(), f2.getName());
				break;
			case TYPE_EXP:
				result = compareString(f1.getExp(), f2.getExp());
				break;
			case TYPE_ENUM:
				result = compareString(f1.get_enum(), f2.get_enum());
				break;
			}
		}
		if (desc) {
			result = -result;
		}
		return result;
	}

	/**
	 * For example, compareString(null, "a") returns 1, so the null value sorts after "a".
	 */
	private int compareString(String s1, String s2) {
		if (s1 == null) {
			return s2 == null ? 0 : 1;
		} else if (s2 == null) {
			return -1;
		} else {
			return Collator.getInstance(Locale.getDefault()).compare(s1, s2);
		}
	}

}
