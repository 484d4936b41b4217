// Stand-in for the missing calculation engine: receives the records an operation passes aside.
package com.quatafen.dm.op;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public interface IPipe {
	void push(Sequence seq, Context ctx);

	/** Called after the last push. */
	void finish(Context ctx);
}
