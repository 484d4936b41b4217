package com.quatafen.nlp.editor;

/**
 * 没有打开词库时的工具条
 *
 */
public class ToolBarBase extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * Only new and open, as in MenuBase.
	 */
	public ToolBarBase() {
		add(getButton(GCQuery.iNEW, GCQuery.NEW));
		add(getButton(GCQuery.iOPEN, GCQuery.OPEN));
	}

	/**
	 * These two buttons stay enabled.
	 */
	public void setBarEnabled(boolean bEnabled) {
	}
}
