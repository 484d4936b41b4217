// Stand-in for the missing IDE framework: global state of the script IDE's editor windows.
package com.quatafen.ide.common;

import com.quatafen.ide.common.control.FuncWindow;

public class GVSE {
	private static FuncWindow funcWindow = null;

	/**
	 * The function hint window, made on first use.
	 */
	public static FuncWindow getFuncWindow() {
		if (funcWindow == null) {
			funcWindow = new FuncWindow();
		}
		return funcWindow;
	}
}
