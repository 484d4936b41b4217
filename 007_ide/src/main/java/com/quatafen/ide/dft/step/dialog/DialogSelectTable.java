package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 选择表对话框
 *
 */
public class DialogSelectTable extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	/**
	 * 对话框选项. 0-确定, 2-取消
	 */
	private int m_option = -1;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	// 取消按钮
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("表名");
	JTextField tfName = new JTextField();

	// 表列表
	JList<String> listTables = new JList<String>();

	public DialogSelectTable(String title) {
		super(GV.appFrame, title, true);
		try {
			rqInit();
			// Must follow rqInit, because listTables gets its data only after the listener and
			// scroll pane are set up.
			refreshTables();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * Returns the last table clicked. The field is read-only, so this is always a list entry or
	 * empty.
	 */
	public String getTable() {
		return tfName.getText();
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
	}

	/**
	 * 初始化界面
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});// addWindowListener()

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		tfName.setEditable(false);

		panelCenter.add(new JScrollPane(listTables),
				GM.getGBC(2, 2, true, true));
		listTables.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listTables.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent arg0) {
				// A cleared selection keeps the previous name instead of blanking it.
				String selected = listTables.getSelectedValue();
				if (selected != null) {
					tfName.setText(selected.toString());
				}
			}
		});
		// 按钮
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	/**
	 * Loads table names for the data source that is active when the dialog is built. It is not
	 * refreshed afterwards.
	 */
	private void refreshTables() {
		String[] tableNames = null;
		String db = IdeUtil.getActiveConnection();
		tableNames = IdeUtil.listDBTables(db);
		listTables.setListData(tableNames);
	}

	void jBOK_actionPerformed() {
		String table = tfName.getText();
		// An empty name keeps the dialog open.
		if (!StringUtils.isValidString(table)) {
			GM.showException(mm.getMessage("DialogSelectTable.emptyTable"));
			return;
		}
		GM.setWindowDimension(this);
		m_option = 0;
		dispose();
	}// jBOK_actionPerformed()

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = 2; // 取消
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}// actionPerformed()

}
