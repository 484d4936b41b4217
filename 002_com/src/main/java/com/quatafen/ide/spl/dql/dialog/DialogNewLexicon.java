/*
 * A modal dialog that lists the given table names in a TableSelectName, lets the user check some,
 * and on OK keeps the checked names for getTableNames. The whole UI is built inside the
 * constructor's try, so a failure is shown and leaves a partly built dialog. Cancel and the window
 * close leave tables null. Only OK with at least one name checked sets tables and OK_OPTION.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Chooses tables of the logic metadata to add to a lexicon as table configurations.
 */
public class DialogNewLexicon extends JDialog {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * Created inside the constructor's try, so an exception from building it is shown instead of
	 * reaching the caller.
	 */
	private TableSelectName tableSelect;

	private JButton jBOK = new JButton();

	private JButton jBCancel = new JButton();

	private int option = JOptionPane.CLOSED_OPTION;

	private String[] tables;

	/**
	 * @param tableNames
	 *            the tables offered, those the lexicon has no configuration for
	 */
	public DialogNewLexicon(Vector<String> tableNames) {
		super(GVDql.appFrame, "", true);
		try {
			tableSelect = new TableSelectName(this, GCDql.TITLE_TABLE);
			JPanel panelButton = new JPanel(new VFlowLayout());
			jBOK.setText(mm.getMessage("public.ok"));
			jBOK.setMnemonic('O');
			jBCancel.setText(mm.getMessage("public.cancel"));
			jBCancel.setMnemonic('C');
			jBOK.addActionListener(new DialogNewLexicon_jBOK_actionAdapter(this));
			jBCancel.addActionListener(new DialogNewLexicon_jBCancel_actionAdapter(this));
			panelButton.add(jBOK);
			panelButton.add(jBCancel);
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(tableSelect, BorderLayout.CENTER);
			getContentPane().add(panelButton, BorderLayout.EAST);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					close();
				}
			});
			// The offered names are loaded only after the component is placed in the content pane.
			tableSelect.setNames(tableNames);
			setTitle(mm.getMessage("dialognewlexicon.title"));
			setSize(350, 400);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * The chosen tables, after OK.
	 */
	public String[] getTableNames() {
		return tables;
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBOK_actionPerformed(ActionEvent e) {
		String[] names = tableSelect.getSelectedNames();
		// An empty choice keeps the dialog open with tables and option unchanged; the message key
		// is the same one DialogLoadDB uses.
		if (names == null || names.length == 0) {
			JOptionPane.showMessageDialog(this, mm.getMessage("dialogloaddb.notable"));
			return;
		}
		tables = names;
		option = JOptionPane.OK_OPTION;
		close();
	}

	/**
	 * Cancel doesn't touch tables, so getTableNames stays null unless an earlier OK set it.
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		option = JOptionPane.CANCEL_OPTION;
		close();
	}
}
