/*
 * A modal dialog that lists an Attach's field names beside a blank new-name column, then renames
 * the fields through IdeUtil.calculate. The constructor runs init for layout and listeners, rqInit
 * to load one row per field, and then resetLangText. Execute requires at least one new name and a
 * confirmation, then evaluates the expression from getSPLExp. getOption reports OK only after a
 * successful rename, CANCEL after Close, and otherwise its initial CLOSED_OPTION.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
 * 重命名字段
 *
 */
public class DialogRename extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();
	
	JPanel panelCenter = new JPanel(new GridBagLayout());	
	JLabel lbNames = new JLabel("字段列表");
	
	static int COL_INDEX = 0;
	static int COL_FIELD = 1;
	/**
	 * COL_NAME is the column the user types new names into; COL_FIELD holds the current field name
	 * and is read-only.
	 */
	static int COL_NAME = 2;
	
	JTableEx tableNames = new JTableEx(mm.getMessage("DialogRename.tableNames"));
	JScrollPane spNames = new JScrollPane(tableNames);

	transient Context context;
	transient Attach attach; // 源文件

	public DialogRename(Context ctx, Attach attach) {
		super(GV.appFrame, "重命名字段", true);
		try {
			this.context = ctx;
			this.attach = attach;
			init();
			rqInit();
			resetLangText();

			this.setSize(600, 380);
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
		lbNames.setText(mm.getMessage("DialogRename.names"));
		
		this.setTitle(mm.getMessage("DialogRename.title"));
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
			@Override
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		panelCenter.add(lbNames, GM.getGBC(1, 1, true));
		panelCenter.add(spNames, GM.getGBC(2, 1, true, true));

		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		getContentPane().add(panelCenter, "Center");
		getContentPane().add(panelRight, "East");
		this.setResizable(true);
	}

	private void rqInit() throws Exception {
		tableNames.setIndexCol(COL_INDEX);
		tableNames.setColumnEditable(COL_FIELD, false);
		tableNames.setColumnWidth(COL_FIELD, 60);
		
		ArrayList<String> fieldNames = attach.fieldNames();
		for (String name : fieldNames) {
			// addRow returns the new row's position, into which the field name is written, so the
			// new-name cell starts empty.
			int row = tableNames.addRow();
			tableNames.setValueAt(name, row, COL_FIELD);
		}
	}
	
	/**
	 * Skips rows with a blank new name and puts a comma only between entries. For example, with
	 * fields a, b and c, new names "x" for a and "z" for c, and an attach named N, the result is
	 * "N.rename(a:x,c:z)".
	 */
	public String getSPLExp() {
		StringBuffer sb = new StringBuffer();
		sb.append(attach.getName() + ".rename(");
		boolean comma = false;
		int rows = tableNames.getRowCount();
		for (int r=0; r<rows; r++) {
			String field = (String)tableNames.getValueAt(r, COL_FIELD);
			String name = (String)tableNames.getValueAt(r, COL_NAME);
			if (StringUtils.isValidString(name)) {
				if (comma) {
					sb.append(",");
				}
				comma = true;
				sb.append(field + ":" + name);
			}
		}
		sb.append(")");
		return sb.toString();
	}

	void jBExecute_actionPerformed() {
		boolean hasNew = false;
		tableNames.acceptText();
		int rows = tableNames.getRowCount();
		// Stops at the first row with a non-blank new name; if there is none, the user is told and
		// nothing runs.
		for (int r=0; r<rows; r++) {
			Object name = tableNames.getValueAt(r, COL_NAME);
			if(StringUtils.isValidString(name)){
				hasNew = true;
				break;
			}
		}		
		if (!hasNew) {
			JOptionPane.showMessageDialog(GV.appFrame, mm
					.getMessage("DialogRename.nofields"));
			return;
		}
		int o = JOptionPane.showConfirmDialog(GV.appFrame, mm
				.getMessage("DialogRename.execute"), mm
				.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
		// Only an explicit Yes continues; No or dismissing the prompt stops here.
		if (o != JOptionPane.YES_OPTION) {
			return;
		}			
		
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String exp = getSPLExp();
		try {
			IdeUtil.calculate(context, exp);
		} catch (Exception e) {
			// A failed evaluation shows the exception and returns; the finally block still
			// restores the cursor, and the dialog stays open.
			GM.showException(e);
			return;
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
		// OK is recorded only after the evaluation succeeds, before the finish message and
		// dispose.
		m_option = JOptionPane.OK_OPTION;
		this.setCursor(Cursor.getDefaultCursor());
		JOptionPane.showMessageDialog(GV.appFrame, mm
				.getMessage("DialogRename.finish"));
		this.dispose();	
	}

	void jBClose_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only the two buttons register this listener, so anything other than execute acts as
		// close.
		JButton btn = (JButton) e.getSource();
		if (btn == jBExecute) {
			jBExecute_actionPerformed();
		} else {
			jBClose_actionPerformed();
		}
	}
}
