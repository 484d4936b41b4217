// Stand-in for the missing IDE framework: the service that answers the office add-in. The stand-in has no such service.
package com.quatafen.ide.spl;

import com.quatafen.common.RQException;

public class ExcelServer {
	public static void start() {
		throw new RQException("The office add-in service is not supported by the stand-in framework.");
	}
}
