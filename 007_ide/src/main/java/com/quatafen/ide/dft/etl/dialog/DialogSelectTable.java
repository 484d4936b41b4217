/*
 * Modal dialog for picking one step of an `EtlSteps` by name, skipping the step named
 * `currentName`. The list offers every `EnumTable` step and every `FromBase` step that has exactly
 * one key, where that key is an exported field. `load` fills the list before `rqInit` lays it out.
 * OK or a double-click accepts only a non-empty selection. Cancel or closing the window records
 * `CANCEL_OPTION`. The caller reads `getOption` and then `getSelectedTable` after the modal dialog
 * returns.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.etl.meta.EnumTable;
import com.quatafen.ide.dft.etl.meta.FromBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * 选择键值表的窗口
 *
 */
public class DialogSelectTable extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * 消息资源管理器
	 */
	static MessageManager dm = DftMessage.get();

	/**
	 * 是否确定 JOptionPane.OK_OPTION是确定 JOptionPane.CANCEL_OPTION是取消
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	/**
	 * 等待选择的表格
	 */
	JListEx listTable = new JListEx();

	JPanel jPanelButton = new JPanel();
	JButton jBOK = new JButton("确定");
	JButton jBCancel = new JButton("取消");

	/**
	 * The steps offered in the list; read only by `load`.
	 */
	EtlSteps es;

	/**
	 * 选择表窗口
	 * 
	 * @param es
	 *            表对象的列表
	 * @param currentName
	 *            当前表的名称
	 */
	public DialogSelectTable(EtlSteps es, String currentName) {
		super(GV.appFrame, "选择一个表名", true);
		try {
			this.es = es;
			load(currentName);
			rqInit();
			// The size grows with the configured column count above 12. Example: a count of 18
			// gives rate 1.5 and a 600 x 420 window; 12 or fewer keeps 400 x 280.
			double rate = 1;
			if (ConfigOptions.iColCount.intValue() > 12) {
				rate = ConfigOptions.iColCount.intValue() * 1f / 12;
			}
			this.setSize((int) (400 * rate), (int) (280 * rate));
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
			resetLangText();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	/**
	 * 设置窗口文本消息
	 */
	void resetLangText() {
		setTitle(dm.getMessage("dialogselecttable.title"));
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));
	}

	/**
	 * 判断表是否只有一个键且该键为对外字段
	 * 
	 * @param fb
	 * @return true,可以生成;false,不可以生成
	 */
	private boolean isValidSerial(FromBase fb) {
		// Zero keys or several keys both rule the step out.
		if (fb.countKeys() != 1)
			return false;
		String key = fb.getSingleKey();
		return fb.isFieldExport(key);
	}

	/**
	 * 初始化表名列表，跳过当前表
	 */
	private void load(String currentName) {
		int size = es.size();
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < size; i++) {
			Step tmp = es.get(i);
			// The step being edited is left out, so it cannot be chosen as its own lookup table.
			if (tmp.getName().equals(currentName)) {
				continue;
			}
			// Any other kind of step is never listed.
			if (tmp instanceof FromBase) {
				if (isValidSerial((FromBase) tmp)) {
					names.add(tmp.getName());
				}
			} else if (tmp instanceof EnumTable) {
				names.add(tmp.getName());
			}
		}
		listTable.x_setData(names, names);
		// Preselects the first name. When the list is empty nothing is selected, and `ok` then
		// shows the empty-tables message.
		listTable.setSelectedIndex(0);
		listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double-click on a name takes the same path as the OK button, including the
				// empty-selection check.
				if (e.getClickCount() == 2)
					ok();
			}
		});
	}

	/**
	 * 初始化窗口组件
	 * 
	 * @throws Exception
	 */
	private void rqInit() throws Exception {
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == jBOK) {
					ok();
				} else if (obj == jBCancel) {
					cancel();
				}
			}
		};
		jPanelButton.setLayout(new VFlowLayout());
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBOK.setMnemonic('O');

		jBCancel.setText("取消(C)");
		jBCancel.addActionListener(al);
		jBCancel.setMnemonic('C');

		jPanelButton.add(jBOK, null);
		jPanelButton.add(jBCancel, null);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window sets m_option to CANCEL_OPTION.
				this_windowClosing(e);
			}
		});

		getContentPane().add(new JScrollPane(listTable), BorderLayout.CENTER);
		getContentPane().add(jPanelButton, BorderLayout.EAST);

		// The window's close button does not dispose the dialog itself; the listener above does
		// that after recording the option.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setModal(true);
	}

	/**
	 * 返回关闭窗口方式
	 * 
	 * @return JOptionPane.OK_OPTION(确定),JOptionPane.CANCEL_OPTION(取消)
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 点击取消按钮时触发
	 */
	void cancel() {
		// Cancel sets m_option to CANCEL_OPTION.
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * 返回选择表的名称
	 */
	public String getSelectedTable() {
		// Returns null when nothing is selected, so it is only meaningful after `getOption`
		// returns `OK_OPTION`.
		return (String) listTable.getSelectedValue();
	}

	/**
	 * 点击确定按钮时触发
	 */
	void ok() {
		try {
			String t = getSelectedTable();
			// An empty or missing selection keeps the dialog open and `m_option` unchanged.
			if (!StringUtils.isValidString(t)) {
				JOptionPane.showMessageDialog(this, dm
						.getMessage("dialogselecttable.emptytables"));
				return;
			}
			GM.setWindowDimension(this);
			m_option = JOptionPane.OK_OPTION;
			dispose();
		} catch (Throwable t) {
			GM.showException(t);
		}
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}
}
