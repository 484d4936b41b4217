/*
 * A modal dialog that reads a chosen source data file into a cursor and applies its rows to the
 * attach's table as an append, an update or a delete, by building expression text and evaluating
 * it in the given Context. The constructor lays out the components, groups the radio buttons and
 * wires the file button, then loads localized texts. When Execute runs, the file's cursor is bound
 * to the context parameter DATA, or to CURSOR and read in batches, and the expression from
 * getSPLExp is evaluated against it. getOption reports OK only after a successful run and CANCEL
 * after Close; closing the window leaves it at CLOSED.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * 用于维护数据的对话框
 *
 */
public class DialogData extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	/**
	 * Starts as CLOSED_OPTION; only a successful execute sets OK and only the Close button sets
	 * CANCEL, so callers can tell all three outcomes apart.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelFile = new JLabel("源数据文件");
	JTextField tfFile = new JTextField();
	JButton btFile = new JButton("选择");
	/**
	 * Read once when the field is initialized and used as the type panel's border title;
	 * resetLangText does not touch it.
	 */
	String labelType = new String(mm.getMessage("DialogData.labelType"));
	JRadioButton rbAppend = new JRadioButton("追加到附表");
	JRadioButton rbUpdate = new JRadioButton("更新到附表");
	JRadioButton rbDelete = new JRadioButton("从附表删除");
	JCheckBox cbInsertOnly = new JCheckBox("只处理插入");
	JCheckBox cbUpdateOnly = new JCheckBox("只处理更新");

	transient Context context;
	transient Attach attach;

	/**
	 * Any exception during setup is shown rather than thrown, so the caller still receives a
	 * dialog object even if building it failed partway.
	 */
	public DialogData(Context context, Attach attach) {
		super(GV.appFrame, "数据维护", true);
		try {
			this.context = context;
			this.attach = attach;
			init();
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBExecute, jBClose);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}

	private void resetLangText() {
		jBExecute.setText(mm.getMessage("button.execute"));
		jBClose.setText(mm.getMessage("button.close"));
		btFile.setText(mm.getMessage("button.select"));
		labelFile.setText(mm.getMessage("DialogData.file"));
		rbAppend.setText(mm.getMessage("DialogData.append"));
		rbUpdate.setText(mm.getMessage("DialogData.update"));
		rbDelete.setText(mm.getMessage("DialogData.delete"));
		cbInsertOnly.setText(mm.getMessage("DialogData.insertonly"));
		cbUpdateOnly.setText(mm.getMessage("DialogData.updateonly"));
		setTitle(mm.getMessage("DialogData.title"));
	}

	private void init() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

		jBExecute.setDefaultCapable(true);
		jBExecute.setMnemonic('E');
		jBExecute.addActionListener(this);
		jBClose.setMnemonic('C');
		jBClose.setDefaultCapable(false);
		jBClose.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// 文件面板
		panelCenter.add(labelFile, GM.getGBC(1, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(tfFile, GM.getGBC(1, 1, true));
		tmp.add(btFile, GM.getGBC(1, 2));
		panelCenter.add(tmp, GM.getGBC(1, 2, true));
		// 类型面板
		tmp = new JPanel(new GridBagLayout());
		tmp.add(rbAppend, GM.getGBC(1, 1, true));
		tmp.add(rbUpdate, GM.getGBC(1, 2, true));
		tmp.add(rbDelete, GM.getGBC(1, 3, true));
		tmp.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(), labelType));
		// The type panel spans both grid columns of its row, so it sits under both the file label
		// and the file field.
		GridBagConstraints gbc = GM.getGBC(2, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(tmp, gbc);
		// 选项面板
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbInsertOnly, GM.getGBC(1, 1));
		tmp.add(cbUpdateOnly, GM.getGBC(1, 2));
		tmp.add(new JLabel(" "), GM.getGBC(1, 3, true));
		tmp.add(new JLabel(" "), GM.getGBC(2, 1, true, true));
		gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(tmp, gbc);

		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	private void rqInit() throws Exception {
		ButtonGroup group = new ButtonGroup();
		group.add(rbAppend);
		group.add(rbUpdate);
		group.add(rbDelete);
		// The insert-only and update-only boxes are enabled only while Update is selected.
		// setSelected below fires no action event, so they start enabled, which matches the
		// default Update choice.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean isUpdate = rbUpdate.isSelected();
				cbInsertOnly.setEnabled(isUpdate);
				cbUpdateOnly.setEnabled(isUpdate);
			}
		};
		rbAppend.addActionListener(al);
		rbUpdate.addActionListener(al);
		rbDelete.addActionListener(al);

		// The file button shares the dialog's actionPerformed, which dispatches on the event
		// source.
		btFile.addActionListener(this);
		rbUpdate.setSelected(true);
	}

	/**
	 * 点击执行时执行
	 */
	void jBExecute_actionPerformed() {
		String file = tfFile.getText();
		// An empty path shows a message and returns before any confirmation or evaluation.
		if (!StringUtils.isValidString(file)) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("public.EmptyFile"));
			return;
		}
		ICursor cursor = null;
		try {
			int o = JOptionPane.showConfirmDialog(GV.appFrame,
					mm.getMessage("DialogData.execute"), mm
							.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
			// Closing the confirm box returns CLOSED_OPTION, which is treated the same as No.
			if (o != JOptionPane.YES_OPTION)
				return;
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The step is switched to a cursor result so that evaluating its expression yields an
			// ICursor rather than loaded data.
			Step step = MenuCalculator.openFileStep(new File(file), true);
			// 结果类型：游标
			step.setResultType(Step.TYPE_CURSOR);
			String exp = step.getSPLExp();
			cursor = (ICursor) IdeUtil.calculate(context, exp);
			// 执行源数据文件生成游标，执行方案
			exp = getSPLExp();
			// Append binds the whole cursor as DATA and evaluates once. Update and delete fetch
			// 1024 rows at a time and evaluate once per batch until fetch returns null; 2500 rows,
			// for example, run as 1024, 1024 and 452.
			if (rbAppend.isSelected()) {
				context.setParamValue("DATA", cursor);
				IdeUtil.calculate(context, exp);
			} else { // 逐批更新
				int fetchSize = 1024;
				context.setParamValue("CURSOR", cursor);
				String tmp = "CURSOR.fetch(" + fetchSize + ")";
				Sequence data = (Sequence) IdeUtil.calculate(context, tmp);
				while (data != null) {
					context.setParamValue("DATA", data);
					IdeUtil.calculate(context, exp);
					data = (Sequence) IdeUtil.calculate(context, tmp);
				}
			}
			// 程序走到这里应该取消对话框了
			m_option = JOptionPane.OK_OPTION;
			setCursor(Cursor.getDefaultCursor());
			IdeUtil.showFinishDialog(getTitle());
			dispose();
		} catch (Exception e) {
			// On failure the cursor is closed and the dialog stays open with m_option unchanged,
			// so the user can correct the input and retry.
			GM.showException(e);
			if (cursor != null)
				cursor.close();
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Builds the text from the attach name and the chosen mode. For a table T: append gives
	 * "T.append(DATA)"; update with both boxes checked gives "T.update@iu(DATA)", and with neither
	 * gives "T.update(DATA)"; delete gives "T.delete(DATA)". The checkboxes are read only in
	 * update mode.
	 */
	public String getSPLExp() {
		StringBuffer sb = new StringBuffer();
		sb.append(attach.getName() + ".");
		if (rbAppend.isSelected()) {
			sb.append("append(DATA)");
		} else if (rbUpdate.isSelected()) {
			sb.append("update");
			String option = "";
			if (cbInsertOnly.isSelected())
				option += "i";
			if (cbUpdateOnly.isSelected())
				option += "u";
			if (StringUtils.isValidString(option))
				sb.append("@" + option);
			sb.append("(DATA)");
		} else {
			sb.append("delete(DATA)");
		}
		return sb.toString();
	}

	/**
	 * Saves the window size through GM before disposing and marks the result as cancelled.
	 */
	void jBClose_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * Unlike Close, this does not set m_option, so a window-closed dialog still reports
	 * CLOSED_OPTION.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// The cast holds because only the three buttons register this listener; any source other
		// than Execute or the file button is treated as Close.
		JButton btn = (JButton) e.getSource();
		if (btn == jBExecute) {
			jBExecute_actionPerformed();
		} else if (btn == btFile) {
			// Passes Consts.FileExts wrapped in double quotes as the chooser's extension argument;
			// a cancelled choice returns null and keeps the current path.
			File file = GM.dialogSelectFile("\"" + Consts.FileExts + "\"");
			if (file != null)
				tfFile.setText(file.getAbsolutePath());
		} else {
			jBClose_actionPerformed();
		}
	}
}
