// Stand-in for the missing calculation engine: f.sortx(F,...;n), an external sort into a file.
package com.quatafen.expression.mfn.file;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.IParam;

public class Sortx extends FileFunction {
	public Object calculate(Context ctx) {
		throw unsupported();
	}

	/**
	 * The parameters of sortx: {output file, sort field names, mode}.
	 */
	public static Object[] parseParam(IParam param, Context ctx) {
		throw new RQException("sortx is not supported by the stand-in engine");
	}

	public static Object sortx(Sequence seq, FileObject out, String[] fields, String mode, String opt, Context ctx) {
		throw new RQException("sortx is not supported by the stand-in engine");
	}
}
