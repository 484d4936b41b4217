/*
 * Extends the base toolbar, whose New, Open and Save buttons come first, with separated groups:
 * source data with undo and redo, page navigation, and the calculation steps. Step buttons use
 * Step command numbers with MenuCalculator resource names; Export uses the literal
 * "calculate.export".
 */
package com.quatafen.ide.dft;

import com.quatafen.ide.dft.step.meta.Step;

/**
 * 计算表单的工具栏
 *
 */
public class ToolBarCalculator extends ToolBarBase {
	private static final long serialVersionUID = 1L;

	public ToolBarCalculator() {
		addSeparator();
		add(getBtxButton(MenuCalculator.iSOURCEDATA, MenuCalculator.SOURCEDATA));
		add(getBtxButton(MenuCalculator.iUNDO, MenuCalculator.UNDO));
		add(getBtxButton(MenuCalculator.iREDO, MenuCalculator.REDO));

		addSeparator();
		add(getBtxButton(MenuBase.iFIRST_PAGE, MenuBase.FIRST_PAGE));
		add(getBtxButton(MenuBase.iPREVIOUS_PAGE, MenuBase.PREVIOUS_PAGE));
		add(getBtxButton(MenuBase.iNEXT_PAGE, MenuBase.NEXT_PAGE));
		add(getBtxButton(MenuBase.iLAST_PAGE, MenuBase.LAST_PAGE));

		addSeparator();
		add(getBtxButton(Step.iCOMPUTE, MenuCalculator.COMPUTE));
		add(getBtxButton(Step.iFILTER, MenuCalculator.FILTER));
		add(getBtxButton(Step.iSORT, MenuCalculator.SORT));
		add(getBtxButton(Step.iCONJ, MenuCalculator.CONJ));
		add(getBtxButton(Step.iGROUP, MenuCalculator.GROUP));
		add(getBtxButton(Step.iNEW, MenuCalculator.NEWSTRUCT));
		add(getBtxButton(Step.iPIVOT, MenuCalculator.PIVOT));
		add(getBtxButton(Step.iSETOPERATOR, MenuCalculator.SETOPERATOR));
		add(getBtxButton(Step.iJOIN, MenuCalculator.JOIN));
		add(getBtxButton(Step.iEXPORT, "calculate.export"));

		// Every button except New and Open starts disabled, Save included.
		setBarEnabled(false);
		enableSave(false);
	}
}
