/*
 * Modal dialog for editing an expression text, with a list of field names to the right of it. The
 * caller sets the text and the fields with setExp and setFields, shows the dialog, then reads
 * getOption and getExp. A double click on a field inserts its name into the text at the caret. OK
 * and Cancel only record which button closed the dialog. The text is not checked, so getExp
 * returns it exactly as typed, whichever way the dialog ended.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * Edits an expression over fields: a double click on a field puts its name at the caret.
 */
public class DialogExpEditor extends JDialog {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JTextArea expArea = new JTextArea();

	private JList fieldList = new JList();

	private JButton jBOK = new JButton();

	private JButton jBCancel = new JButton();

	/**
	 * CLOSED_OPTION until a button is pressed. Closing the window through its close box keeps this
	 * value.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	public DialogExpEditor() {
		super(GVDql.appFrame, "", true);
		try {
			initUI();
			setTitle(mm.getMessage("dialogexpeditor.title"));
			setSize(500, 350);
			GMDql.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception ex) {
			// A failure while building is shown to the user rather than thrown, and the dialog
			// object is still returned.
			GMDql.showException(this, ex);
		}
	}

	public int getOption() {
		return option;
	}

	public void setExp(String exp) {
		// A null expression is shown as empty text. getExp then returns an empty string, never
		// null.
		expArea.setText(exp == null ? "" : exp);
	}

	public String getExp() {
		return expArea.getText();
	}

	/**
	 * The fields offered for the expression.
	 */
	public void setFields(Vector<String> fields) {
		// A null list of fields shows an empty list, so a double click then finds nothing to
		// insert.
		fieldList.setListData(fields == null ? new Vector<String>() : fields);
	}

	private void initUI() {
		JPanel panelButton = new JPanel(new VFlowLayout());
		jBOK.setText(mm.getMessage("public.ok"));
		jBOK.setMnemonic('O');
		jBCancel.setText(mm.getMessage("public.cancel"));
		jBCancel.setMnemonic('C');
		// OK does no parsing or checking of the expression. It only marks the result as OK before
		// closing.
		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				option = JOptionPane.OK_OPTION;
				close();
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				option = JOptionPane.CANCEL_OPTION;
				close();
			}
		});
		panelButton.add(jBOK);
		panelButton.add(jBCancel);
		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click inserts. A single click just selects the field, and nothing
				// happens when no field is selected.
				if (e.getClickCount() == 2) {
					Object field = fieldList.getSelectedValue();
					if (field != null) {
						// replaceSelection inserts the name at the caret, overwriting any text
						// that is selected there.
						expArea.replaceSelection(field.toString());
						// Focus goes back to the text area, so typing can go on right after the
						// inserted name.
						expArea.requestFocusInWindow();
					}
				}
			}
		});
		JPanel panelExp = new JPanel(new BorderLayout());
		panelExp.add(new JLabel(mm.getMessage("dialogexpeditor.exp")), BorderLayout.NORTH);
		expArea.setLineWrap(true);
		panelExp.add(new JScrollPane(expArea), BorderLayout.CENTER);
		JPanel panelFields = new JPanel(new BorderLayout());
		panelFields.add(new JLabel(mm.getMessage("dialogexpeditor.fields")), BorderLayout.NORTH);
		panelFields.add(new JScrollPane(fieldList), BorderLayout.CENTER);
		// The expression is on the left and the fields are on the right, with the divider starting
		// 300 pixels in.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, panelExp, panelFields);
		split.setDividerLocation(300);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(panelButton, BorderLayout.EAST);
		// The window's own close does nothing by itself. Closing is left to the adapter that is
		// added next.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new DialogExpEditor_this_windowAdapter(this));
	}

	private void close() {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		// Closing through the close box does not touch option, so it stays CLOSED_OPTION unless a
		// button already set it.
		close();
	}
}
