// Stand-in for the missing IDE framework: the tab of the variables: the arguments and variables of the active script, the values of its context.
package com.quatafen.ide.spl.base;

import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SheetSpl;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TabParam extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTableEx table = new JTableEx(new String[] { IdeSplMessage.get().getMessage("tabparam.name"),
			IdeSplMessage.get().getMessage("tabparam.value") }) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row >= 0 && GVSpl.panelValue != null) {
				String name = (String) data.getValueAt(row, 0);
				GVSpl.panelValue.tableValue.setValue1(values.get(row), name);
			}
		}
	};
	private final java.util.ArrayList<Object> values = new java.util.ArrayList<Object>();

	public TabParam() {
		super(new BorderLayout());
		table.setColumnEditable(0, false);
		table.setColumnEditable(1, false);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/**
	 * Shows the variables of the active script's context.
	 */
	public void resetEnv() {
		table.removeAllRows();
		values.clear();
		if (!(GV.appSheet instanceof SheetSpl)) {
			return;
		}
		ParamList pl = ((SheetSpl) GV.appSheet).getContextParamList();
		if (pl == null) {
			return;
		}
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			values.add(p.getValue());
			table.addRow(new Object[] { p.getName(), Variant.toString(p.getValue()) });
		}
	}
}
