/*
 * Callback the table canvas fires after each relayout, passing the selected attach or null when no
 * view is selected.
 */
package com.quatafen.ide.dft.ctx;

public interface SelectionListener {
	void selectionChanged(Attach attach);
}
