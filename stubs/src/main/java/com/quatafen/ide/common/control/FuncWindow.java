// Stand-in for the missing IDE framework: the function hint window of the cell editor; it can be switched off.
package com.quatafen.ide.common.control;

import javax.swing.JWindow;

public class FuncWindow extends JWindow {
	private static final long serialVersionUID = 1L;

	private boolean funcEnabled = true;

	public void setFuncEnabled(boolean enabled) {
		funcEnabled = enabled;
		if (!enabled) {
			setVisible(false);
		}
	}

	public boolean isFuncEnabled() {
		return funcEnabled;
	}
}
