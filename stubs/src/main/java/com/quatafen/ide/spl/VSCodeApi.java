// Stand-in for the missing IDE framework: output of a script run for an editor that runs scripts through the command line: each result as text, then an end mark.
package com.quatafen.ide.spl;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;

public class VSCodeApi {
	/** The line that ends the output of a run. */
	public static final String FINISH = "[finish]";

	/**
	 * Prints a result: a sequence a member per line (a record's fields separated by tabs).
	 */
	public static void printResult(Object result) {
		if (result instanceof Sequence) {
			Sequence seq = (Sequence) result;
			for (int i = 1; i <= seq.length(); i++) {
				System.out.println(toText(seq.get(i)));
			}
		} else {
			System.out.println(toText(result));
		}
	}

	private static String toText(Object o) {
		if (o instanceof BaseRecord) {
			Object[] vals = ((BaseRecord) o).getFieldValues();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < vals.length; i++) {
				if (i > 0) {
					sb.append('\t');
				}
				sb.append(Variant.toString(vals[i]));
			}
			return sb.toString();
		}
		return Variant.toString(o);
	}

	public static void addFinish() {
		System.out.println(FINISH);
	}
}
