/*
 * Provides an abstract Swing panel for editing one TableVisibility: its name, a visibility mode (0
 * invisible, 1 visible, 2 visible under a filter), the filter text and, through a nested
 * PanelFieldVisibility, its invisible fields. setTableVisibility copies the model into the widgets
 * while the updating flag is set, so listeners stay quiet during loading. After loading, each user
 * edit goes through fireDataChanged to the subclass's dataChanged. Name edits are written to the
 * model at once and call the subclass's changeTableName. The other values reach the model only in
 * save, and the name listener uses the model set by setTableVisibility, so that call has to come
 * before editing.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Subclasses supply dataChanged, which reports user edits, and changeTableName, which runs on each
 * name edit while getOldTableName still holds the previous name.
 */
public abstract class PanelTableVisibility extends JPanel implements
		IPanelDql {
	private static final long serialVersionUID = 1L;

	private JLabel lblTableName = new JLabel();
	private JTextField tfTableName = new JTextField();
	private JLabel lblTableVisible = new JLabel(GCDql.TITLE_TABLE_VISIBLE);
	private MessageManager msg = IdeDqlMessage.get();
	private JRadioButton rbVisible = new JRadioButton(msg
			.getMessage("paneltablevisibility.visible"));
	private JRadioButton rbInvisible = new JRadioButton(msg
			.getMessage("paneltablevisibility.invisible"));
	private JRadioButton rbCondVisible = new JRadioButton(msg
			.getMessage("paneltablevisibility.condvisible"));
	private JTextField tfFilter = new JTextField();
	/**
	 * The anonymous subclass sends field-panel edits through fireDataChanged, so they are muted
	 * while updating is true, like this panel's own edits.
	 */
	private PanelFieldVisibility panelFieldVisibility = new PanelFieldVisibility() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			fireDataChanged();
		}
	};

	private LogicMetaData logicMetaData;

	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * The finally block resets updating to false even if building the UI throws.
	 */
	public PanelTableVisibility() {
		try {
			updating = true;
			initUI();
		} finally {
			updating = false;
		}
	}

	public abstract void dataChanged();

	/**
	 * While true, fireDataChanged and the name listener return at once; it is set only while code,
	 * not the user, fills the widgets.
	 */
	private boolean updating = false;
	/**
	 * Holds the names of the other tables in the same Visibility, rebuilt on every
	 * setTableVisibility and used only for the duplicate-name check.
	 */
	private ArrayList existingNames = new ArrayList();
	private TableVisibility tableVisibility;

	/**
	 * A mode outside 0 to 2 matches no case, so the radio selection and filter enabled state from
	 * the previous load stay as they were. For example, mode 2 with filter "x>1" selects
	 * rbCondVisible, enables the filter field and shows "x>1".
	 */
	public void setTableVisibility(TableVisibility tv, Visibility vis,
			Vector fields) {
		tableVisibility = tv;
		oldTableName = tableVisibility.getName();
		try {
			existingNames.clear();
			updating = true;
			tfTableName.setText(tv.getName());
			// Clearing first leaves the filter field empty for modes 0 and 1.
			tfFilter.setText(null);
			// 0: invisible, 1: visible, 2: conditionally visible
			switch (tv.isVisible()) {
			case 0:
				rbInvisible.setSelected(true);
				tfFilter.setEnabled(false);
				break;
			case 1:
				rbVisible.setSelected(true);
				tfFilter.setEnabled(false);
				break;
			case 2:
				rbCondVisible.setSelected(true);
				tfFilter.setEnabled(true);
				tfFilter.setText(tv.getFilter());
				break;
			}
			panelFieldVisibility.setInvisibleFieldList(tv
					.getInvisibleFieldList(), fields);
			List<TableVisibility> list = vis.getTableVisibilityList();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// The current table is skipped by identity, not by name, so another entry that
					// happens to have an equal name is still added.
					TableVisibility tmp = list.get(i);
					if (tmp == tv) { // 不需要检测自己的名字
						continue;
					}
					existingNames.add(tmp.getName());
				}
			}

		} finally {
			updating = false;
		}
	}

	/**
	 * No validation happens here and it always returns true. The stored name is trimmed, and
	 * isValidData checks the trimmed text.
	 */
	public boolean save() {
		tableVisibility.setName(GMDql.trimName(tfTableName.getText()));
		// The filter stays null unless the conditional mode is selected, so switching to visible
		// or invisible drops any filter text on save.
		String filter = null;
		if (rbVisible.isSelected()) {
			tableVisibility.setVisibile((byte) 1);
		} else if (rbInvisible.isSelected()) {
			tableVisibility.setVisibile((byte) 0);
		} else if (rbCondVisible.isSelected()) {
			tableVisibility.setVisibile((byte) 2);
			filter = tfFilter.getText();
		}
		tableVisibility.setFilter(filter);
		tableVisibility.setInvisibleFieldList(panelFieldVisibility
				.getInvisibleFieldList());
		return true;
	}

	public TableVisibility getTableVisibility() {
		return tableVisibility;
	}

	private String oldTableName;

	public String getOldTableName() {
		return oldTableName;
	}

	public abstract boolean changeTableName();

	public boolean addRow() {
		return getFieldPanel().addRow();
	}

	public boolean removeRow() {
		return getFieldPanel().removeRow();
	}

	public boolean rowUp() {
		return getFieldPanel().rowUp();
	}

	public boolean rowDown() {
		return getFieldPanel().rowDown();
	}

	/**
	 * Runs the checks in order and shows only the first failing message. The empty check looks at
	 * the raw text, while the duplicate check compares GMDql.trimName of it with existingNames. A
	 * filter is required only in conditional mode, and the nested field panel has the last word.
	 */
	public boolean isValidData() {
		String name = tfTableName.getText();
		if (!StringUtils.isValidString(name)) {
			JOptionPane.showMessageDialog(GVDql.appFrame, msg
					.getMessage("paneltablevisibility.emptytablename"));
			return false;
		}
		if (existingNames.contains(GMDql.trimName(name))) {
			JOptionPane.showMessageDialog(GVDql.appFrame, msg.getMessage(
					"paneltablevisibility.existtablename", name));
			return false;
		}
		if (rbCondVisible.isSelected() && !StringUtils.isValidString(tfFilter.getText())) {
			JOptionPane.showMessageDialog(GVDql.appFrame, msg
					.getMessage("paneltablevisibility.emptyfilter"));
			return false;
		}
		return panelFieldVisibility.isValidData();
	}

	private IPanelDql getFieldPanel() {
		return panelFieldVisibility;
	}

	/**
	 * Ensures that only user edits reach dataChanged, not widget changes made while loading.
	 */
	private void fireDataChanged() {
		if (updating) {
			return;
		}
		dataChanged();
	}

	private void initUI() {
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbVisible);
		bg.add(rbInvisible);
		bg.add(rbCondVisible);
		// Visible is the default mode until a model is loaded.
		rbVisible.setSelected(true);
		lblTableName.setText(GCDql.TITLE_TABLE_NAME);
		this.setLayout(new BorderLayout());

		JPanel panelMain = new JPanel();
		this.add(panelMain, BorderLayout.CENTER);
		panelMain.setLayout(new GridBagLayout());

		panelMain.add(lblTableName, GMDql.getGBC(1, 1));
		GridBagConstraints gbc = GMDql.getGBC(1, 2, true);
		gbc.gridwidth = 4;
		panelMain.add(tfTableName, gbc);
		panelMain.add(lblTableVisible, GMDql.getGBC(2, 1));
		panelMain.add(rbVisible, GMDql.getGBC(2, 2));
		panelMain.add(rbInvisible, GMDql.getGBC(2, 3));
		panelMain.add(rbCondVisible, GMDql.getGBC(2, 4));
		panelMain.add(tfFilter, GMDql.getGBC(2, 5, true));
		panelMain.add(new JLabel(GCDql.TITLE_INVISIBLE_FIELD), GMDql.getGBC(3,
				1));
		// The field panel spans five columns, which is wider than any row above it.
		gbc = GMDql.getGBC(4, 1, true, true);
		gbc.gridwidth = 5;
		panelMain.add(panelFieldVisibility, gbc);
		tfTableName.getDocument().addDocumentListener(
				new DocumentListener() {
					public void insertUpdate(DocumentEvent e) {
						nameChanged();
					}

					public void removeUpdate(DocumentEvent e) {
						nameChanged();
					}

					public void changedUpdate(DocumentEvent e) {
						nameChanged();
					}

					private void nameChanged() {
						if (updating) {
							return;
						}
						String t = tfTableName.getText();
						// The untrimmed name is written to the model on every edit, before
						// changeTableName runs. oldTableName is set to the new text after it runs.
						tableVisibility.setName(tfTableName.getText());
						// The boolean result is ignored, so the name already written to the model
						// stays whatever changeTableName returns.
						changeTableName();
						oldTableName = t;
						fireDataChanged();
					}
				});
		// 添加监听
		rbVisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// Disabling keeps the text on screen, but save will not store it in these modes.
				tfFilter.setEnabled(false);
				fireDataChanged();
			}
		});
		rbInvisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tfFilter.setEnabled(false);
				fireDataChanged();
			}
		});
		rbCondVisible.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tfFilter.setEnabled(true);
				fireDataChanged();
			}
		});
		tfFilter.addKeyListener(new KeyAdapter() {
			// Catches typed edits only; text set by the dialog below fires its own change.
			public void keyReleased(KeyEvent arg0) {
				fireDataChanged();
			}
		});
		tfFilter.addMouseListener(new MouseAdapter() {
			// Only a left-button double click opens the modal text dialog; if it is closed without
			// OK, the filter is left unchanged.
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1) {
					return;
				}
				if (e.getClickCount() != 2) {
					return;
				}
				DialogInputText dit = new DialogInputText(GVDql.appFrame, true);
				dit.setText(tfFilter.getText());
				dit.setVisible(true);
				if (dit.getOption() == JOptionPane.OK_OPTION) {
					tfFilter.setText(dit.getText());
					fireDataChanged();
				}
			}
		});
	}

}
