/*
 * Modal editor for a grouping and aggregation step. setStep loads a Group into name, source,
 * option and details fields and into two tables: grouping fields, and aggregate expressions with
 * their result names. getStep builds a new Group from the current contents. Double-clicking a
 * source field adds it to activeTable, which is whichever table was last pressed or last had a row
 * added: a grouping field is added once, and an aggregate is added as sum(field) named after the
 * field. OK checks that the tables are not both empty and that every expression has a name before
 * closing with OK_OPTION. setStep must run before getStep, because only setStep assigns es.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Group;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 分组汇总步骤的编辑界面：分组字段、汇总表达式及其名称、是否保留明细
 *
 */
public class DialogGroup extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so the table header strings passed in the field initializers can read messages.
	 */
	static MessageManager mm = DftMessage.get();
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField();

	JLabel labelOption = new JLabel("选项");
	JTextField tfOption = new JTextField("");
	JCheckBox cbDetails = new JCheckBox("保留明细");

	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();

	/**
	 * 分组字段
	 */
	JLabel labelGroup = new JLabel("分组字段");
	/**
	 * Both tables share column 0 as the index column. Column 1 holds the field name in the
	 * grouping table and the expression in the aggregate table, and column 2 holds the result
	 * name.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	JTableEx tableGroups = new JTableEx(mm.getMessage("DialogGroup.tableGroups"));
	JButton addGroup, deleteGroup;

	/**
	 * 汇总字段
	 */
	JLabel labelAggr = new JLabel("汇总字段");
	static int COL_EXP = 1;
	static int COL_ALIAS = 2;
	JTableEx tableAggrs = new JTableEx(mm.getMessage("DialogGroup.tableAggrs"));
	JButton addAggr, deleteAggr;

	/**
	 * 最后选中的表格，双击源字段时加到其中
	 */
	JTableEx activeTable = tableGroups;

	EtlSteps es;
	String stepName;

	public DialogGroup() {
		super(GV.appFrame, "分组汇总", true);
		try {
			rqInit();
			resetLangText();
			setSize(680, 480);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Ignores dataMap and params; a valid column name becomes a grouping row unless it is already
	 * listed.
	 */
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
		if (!StringUtils.isValidString(colName)) {
			return;
		}
		addText(tableGroups, colName);
	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
	}

	/**
	 * Turns the grouping-name column into a drop-down of the source step's fields. It reads the
	 * step name from tfLast, so tfLast must be filled first, and it does nothing if that step is
	 * unknown or has no fields.
	 */
	void refreshFields() {
		Step lastStep = es.get(tfLast.getText());
		if (lastStep == null || lastStep.getFields() == null) {
			return;
		}
		Vector<String> codeItems = new Vector<String>();
		for (String field : lastStep.getFields()) {
			codeItems.add(field);
		}
		tableGroups.setColumnDropDown(COL_NAME, codeItems, codeItems);
		tableGroups.setColumnEditable(COL_NAME, true);
	}

	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();

		// tfLast is set before both refresh calls because refreshFields looks up the source step
		// through it.
		tfLast.setText(step.getLastName());
		DialogCompute.refreshFields(es, step.getLastName(), fieldList);
		refreshFields();

		// The step must be a Group, otherwise this cast throws.
		Group g = (Group) step;
		tfName.setText(g.getName());
		ArrayList<String> groups = g.getGroupFields();
		if (groups != null) {
			for (String field : groups) {
				tableGroups.addRow(new Object[] { 0, field });
			}
		}
		ArrayList<String> aggrs = g.getAggregateFields();
		ArrayList<String> alias = g.getAggregateAlias();
		if (aggrs != null) {
			for (int i = 0; i < aggrs.size(); i++) {
				// Aggregate names are read by position, so a non-null alias list must be at least
				// as long as the expression list; a null list leaves every name empty.
				String name = alias == null ? null : alias.get(i);
				tableAggrs.addRow(new Object[] { 0, aggrs.get(i), name });
			}
		}
		cbDetails.setSelected(g.hasDetails());
		tfOption.setText(g.getOption());
	}

	public Step getStep() {
		// Commits any cell still being edited so its text is included below.
		tableGroups.acceptText();
		tableAggrs.acceptText();
		Group g = new Group();
		g.setLastName(tfLast.getText());
		g.setName(tfName.getText());

		int rows = tableGroups.getRowCount();
		// With no rows, setGroupFields is not called at all; with rows that are all blank, an
		// empty list is set.
		if (rows > 0) {
			ArrayList<String> fields = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String field = (String) tableGroups.getValueAt(r, COL_NAME);
				if (StringUtils.isValidString(field)) {
					fields.add(field);
				}
			}
			g.setGroupFields(fields);
		}

		rows = tableAggrs.getRowCount();
		if (rows > 0) {
			ArrayList<String> exps = new ArrayList<String>();
			ArrayList<String> alias = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String exp = (String) tableAggrs.getValueAt(r, COL_EXP);
				// 空表达式的行连同名称一起去掉，表达式和名称按位置对应
				if (!StringUtils.isValidString(exp)) {
					continue;
				}
				exps.add(exp);
				// The name may be null or blank here; only the OK handler rejects that case.
				alias.add((String) tableAggrs.getValueAt(r, COL_ALIAS));
			}
			g.setAggregateFields(exps);
			g.setAggregateAlias(alias);
		}
		g.setHasDetails(cbDetails.isSelected());
		String opt = tfOption.getText();
		if (StringUtils.isValidString(opt)) {
			g.setOption(opt);
		}
		// es comes from setStep, and the result type is derived from the source step found by
		// name.
		Step last = es.get(g.getLastName());
		g.setResultType(last);
		return g;
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelList.setText(mm.getMessage("label.list"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelOption.setText(mm.getMessage("label.option"));
		labelGroup.setText(mm.getMessage("label.groups"));
		labelAggr.setText(mm.getMessage("DialogGroup.aggrs"));
		cbDetails.setText(mm.getMessage("DialogGroup.details"));
	}

	/**
	 * 表格右上方的增删按钮
	 */
	private JPanel buttonPanel(JButton add, JButton delete) {
		// The empty label takes the horizontal weight and pushes both buttons to the right.
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(""), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		return tmp;
	}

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

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Adding a row also makes that table the target for double-clicks; deleting rows leaves
		// activeTable unchanged.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == addGroup) {
					activeTable = tableGroups;
					tableGroups.addRow();
				} else if (obj == deleteGroup) {
					tableGroups.deleteSelectedRows();
				} else if (obj == addAggr) {
					activeTable = tableAggrs;
					tableAggrs.addRow();
				} else if (obj == deleteAggr) {
					tableAggrs.deleteSelectedRows();
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// Read-only: it only shows the source step name that refreshFields and getStep read.
		tfLast.setEditable(false);

		gbc = GM.getGBC(2, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(cbDetails, gbc);
		panelCenter.add(labelOption, GM.getGBC(2, 3));
		panelCenter.add(tfOption, GM.getGBC(2, 4, true));

		addGroup = IdeUtil.createButton("add", mm.getMessage("button.add"), al);
		deleteGroup = IdeUtil.createButton("delete", mm.getMessage("button.delete"), al);
		addAggr = IdeUtil.createButton("add", mm.getMessage("button.add"), al);
		deleteAggr = IdeUtil.createButton("delete", mm.getMessage("button.delete"), al);

		panelCenter.add(labelGroup, GM.getGBC(3, 1));
		panelCenter.add(buttonPanel(addGroup, deleteGroup), GM.getGBC(3, 2, true));
		gbc = GM.getGBC(3, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelList, gbc);

		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(tableGroups), gbc);

		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		gbc.gridheight = 3;
		panelCenter.add(new JScrollPane(fieldList), gbc);

		panelCenter.add(labelAggr, GM.getGBC(5, 1));
		panelCenter.add(buttonPanel(addAggr, deleteAggr), GM.getGBC(5, 2, true));
		gbc = GM.getGBC(6, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(tableAggrs), gbc);

		// A press in either table makes it the target for fields double-clicked in the list.
		MouseAdapter activate = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				activeTable = (e.getComponent() == tableAggrs) ? tableAggrs : tableGroups;
			}
		};
		tableGroups.addMouseListener(activate);
		tableAggrs.addMouseListener(activate);

		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only double-clicks add text, and a click with no selected item is ignored.
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null) {
						return;
					}
					addText(activeTable, val.toString());
				}
			}
		});

		tableGroups.setIndexCol(COL_INDEX);
		tableAggrs.setIndexCol(COL_INDEX);
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	/**
	 * 分组表加字段名，汇总表加表达式，如sum(amount)
	 */
	void addText(JTableEx table, String text) {
		// Commits any open edit first, so the duplicate check and the new row both see current
		// values. Example: double-clicking "amount" adds a row to the grouping table unless
		// "amount" is already there. In the aggregate table it adds expression "sum(amount)" named
		// "amount", with no duplicate check.
		table.acceptText();
		if (table == tableGroups) {
			if (IdeUtil.isExist(text, table, COL_NAME)) {
				return;
			}
			int row = table.addRow();
			table.setValueAt(text, row, COL_NAME);
		} else {
			int row = table.addRow();
			table.setValueAt("sum(" + text + ")", row, COL_EXP);
			table.setValueAt(text, row, COL_ALIAS);
		}
	}

	void jBOK_actionPerformed() {
		tableGroups.acceptText();
		tableAggrs.acceptText();
		// Blank rows still count as rows here, so one empty row is enough to pass this check. When
		// both tables are empty, a message is shown and the dialog stays open.
		if (tableGroups.getRowCount() == 0 && tableAggrs.getRowCount() == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogGroup.empty"));
			return;
		}
		// Rows with an empty expression are skipped, matching getStep, which drops them.
		for (int r = 0; r < tableAggrs.getRowCount(); r++) {
			String exp = (String) tableAggrs.getValueAt(r, COL_EXP);
			String alias = (String) tableAggrs.getValueAt(r, COL_ALIAS);
			// 汇总结果要有字段名
			if (StringUtils.isValidString(exp) && !StringUtils.isValidString(alias)) {
				JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogGroup.emptyAlias", exp));
				return;
			}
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

	/**
	 * Leaves m_option as CLOSED_OPTION.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Only the two buttons register this listener, so any source other than OK is handled as
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	public void disableName() {
		tfName.setEditable(false);
	}
}
