/*
 * Sorts a sequence externally by reusing the file version of sortx, whose parser supplies the
 * output file, field names and mode, and whose sortx then runs on the source sequence.
 */
package com.quatafen.expression.mfn.sequence;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.expression.SequenceFunction;

/**
 * 序表对象.sortx()
 * 
 *
 */
public class Sortx extends SequenceFunction {
	public Object calculate(Context ctx) {
		// parseParam returns a fixed-position array: output file, field names, then mode.
		Object []objs = com.quatafen.expression.mfn.file.Sortx.parseParam(param, ctx);
		FileObject out = (FileObject)objs[0];
		String []fields = (String [])objs[1];
		String mode = (String)objs[2];
		return com.quatafen.expression.mfn.file.Sortx.sortx(srcSequence, out, fields, mode, option, ctx);
	}
}
