/*
 * Base tool bar with new, open and data-source buttons made through the factory's getButton.
 * setBarEnabled leaves every button unchanged.
 */
package com.quatafen.nlq.ide;

public class ToolBarBase extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	public ToolBarBase() {
		add(getButton(GCQuery.iNEW, "file.new"));
		add(getButton(GCQuery.iOPEN, "file.open"));
		addSeparator();
		add(getButton(GCQuery.iDATA_SOURCE, "system.datasource"));
	}

	/**
	 * 设置所有工具条是否可用
	 * 
	 * @param bEnabled
	 *            是否可用
	 */
	public void setBarEnabled(boolean bEnabled) {
	}
}
