package com.quatafen.nlq.ide;

public class ToolBarLexicon extends ToolBarFactory {
	private static final long serialVersionUID = 1L;

	/**
	 * Button command codes must match those handled by the menu, since popup items are cloned from
	 * the same codes, such as 5113 and 5115.
	 */
	public ToolBarLexicon() {
		add(getButton((short) 5001, "file.new"));
		add(getButton((short) 5003, "file.open"));
		add(getButton((short) 5011, "file.save"));
		addSeparator();
		add(getButton((short) 5435, "system.datasource"));
		addSeparator();
		add(getButton((short) 5113, "edit.addtable"));
		add(getButton((short) 5115, "edit.removetable"));
		add(getButton((short) 5119, "edit.nodeup"));
		add(getButton((short) 5120, "edit.nodedown"));
		addSeparator();
		add(getButton((short) 5121, "edit.addrow"));
		add(getButton((short) 5123, "edit.removerow"));
		add(getButton((short) 5125, "edit.rowup"));
		add(getButton((short) 5127, "edit.rowdown"));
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
