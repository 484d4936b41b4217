package com.quatafen.ide.dft;

/**
 * 计算表单中编辑单元格位置变化的监听器
 *
 */
public interface CellPositionListener {
	/**
	 * 编辑单元格变化后
	 * 
	 * @param row
	 *            行号
	 * @param col
	 *            列号
	 */
	public void editCellChanged(int row, int col);
}
