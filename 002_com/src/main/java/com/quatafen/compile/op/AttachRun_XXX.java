/*
 * Extends AttachRun with a calculate override that throws a RuntimeException whenever called.
 */
package com.quatafen.compile.op;

import com.quatafen.dm.Context;
import com.quatafen.expression.mfn.op.AttachRun;

public class AttachRun_XXX extends AttachRun {
	public Object calculate(Context ctx) {
		throw new RuntimeException();
	}
}
