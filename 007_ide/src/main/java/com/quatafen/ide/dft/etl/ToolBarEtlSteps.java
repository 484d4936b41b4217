/*
 * Builds the ETL sheet's toolbar with edit, delete and the four move buttons, then an enum-table
 * button, using MenuEtlSteps command ids.
 */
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
		add(getBtxButton(MenuEtlSteps.iEDIT, "edit.edit"));
		add(getBtxButton(MenuEtlSteps.iDELETE, "edit.delete"));
		add(getBtxButton(MenuEtlSteps.iFIRST, "edit.first"));
		add(getBtxButton(MenuEtlSteps.iPREVIOUS, "edit.previous"));
		add(getBtxButton(MenuEtlSteps.iNEXT, "edit.next"));
		add(getBtxButton(MenuEtlSteps.iLAST, "edit.last"));

		addSeparator();

		add(getBtxButton(MenuEtlSteps.iENUM_TABLE, "edit.enumtable"));

		// All buttons start disabled until the sheet's refresh enables them for a selected step.
		setBarEnabled(false);
		enableSave(false);
	}
}
