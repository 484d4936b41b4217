// Stand-in for the missing IDE framework: the action of a menu item defined in a configuration file; the item passes its argument.
package com.quatafen.ide.common;

import java.awt.event.ActionListener;

public abstract class ConfigMenuAction implements ActionListener {
	protected String configArgument;

	public void setConfigArgument(String arg) {
		configArgument = arg;
	}

	public String getConfigArgument() {
		return configArgument;
	}
}
