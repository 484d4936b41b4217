/*
 * Modal dialog for editing named parameters with values in a three-column table of index, name and
 * value. A caller fills it with setParameters, shows it, then reads getOption and, after OK,
 * getParameters, which rebuilds the name and value lists row by row from the table. Add appends a
 * row with a new name based on arg, Delete removes the selected rows, and OK closes the dialog
 * only once the name column passes its check.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 参数设置对话框
 *
 */
public class DialogParameter extends JDialog {
	private static final long serialVersionUID = -5914887641723520230L;

	/**
	 * 消息管理
	 */
	static MessageManager mm = DftMessage.get();

	/**
	 * 保存操作按钮类型的变量
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton(); // 确定
	JButton jBCancel = new JButton(); // 取消
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JButton add, delete;

	JLabel labelParams = new JLabel("参数"); // 参数

	/**
	 * Column positions in tableParams: COL_INDEX is set as the index column in rqInit, and
	 * getParameters reads names and values from COL_NAME and COL_VALUE.
	 */
	int COL_INDEX = 0;
	int COL_NAME = 1;
	int COL_VALUE = 2;
	JTableEx tableParams = new JTableEx(mm
			.getMessage("dialogparameter.tableparams"));
	JScrollPane spParams = new JScrollPane(tableParams);

	/**
	 * 参数设置对话框
	 */
	public DialogParameter() {
		super(GV.appFrame, "参数设置", true);
		try {
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 获取选择的按钮类型
	 * 
	 * @return int--0：OK；2：Cancel
	 */
	public int getOption() {
		// Stays CLOSED_OPTION when the window is closed from the title bar, because windowClose
		// does not set it; OK and Cancel set OK_OPTION (0) and CANCEL_OPTION (2).
		return m_option;
	}

	/**
	 * 设置参数
	 * 
	 * @param names
	 *            ArrayList
	 * @param values
	 *            ArrayList
	 */
	public void setParameters(ArrayList<String> names, ArrayList<String> values) {
		// Pairs names with values by position, and null names adds nothing. When values is
		// shorter, the loop stops at the first name with no value, so three names and two values
		// give two rows. Each row starts with 0 in the index column.
		if (names != null) {
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				if (i > values.size() - 1) {
					return;
				}
				String value = values.get(i);
				tableParams.addRow(new Object[] { new Integer(0), name, value });
			}
		}
	}

	/**
	 * 获取参数
	 * 
	 * @return
	 * 		Object[0]：参数名称ArrayList Object[1]：对应每一个参数的值ArrayList
	 */
	public Object[] getParameters() {
		tableParams.acceptText();
		int rows = tableParams.getRowCount();
		if (rows > 0) {
			ArrayList<String> pNames = new ArrayList<String>();
			ArrayList<String> pValues = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				// Cells are cast to String, so every name and value cell must hold a String or
				// null.
				String name = (String) tableParams.getValueAt(r, COL_NAME);
				String value = (String) tableParams.getValueAt(r, COL_VALUE);
				pNames.add(name);
				pValues.add(value);
			}
			return new Object[] { pNames, pValues };
		}
		// Returns null rather than empty lists when the table has no rows, so callers must check
		// for null.
		return null;
	}

	/**
	 * 重置语言
	 */
	private void resetLangText() {
		setTitle(mm.getMessage("dialogparameter.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		labelParams.setText(mm.getMessage("label.params"));
	}

	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		// One listener serves all four buttons and chooses its action by the event source.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == add) {
					// Collects the current names so getNewName can pick an arg-based name against
					// them; the new row gets an empty value.
					ArrayList<String> existNames = new ArrayList<String>();
					for (int r = 0; r < tableParams.getRowCount(); r++) {
						String tmp = (String) tableParams
								.getValueAt(r, COL_NAME);
						existNames.add(tmp);
					}
					String arg = StringUtils.getNewName("arg", existNames);
					tableParams.addRow(new Object[] { new Integer(0), arg, "" });
				} else if (src == delete) {
					tableParams.deleteSelectedRows();
				} else if (src == jBOK) {
					jBOK_actionPerformed();
				} else if (src == jBCancel) {
					jBCancel_actionPerformed();
				}
			}
		};

		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		// resetLangText replaces these captions, because the constructor calls it after rqInit.
		jBOK.setText("确定(O)");// 确定(O)
		jBOK.addActionListener(al);

		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");// 取消(C)
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		panelCenter.add(labelParams, GM.getGBC(1, 1));
		add = IdeUtil.createButton("Add", mm.getMessage("button.add"), al);
		delete = IdeUtil.createButton("Delete", mm.getMessage("button.delete"), al);

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spParams, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);

		tableParams.setIndexCol(COL_INDEX);
	}

	void jBOK_actionPerformed() {
		// Returns while the dialog is still open and m_option is unchanged when the name column
		// fails its check.
		if (!tableParams.checkColumnData(COL_NAME, mm
				.getMessage("label.name"))) {
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 响应操作
	 */
	public void actionPerformed(ActionEvent e) {
		// Any source other than jBOK is handled as Cancel, and a source that is not a JButton
		// throws ClassCastException.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else { // jBCancel
			jBCancel_actionPerformed();
		}
	}
}
