// Stand-in for the missing calculation engine: connect(name), a connection to the data source
// whose session factory the environment holds under the name.
package com.quatafen.expression.fn;

import com.quatafen.common.ISessionFactory;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Env;
import com.quatafen.expression.Function;

public class Connect extends Function {
	public Object calculate(Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw unsupported();
		}
		Object name = calcLeaf(ctx);
		if (!(name instanceof String)) {
			throw new RQException(name() + ": a data source name is expected");
		}
		ISessionFactory isf = Env.getDBSessionFactory((String) name);
		if (isf == null) {
			throw new RQException(name() + ": unknown data source " + name);
		}
		try {
			return new DBObject(isf.getSession());
		} catch (RQException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
