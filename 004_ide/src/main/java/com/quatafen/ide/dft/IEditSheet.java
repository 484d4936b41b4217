package com.quatafen.ide.dft;

/**
 * 可编辑的工作表
 *
 */
public interface IEditSheet {
	/**
	 * 关闭工作表，未保存时询问
	 * 
	 * @return 是否已关闭
	 */
	public boolean close();

	/**
	 * 工作表标题
	 */
	public String getSheetTitle();
}
