/*
 * Lists ErrorData entries in a read-only table with one row per error: the object's name, the
 * message and, in a hidden column, the ErrorData itself. A double click reads that hidden value
 * and passes it to switch2ErrorData, and the refresh button calls refreshError; subclasses supply
 * both methods. setErrorList replaces every row and shows the error count in the title label.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The errors found when the metadata was checked. A double click on an error goes to the object
 * it is about; the refresh button checks again.
 */
public abstract class PanelError extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * COL_ERROR holds the ErrorData object; the constructor hides that column by its title, ERROR.
	 */
	private static final int COL_INDEX = 0, COL_OBJECT = 1, COL_MESSAGE = 2, COL_ERROR = 3;

	private List<ErrorData> errorList;

	private JLabel titleLabel = new JLabel(mm.getMessage("panelerror.title"));

	private JButton refreshButton = new JButton(mm.getMessage("panelerror.refresh"));

	private JTableEx errorTable = new JTableEx(new String[] { mm.getMessage("panelerror.index"),
			mm.getMessage("panelerror.object"), mm.getMessage("panelerror.message"), "ERROR" }) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row < 0) {
				return;
			}
			// The instanceof check means a null or foreign value in the hidden cell is never
			// passed on.
			Object ed = data.getValueAt(row, COL_ERROR);
			if (ed instanceof ErrorData) {
				switch2ErrorData((ErrorData) ed);
			}
		}
	};

	public PanelError() {
		setLayout(new BorderLayout());
		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.add(titleLabel, BorderLayout.CENTER);
		panelTop.add(refreshButton, BorderLayout.EAST);
		add(panelTop, BorderLayout.NORTH);
		add(new JScrollPane(errorTable), BorderLayout.CENTER);
		GMDql.initTable(errorTable);
		errorTable.setIndexCol(COL_INDEX);
		// This title must match the fourth column title given to the table above.
		errorTable.setColumnVisible("ERROR", false);
		errorTable.setColumnEditable(COL_OBJECT, false);
		errorTable.setColumnEditable(COL_MESSAGE, false);
		errorTable.setColumnFixedWidth(COL_INDEX, 40);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshError();
			}
		});
	}

	/**
	 * Checks the metadata again and shows the errors found.
	 */
	public abstract void refreshError();

	/**
	 * Shows the object that the error is about.
	 */
	public abstract void switch2ErrorData(ErrorData ed);

	public void setErrorList(List<ErrorData> errorList) {
		// The list is kept as given; getErrorList and getErrorCount read it rather than the table.
		this.errorList = errorList;
		errorTable.acceptText();
		errorTable.removeAllRows();
		if (errorList != null) {
			for (int i = 0; i < errorList.size(); i++) {
				ErrorData ed = errorList.get(i);
				int row = errorTable.addRow();
				errorTable.data.setValueAt(GMDql.getObjectName(ed.getObj()), row, COL_OBJECT);
				errorTable.data.setValueAt(ed.getErrMsg(), row, COL_MESSAGE);
				errorTable.data.setValueAt(ed, row, COL_ERROR);
			}
		}
		// For example, three errors show the title followed by " (3)", and a null list shows "
		// (0)".
		titleLabel.setText(mm.getMessage("panelerror.title") + " (" + getErrorCount() + ")");
	}

	public List<ErrorData> getErrorList() {
		return errorList;
	}

	public int getErrorCount() {
		return errorList == null ? 0 : errorList.size();
	}
}
