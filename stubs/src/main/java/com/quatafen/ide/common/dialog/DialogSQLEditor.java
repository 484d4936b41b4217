// Stand-in for the missing IDE framework: writes an SQL text for a data source; a double-clicked table adds its query. In copy mode OK copies the text.
package com.quatafen.ide.common.dialog;

import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

public class DialogSQLEditor extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final JTextArea sqlArea = new JTextArea();
	private final JList<String> tables = new JList<String>();
	private boolean copyMode = false;

	public DialogSQLEditor(DataSource ds) {
		super(GV.appFrame, null, 640, 420);
		setTitle(mm.getMessage("dialogsqleditor.title") + (ds == null ? "" : " - " + ds.getName()));
		JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tables), new JScrollPane(sqlArea));
		sp.setDividerLocation(180);
		panelCenter.add(sp, BorderLayout.CENTER);
		if (ds != null) {
			try {
				Vector<String> names = GM.listSchemaTables(ds, null, true);
				tables.setListData(names);
			} catch (Throwable t) {
				GM.showException(this, t);
			}
		}
		tables.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && tables.getSelectedValue() != null) {
					sqlArea.replaceSelection("select * from " + tables.getSelectedValue());
				}
			}
		});
	}

	/**
	 * OK copies the SQL to the clipboard.
	 */
	public void setCopyMode() {
		copyMode = true;
		jBOK.setText(mm.getMessage("dialogsqleditor.copy"));
	}


	protected boolean okAction(ActionEvent e) {
		if (copyMode) {
			GM.clipBoard(sqlArea.getText());
		}
		return true;
	}
}
