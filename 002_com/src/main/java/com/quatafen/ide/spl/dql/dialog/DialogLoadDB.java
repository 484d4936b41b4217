/*
 * A modal dialog that reads the data source's connection metadata to list its schemas and, for the
 * selected schema, its tables and views, and lets the user check some of them. The constructor
 * takes the connection and calls loadSchemas, which fills the schema combo and then calls
 * loadTables once. After that, a change of schema reloads the table list through the combo
 * listener made in initUI. The loading flag, shared by these methods, mutes that listener while
 * the combo is rebuilt. OK keeps the checked names in tables only when at least one is checked.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Chooses the tables of a database to load into the metadata: a schema, then its tables and
 * views.
 */
public class DialogLoadDB extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private DataSource ds;

	/**
	 * Taken from the data source's session in the constructor; this dialog reads metadata through
	 * it and does not close it.
	 */
	private Connection con;

	private JComboBox schemaCombo = new JComboBox();

	private TableSelectName tableSelect = new TableSelectName(this, mm.getMessage("dialogloaddb.table"));

	private JCheckBox stopCheck = new JCheckBox(mm.getMessage("dialogloaddb.stoponerror"));

	private JButton okButton = new JButton();

	private JButton cancelButton = new JButton();

	private int option = JOptionPane.CLOSED_OPTION;

	private String[] tables = null;

	/**
	 * True only while loadSchemas rebuilds the combo, so the ActionEvents fired by removeAllItems,
	 * addItem and setSelectedIndex don't each start a table reload.
	 */
	private boolean loading = false;

	/**
	 * @param ds
	 *            the database
	 * @param existNames
	 *            names of tables the metadata already has; they are marked in the list
	 */
	public DialogLoadDB(DataSource ds, Vector<String> existNames) {
		super(GVDql.appFrame, "", true);
		this.ds = ds;
		// initUI runs first so the combo and its listener exist before loadSchemas fills them. Any
		// failure here, including getting the session, is shown, and the dialog is still built,
		// possibly without schemas or tables.
		try {
			initUI();
			tableSelect.setExistNames(existNames);
			setTitle(mm.getMessage("dialogloaddb.title", ds.getName()));
			setSize(500, 450);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
			con = (Connection) ds.getDBSession().getSession();
			loadSchemas();
		} catch (Throwable ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * The chosen schema; null when the database has none or none is chosen.
	 */
	public String getSchema() {
		Object o = schemaCombo.getSelectedItem();
		// The blank item added for a database without schemas maps to null here, and JDBC
		// getTables treats a null schema as no schema filter.
		if (o == null || !StringUtils.isValidString(o.toString())) {
			return null;
		}
		return o.toString();
	}

	/**
	 * The chosen tables, after OK.
	 */
	public String[] getTables() {
		return tables;
	}

	/**
	 * Whether the load stops at the first table that fails.
	 */
	public boolean isStop() {
		return stopCheck.isSelected();
	}

	private void loadSchemas() throws Exception {
		loading = true;
		try {
			DatabaseMetaData dmd = con.getMetaData();
			Vector<String> schemas = new Vector<String>();
			ResultSet rs = dmd.getSchemas();
			try {
				while (rs.next()) {
					schemas.add(rs.getString(1));
				}
			} finally {
				rs.close();
			}
			schemaCombo.removeAllItems();
			// A database that reports no schemas still gets one blank item, so the combo has a
			// selection and getSchema returns null.
			if (schemas.isEmpty()) {
				schemaCombo.addItem("");
			}
			for (int i = 0; i < schemas.size(); i++) {
				schemaCombo.addItem(schemas.get(i));
			}
			// Selects the schema whose name equals the login user, ignoring case; for example,
			// user "scott" selects schema "SCOTT". Index i matches the combo because the blank
			// item is added only when the list is empty. Without a match the first item added
			// stays selected.
			String user = dmd.getUserName();
			if (user != null) {
				for (int i = 0; i < schemas.size(); i++) {
					if (user.equalsIgnoreCase(schemas.get(i))) {
						schemaCombo.setSelectedIndex(i);
						break;
					}
				}
			}
		} finally {
			// Cleared in finally so a metadata failure can't leave the combo listener muted; only
			// on success does loadTables then run once for the final selection.
			loading = false;
		}
		loadTables();
	}

	private void loadTables() {
		try {
			DatabaseMetaData dmd = con.getMetaData();
			Vector<String> names = new Vector<String>();
			// A null catalog and the pattern "%" list every name in the selected schema, limited
			// to the TABLE and VIEW types.
			ResultSet rs = dmd.getTables(null, getSchema(), "%", new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					names.add(rs.getString("TABLE_NAME"));
				}
			} finally {
				rs.close();
			}
			tableSelect.setNames(names);
		} catch (Throwable ex) {
			GMDql.showException(this, ex);
		}
	}

	private void initUI() {
		JPanel panelEast = new JPanel(new VFlowLayout());
		okButton.setText(mm.getMessage("public.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(mm.getMessage("public.cancel"));
		cancelButton.setMnemonic('C');
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		panelEast.add(okButton);
		panelEast.add(cancelButton);

		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(new JLabel(mm.getMessage("dialogloaddb.schema")), GMDql.getGBC(1, 1));
		panelCenter.add(schemaCombo, GMDql.getGBC(1, 2, true));
		java.awt.GridBagConstraints gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(tableSelect, gbc);
		gbc = GMDql.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(stopCheck, gbc);
		schemaCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!loading) {
					loadTables();
				}
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelEast, BorderLayout.EAST);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			String[] names = tableSelect.getSelectedNames();
			// With nothing checked, the dialog stays open, option is unchanged, and tables keeps
			// its previous value, which is null if OK has not yet succeeded.
			if (names == null || names.length == 0) {
				JOptionPane.showMessageDialog(this, mm.getMessage("dialogloaddb.notable"));
				return;
			}
			tables = names;
			option = JOptionPane.OK_OPTION;
			close();
		} else if (e.getSource() == cancelButton) {
			option = JOptionPane.CANCEL_OPTION;
			close();
		}
	}
}
