// Stand-in for the missing IDE framework: manages the IDE's data sources (add, edit, delete, connect, disconnect).
package com.quatafen.ide.common.dialog;

import com.quatafen.common.DBConfig;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogDataSource extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final DataSourceListModel model;
	private final JList<DataSource> list;
	private JButton jBAdd = new JButton(mm.getMessage("button.add"));
	private JButton jBEdit = new JButton(mm.getMessage("button.edit"));
	private JButton jBDel = new JButton(mm.getMessage("button.delete"));
	private JButton jBConnect = new JButton(mm.getMessage("dialogdatasource.connect"));
	private JButton jBClose = new JButton(mm.getMessage("dialogdatasource.disconnect"));

	public DialogDataSource(DataSourceListModel model) {
		super(GV.appFrame, null, 480, 320);
		this.model = model;
		setTitle(mm.getMessage("dialogdatasource.title"));
		list = new JList<DataSource>(model);
		panelCenter.add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new VFlowLayout());
		for (JButton b : new JButton[] { jBAdd, jBEdit, jBDel, jBConnect, jBClose }) {
			buttons.add(b);
			b.addActionListener(al);
		}
		panelCenter.add(buttons, BorderLayout.EAST);
		jBOK.setVisible(false);
		jBCancel.setText(mm.getMessage("button.close"));
	}

	private final ActionListener al = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			DataSource ds = list.getSelectedValue();
			try {
				if (src == jBAdd) {
					DBConfig db = editConfig(new DBConfig());
					if (db != null) {
						model.addElement(new DataSource(db));
					}
				} else if (ds == null) {
					return;
				} else if (src == jBEdit) {
					DBConfig db = editConfig((DBConfig) ds.getDBConfig().clone());
					if (db != null) {
						ds.close();
						model.set(list.getSelectedIndex(), new DataSource(db));
					}
				} else if (src == jBDel) {
					ds.close();
					model.removeElement(ds);
				} else if (src == jBConnect) {
					ds.connect();
					if (GV.appMenu != null) {
						GV.appMenu.refreshRecentConn(ds.getName());
						GV.appMenu.dataSourceConnected();
					}
				} else if (src == jBClose) {
					ds.close();
				}
				list.repaint();
			} catch (Throwable t) {
				GM.showException(DialogDataSource.this, t);
			}
		}
	};

	/**
	 * Asks for the name, driver, URL, user and password; null when cancelled.
	 */
	private DBConfig editConfig(DBConfig db) {
		JTextField name = new JTextField(db.getName());
		JTextField driver = new JTextField(db.getDriver());
		JTextField url = new JTextField(db.getUrl());
		JTextField user = new JTextField(db.getUser());
		JPasswordField pwd = new JPasswordField(db.getPassword());
		JPanel p = new JPanel(new GridBagLayout());
		String[] labels = { "name", "driver", "url", "user", "password" };
		JTextField[] fields = { name, driver, url, user, pwd };
		for (int i = 0; i < labels.length; i++) {
			p.add(new JLabel(mm.getMessage("dialogdatasource." + labels[i])), GM.getGBC(i, 0));
			p.add(fields[i], GM.getGBC(i, 1, true));
		}
		while (true) {
			int option = JOptionPane.showConfirmDialog(this, p, getTitle(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);
			if (option != JOptionPane.OK_OPTION) {
				return null;
			}
			String n = name.getText().trim();
			if (!StringUtils.isValidString(n)) {
				GM.messageDialog(this, mm.getMessage("dialogdatasource.emptyname"));
				continue;
			}
			DataSource other = model.getDataSource(n);
			if (other != null && other.getDBConfig() != db && !n.equals(db.getName())) {
				GM.messageDialog(this, mm.getMessage("dialogdatasource.existname", n));
				continue;
			}
			db.setName(n);
			db.setDriver(driver.getText().trim());
			db.setUrl(url.getText().trim());
			db.setUser(user.getText());
			db.setPassword(new String(pwd.getPassword()));
			return db;
		}
	}
}
