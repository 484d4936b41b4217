// Stand-in for the missing IDE framework: asks for the values of the arguments of a job before it runs.
package com.quatafen.ide.common.dialog;

import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.util.Variant;

import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.JScrollPane;

public class DialogInputArgument extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final int COL_NAME = 0, COL_VALUE = 1;

	private final Context ctx;
	private JTableEx table;
	private HashMap<String, Object> values = new HashMap<String, Object>();

	/**
	 * ctx: the context whose values prefill the arguments.
	 */
	public DialogInputArgument(Context ctx) {
		super(GV.appFrame, null, 400, 300);
		this.ctx = ctx;
		setTitle(mm.getMessage("dialoginputargument.title"));
		table = new JTableEx(new String[] { mm.getMessage("dialoginputargument.name"),
				mm.getMessage("dialoginputargument.value") });
		table.setColumnEditable(COL_NAME, false);
		panelCenter.add(new JScrollPane(table));
	}

	/**
	 * The arguments to ask for; a value set in the context (else the argument's value) is shown.
	 */
	public void setParam(ParamList pl) {
		table.removeAllRows();
		if (pl == null) {
			return;
		}
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			Object v = p.getValue();
			if (ctx != null && ctx.getParam(p.getName()) != null) {
				v = ctx.getParam(p.getName()).getValue();
			}
			table.addRow(new Object[] { p.getName(), v == null ? null : Variant.toString(v) });
		}
	}

	/**
	 * Values by argument name, parsed from the typed texts.
	 */
	public HashMap<String, Object> getParamValue() {
		return values;
	}

	protected boolean okAction(ActionEvent e) {
		table.acceptText();
		values = new HashMap<String, Object>();
		for (int r = 0; r < table.getRowCount(); r++) {
			String name = (String) table.data.getValueAt(r, COL_NAME);
			Object v = table.data.getValueAt(r, COL_VALUE);
			values.put(name, v instanceof String ? Variant.parse((String) v) : v);
		}
		return true;
	}
}
