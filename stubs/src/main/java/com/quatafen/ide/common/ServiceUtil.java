// Stand-in for the missing IDE framework: the sign-in / licence server client. The stand-in has no server and refuses every call.
package com.quatafen.ide.common;

import com.quatafen.common.RQException;

public class ServiceUtil {
	/**
	 * Would report a start of the product to the licence server; the stand-in always refuses.
	 */
	public static void count(String productType) {
		throw new RQException("The licence server is not available in the stand-in framework.");
	}
}
