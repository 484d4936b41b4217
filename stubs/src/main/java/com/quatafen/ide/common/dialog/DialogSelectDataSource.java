// Stand-in for the missing IDE framework: picks one of the IDE's data sources; the chosen one is connected.
package com.quatafen.ide.common.dialog;

import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;

public class DialogSelectDataSource extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final JList<DataSource> list;
	private DataSource selected;

	/**
	 * type: the kind of data source the caller wants; the stand-in lists all of them.
	 */
	public DialogSelectDataSource(byte type) {
		super(GV.appFrame, null, 320, 300);
		setTitle(mm.getMessage("dialogselectdatasource.title"));
		list = GV.dsModel == null ? new JList<DataSource>() : new JList<DataSource>(GV.dsModel);
		panelCenter.add(new JScrollPane(list));
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					jBOK.doClick();
				}
			}
		});
	}

	protected boolean okAction(ActionEvent e) {
		DataSource ds = list.getSelectedValue();
		if (ds == null) {
			GM.messageDialog(this, mm.getMessage("dialogselectdatasource.select"));
			return false;
		}
		try {
			ds.connect();
		} catch (Throwable t) {
			GM.showException(this, t);
			return false;
		}
		selected = ds;
		return true;
	}

	public DataSource getDataSource() {
		return selected;
	}
}
