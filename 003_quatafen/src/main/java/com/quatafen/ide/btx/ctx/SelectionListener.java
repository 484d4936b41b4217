/*
 * Callback receiving the selected Attach, or null when none is selected.
 */
package com.quatafen.ide.btx.ctx;

public interface SelectionListener {

	public void selectionChanged(Attach attach);
}
