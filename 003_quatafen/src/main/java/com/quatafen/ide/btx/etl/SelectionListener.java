/*
 * Declares one callback method, selectionChanged, which implementers receive with a Step argument.
 */
package com.quatafen.ide.btx.etl;

import com.quatafen.ide.dft.step.meta.Step;

public interface SelectionListener {
	public void selectionChanged(Step step);
}
