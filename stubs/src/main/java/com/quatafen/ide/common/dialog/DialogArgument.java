// Stand-in for the missing IDE framework: edits the arguments (name, value) of a script.
package com.quatafen.ide.common.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DialogArgument extends JDialog {
	private static final long serialVersionUID = 1L;

	protected static final int COL_INDEX = 0, COL_NAME = 1, COL_VALUE = 2;

	protected MessageManager mm = IdeCommonMessage.get();

	protected JTableEx paraTable = new JTableEx(new String[] { mm.getMessage("dialogargument.index"),
			mm.getMessage("dialogargument.name"), mm.getMessage("dialogargument.value") });

	/** The button column: OK, Cancel, a gap, Add, Insert, Delete, Up, Down (8 places). */
	protected JPanel jPButton = new JPanel(new VFlowLayout());
	protected JButton jBOK = new JButton(mm.getMessage("button.ok"));
	protected JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	protected JButton jBAdd = new JButton(mm.getMessage("button.add"));
	protected JButton jBInsert = new JButton(mm.getMessage("button.insert"));
	protected JButton jBDel = new JButton(mm.getMessage("button.delete"));
	protected JButton jBUp = new JButton(mm.getMessage("button.shiftup"));
	protected JButton jBDown = new JButton(mm.getMessage("button.shiftdown"));

	private int m_option = JOptionPane.CLOSED_OPTION;

	public DialogArgument() {
		super(GV.appFrame, IdeCommonMessage.get().getMessage("dialogargument.title"), true);
		paraTable.setIndexCol(COL_INDEX);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(paraTable), BorderLayout.CENTER);
		getContentPane().add(jPButton, BorderLayout.EAST);
		jPButton.add(jBOK);
		jPButton.add(jBCancel);
		jPButton.add(new JLabel());
		jPButton.add(jBAdd);
		jPButton.add(jBInsert);
		jPButton.add(jBDel);
		jPButton.add(jBUp);
		jPButton.add(jBDown);
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == jBOK) {
					if (checkData()) {
						m_option = JOptionPane.OK_OPTION;
						dispose();
					}
				} else if (src == jBCancel) {
					m_option = JOptionPane.CANCEL_OPTION;
					dispose();
				} else if (src == jBAdd) {
					paraTable.addRow();
				} else if (src == jBInsert) {
					int r = paraTable.getSelectedRow();
					paraTable.selectRow(paraTable.insertRow(r < 0 ? 0 : r, null));
				} else if (src == jBDel) {
					paraTable.deleteSelectedRows();
				} else if (src == jBUp) {
					paraTable.shiftUp();
				} else if (src == jBDown) {
					paraTable.shiftDown();
				}
			}
		};
		for (JButton b : new JButton[] { jBOK, jBCancel, jBAdd, jBInsert, jBDel, jBUp, jBDown }) {
			b.addActionListener(al);
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				m_option = JOptionPane.CLOSED_OPTION;
				dispose();
			}
		});
		setSize(600, 400);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		GM.centerWindow(this);
	}

	private boolean checkData() {
		return paraTable.verifyColumnData(COL_NAME, mm.getMessage("dialogargument.name"), true, this);
	}

	/**
	 * Shows the arguments of the list.
	 */
	public void setParameter(ParamList pl) {
		paraTable.removeAllRows();
		if (pl == null) {
			return;
		}
		for (int i = 0; i < pl.count(); i++) {
			Param p = pl.get(i);
			if (p.getKind() != Param.ARG) {
				continue;
			}
			Object v = p.getEditValue() != null ? p.getEditValue() : p.getValue();
			paraTable.addRow(new Object[] { null, p.getName(), v });
		}
	}

	/**
	 * The arguments as edited; a typed text is parsed into its value.
	 */
	public ParamList getParameter() {
		ParamList pl = new ParamList();
		for (int r = 0; r < paraTable.getRowCount(); r++) {
			String name = (String) paraTable.data.getValueAt(r, COL_NAME);
			if (!StringUtils.isValidString(name)) {
				continue;
			}
			Object v = paraTable.data.getValueAt(r, COL_VALUE);
			Param p = new Param(name.trim(), Param.ARG, v instanceof String ? Variant.parse((String) v) : v);
			p.setEditValue(v);
			pl.add(p);
		}
		return pl;
	}

	public int getOption() {
		return m_option;
	}
}
