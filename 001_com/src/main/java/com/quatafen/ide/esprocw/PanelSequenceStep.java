/*
 * Step whose SPL expression is its own name, with an empty type and no editor. Its deepClone
 * returns the same instance.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.Step;

/**
 * 序表的结构对象，换成step后显示部分方便定制
 *
 */
class PanelSequenceStep extends Step {
	public String getSPLExp() {
		return getName();
	};

	public String getType() {
		return "";
	}

	public IStepEditor getEditor() {
		return null;
	}

	public Object deepClone() {
		return this;
	}
}
