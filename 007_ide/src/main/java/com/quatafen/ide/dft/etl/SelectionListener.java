package com.quatafen.ide.dft.etl;

import com.quatafen.ide.dft.step.meta.Step;

/**
 * 选中事件监听接口
 *
 */
public interface SelectionListener {
	/**
	 * 选中事件响应
	 * @param step 当前被选中的步骤
	 */
	void selectionChanged(Step step);
}
