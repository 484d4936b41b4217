// Stand-in for the missing calculation engine: block and dictionary types of composite table columns.
package com.quatafen.dw;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;

public class DataBlockType {
	/** The dictionary as a Java array of the given type code. */
	public static Object dictToArray(Sequence dict, int type) {
		throw new RQException("dictionary type " + type + " of composite tables is not supported by the stand-in engine");
	}
}
