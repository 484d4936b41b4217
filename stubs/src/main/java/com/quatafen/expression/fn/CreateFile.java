// Stand-in for the missing calculation engine: file(name), a file object.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.expression.Function;

public class CreateFile extends Function {
	public Object calculate(Context ctx) {
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof String)) {
			throw new RQException(name() + ": a file name is expected");
		}
		return new FileObject((String) obj, option, ctx);
	}
}
