/*
 * Shows a modal dialog that asks how to handle a name clash during a merge and reports the answer
 * to the caller. The constructor builds the components, then fills each label from message keys
 * using labels[0], labels[1], path, tableName and newName. The caller can preset the choices with
 * setType and setAll, opens the dialog, and after it closes reads getOption, getMergeType and
 * isAll. OK, Cancel and the window close box all pass the dialog to GMDql.setWindowDimension and
 * dispose it, but only OK changes option.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * 合并对话框
 * 
 */
public class DialogMergeOption extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes returned by getMergeType and taken by setType; setType treats any value other than
	 * TYPE_REP or TYPE_SKIP like TYPE_ADD.
	 */
	public static final byte TYPE_REP = 0;
	public static final byte TYPE_SKIP = 1;
	public static final byte TYPE_ADD = 2;
	JPanel buttonPanel = new JPanel();
	VFlowLayout buttonLayout = new VFlowLayout();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();
	JPanel centerPanel = new JPanel();
	VFlowLayout centerLayout = new VFlowLayout();
	JLabel mergeLabel = new JLabel();
	JLabel sameLabel = new JLabel();
	MessageManager msg = IdeDqlMessage.get();
	JRadioButton replaceRadio = new JRadioButton(msg.getMessage("dialogmergeoption.replace"));
	JLabel replaceLabel = new JLabel();
	JRadioButton skipRadio = new JRadioButton(msg.getMessage("dialogmergeoption.ignore"));
	JLabel skipLabel = new JLabel();
	JRadioButton addRadio = new JRadioButton();
	JLabel addLabel = new JLabel();
	JCheckBox forAllCheck = new JCheckBox(msg.getMessage("dialogmergeoption.forall"));
	/**
	 * Prefixed to each explanation label so its text starts further right than the radio button
	 * above it.
	 */
	private final String indent = "        "; //$NON-NLS-1$
	ButtonGroup mergeGroup = new ButtonGroup();

	/**
	 * Stays CLOSED_OPTION after Cancel or the window close box; only the OK handler sets it to
	 * OK_OPTION.
	 */
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * 合并对话框
	 */
	public DialogMergeOption(String[] labels, String path, String tableName, String newName) {
		// labels needs at least two entries: labels[0] is read here, outside the try, so an empty
		// array throws out of the constructor, while a missing labels[1] fails inside the try and
		// is shown through GMDql.showException instead.
		super(GVDql.appFrame, IdeDqlMessage.get().getMessage("dialogmergeoption.title", labels[0]), true);
		try {
			initComponents();
			addRadio.setText(IdeDqlMessage.get().getMessage("dialogmergeoption.remainboth", labels[1]));
			mergeLabel.setText(msg.getMessage("dialogmergeoption.mergeing", labels[0], path));
			sameLabel.setText(msg.getMessage("dialogmergeoption.labelsame", labels[0], labels[1], tableName));
			replaceLabel.setText(indent + msg.getMessage("dialogmergeoption.labelreplace", labels[1], labels[0], labels[1]));
			skipLabel.setText(indent + msg.getMessage("dialogmergeoption.labelskip", labels[1], labels[0], labels[1]));
			

			addLabel.setText(indent + msg.getMessage("dialogmergeoption.labeladd", labels[1], tableName, newName));
			initExtra();
			if (GMDql.isChineseLanguage()) {
				setSize(470, 280);
			} else {
				setSize(650, 280);
			}
			// The keep-both radio and its label get their text but are then hidden, so the user
			// sees only replace and skip; setType can still select the hidden radio.
			addLabel.setVisible(false);
			addRadio.setVisible(false);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);

		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	private void initExtra() {
	}

	/**
	 * 是否单击了确定按钮
	 * 
	 * @return
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 获得合并方式
	 * @return
	 */
	public byte getMergeType() {
		// Skip is tested first, then replace; when neither is selected the answer is TYPE_ADD, so
		// with the default selection this returns TYPE_REP (0).
		if (skipRadio.isSelected()) {
			return TYPE_SKIP;
		} else if (replaceRadio.isSelected()) {
			return TYPE_REP;
		} else {
			return TYPE_ADD;
		}
	}

	/**
	 * 设置合并方式
	 * @param type
	 */
	public void setType(byte type) {
		// Selecting a radio deselects the others in mergeGroup; for example setType((byte) 5)
		// selects the hidden keep-both radio and getMergeType then returns TYPE_ADD (2).
		switch (type) {
		case TYPE_REP:
			replaceRadio.setSelected(true);
			break;
		case TYPE_SKIP:
			skipRadio.setSelected(true);
			break;
		default:
			addRadio.setSelected(true); 
		}
	}

	/**
	 * 是否需要将选项应用于备选窗格中的所有选定项
	 * @return
	 */
	public boolean isAll() {
		return forAllCheck.isSelected();
	}

	public void setAll(boolean all) {
		forAllCheck.setSelected(all);
	}

	private void initComponents() throws Exception {
		centerPanel.setLayout(centerLayout);
		buttonPanel.setLayout(buttonLayout);
		okButton.setMnemonic('O');
		okButton.setText(msg.getMessage("button.ok"));
		okButton.addActionListener(new DialogMergeOption_jBOK_actionAdapter(this));
		cancelButton.setMnemonic('C');
		cancelButton.setText(msg.getMessage("button.cancel"));
		cancelButton.addActionListener(new DialogMergeOption_jBCancel_actionAdapter(this));
		addWindowListener(new DialogMergeOption_this_windowAdapter(this));
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(mergeLabel, null);
		centerPanel.add(sameLabel, null);
		centerPanel.add(replaceRadio, null);
		centerPanel.add(replaceLabel, null);
		centerPanel.add(skipRadio, null);
		centerPanel.add(skipLabel, null);
		centerPanel.add(addRadio, null);
		centerPanel.add(addLabel, null);
		// An empty panel is added between the merge choices and the for-all checkbox to separate
		// them.
		centerPanel.add(new JPanel(), null);
		centerPanel.add(forAllCheck, null);
		mergeGroup.add(replaceRadio);
		mergeGroup.add(skipRadio);
		mergeGroup.add(addRadio);
		// Replace is the default, so a caller that never calls setType gets TYPE_REP when the user
		// just presses OK.
		replaceRadio.setSelected(true);
	}

	/**
	 * option is set before dispose so that the caller, which resumes once the modal dialog closes,
	 * sees OK_OPTION.
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		option = JOptionPane.OK_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

}
