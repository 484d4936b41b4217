package com.quatafen.ide.dft.etl;

import com.quatafen.ide.dft.ToolBarBase;

/*
 * 工具条
 */
public class ToolBarEtlSteps extends ToolBarBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public ToolBarEtlSteps() {
		addSeparator();
		
		// 数据修改和执行类动作
		add(getBtxButton((short) 1350, "edit.edit"));
		add(getBtxButton((short) 1351, "edit.delete"));
		add(getBtxButton((short) 1355, "edit.first"));
		add(getBtxButton((short) 1357, "edit.previous"));
		add(getBtxButton((short) 1356, "edit.next"));
		add(getBtxButton((short) 1358, "edit.last"));

		addSeparator();

		add(getBtxButton((short) 1370, "edit.enumtable"));

		// Starts disabled; the sheet's refresh enables buttons once a step is selected.
		setBarEnabled(false);
		enableSave(false);
	}
}
