// Stand-in for the missing IDE framework: the online update check. The stand-in has no update service: it reports that no update can be made.
package com.quatafen.ide.spl.update;

import com.quatafen.common.RQException;

import java.awt.Component;

public class UpdateManager {
	/**
	 * False: there is no update service.
	 */
	public static boolean canUpdate() {
		return false;
	}

	public static String getDownloadUrl() {
		throw new RQException("The update service is not available in the stand-in framework.");
	}

	/**
	 * Would tell, without a window, whether the product is of the newest version.
	 */
	public static boolean checkUpdateNoUI(String productId) throws Exception {
		throw new RQException("The update service is not available in the stand-in framework.");
	}

	/**
	 * Would look for a newer version of the product and offer it.
	 */
	public static void checkUpdate(Component parent, boolean silent, String productId, String productName)
			throws Exception {
		throw new RQException("The update service is not available in the stand-in framework.");
	}
}
