/*
 * Shows a modal dialog that collects a name and one or more aggregation word types for a new field
 * dictionary word. The selector is filled from GMDql.getDispAggrWordTypes, and the dialog handles
 * its own buttons as their ActionListener. OK is accepted only when the name is a valid string and
 * the selector has no empty selection; the selected display names are then turned into integer
 * codes with GMDql.getAggrWordType and stored in aggrTypes before option becomes OK_OPTION. The
 * caller reads getOption first, then getNames and getAggrTypes.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 创建字段字典词对话框
 * 
 */
public class DialogNewFieldWord extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private MessageManager msg = IdeDqlMessage.get();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private TableSelectName aggrTypeSelect = new TableSelectName(this);
	private JLabel nameLabel = new JLabel(msg.getMessage("dialognewfieldword.fieldwordname"));
	private JTextField nameField = new JTextField();
	/**
	 * Starts as CANCEL_OPTION, and Cancel or the close box leave it so; it becomes OK_OPTION only
	 * after the checks in actionPerformed pass.
	 */
	private int option = JOptionPane.CANCEL_OPTION;
	/**
	 * Null until OK succeeds; it then holds one code per selected name, in the order
	 * getSelectedNames returned them.
	 */
	private int[] aggrTypes;

	/**
	 * 新建字段字典词对话框
	 */
	public DialogNewFieldWord() {
		super(GVDql.appFrame, IdeDqlMessage.get().getMessage("dialognewfieldword.title"), true);
		try {
			initLayout();
			aggrTypeSelect.setNames(GMDql.getDispAggrWordTypes());
			setSize(450, 300);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GMDql.showException(this, e);
		}
	}

	/**
	 * 获取选择选项，有JOptionPane.OK_OPTION和JOptionPane.CANCEL_OPTION
	 * 
	 * @return int
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 获取输入的名称
	 * 
	 * @return String
	 */
	public String getNames() {
		return nameField.getText();
	}

	/**
	 * 获取选择的聚合词类型
	 * 
	 * @return int[]
	 */
	public int[] getAggrTypes() {
		return aggrTypes;
	}

	/**
	 * 初始化窗口布局
	 */
	private void initLayout() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(VFlowLayout.TOP);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(msg.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(msg.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');
		getContentPane().add(panelEast, BorderLayout.EAST);
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(nameLabel, GMDql.getGBC(1, 1));
		panelCenter.add(nameField, GMDql.getGBC(1, 2, true));
		nameField.setToolTipText(msg.getMessage("dialognewfieldword.nametip"));
		GridBagConstraints gbc = GMDql.getGBC(2, 1, true, true);
		// A gridwidth of 2 makes the type selector span two grid columns below the name row.
		gbc.gridwidth = 2;
		panelCenter.add(aggrTypeSelect, gbc);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		// Closing the window goes through close() just like Cancel, so option stays CANCEL_OPTION.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/**
	 * 关闭窗口
	 */
	private void close() {
		// Shared by OK, Cancel and the close box, so every exit path saves the window dimensions
		// before disposing.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 按钮动作
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		// An event with no source matches neither button and is ignored.
		if (c == null) {
			return;
		}
		if (c.equals(okButton)) {
			// A name that fails StringUtils.isValidString shows a message and returns, leaving the
			// dialog open so the user can correct it.
			if (!StringUtils.isValidString(nameField.getText())) {
				JOptionPane.showMessageDialog(this,
						msg.getMessage("dialognewfieldword.emptyname"));
				return;
			}
			String[] aggrNames = aggrTypeSelect.getSelectedNames();
			// An empty selection shows a message and returns, so option stays CANCEL_OPTION and
			// the dialog stays open.
			if (aggrNames != null && aggrNames.length == 0) {
				JOptionPane.showMessageDialog(this,
						msg.getMessage("dialognewfieldword.aggrtype"));
				return;
			}
			// Each selected display name is mapped to its code at the same index; for example, two
			// selected names give an array of two codes in selection order.
			aggrTypes = new int[aggrNames.length];
			for (int i = 0; i < aggrTypes.length; i++) {
				aggrTypes[i] = GMDql.getAggrWordType(aggrNames[i]);
			}
			// option is set only after aggrTypes is filled, so a caller that sees OK_OPTION also
			// gets the codes.
			option = JOptionPane.OK_OPTION;
			close();
		} else if (c.equals(cancelButton)) {
			close();
		}
	}
}
